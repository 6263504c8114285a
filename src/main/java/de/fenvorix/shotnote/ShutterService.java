/*
 * Runs the floating shutter overlay as a bound foreground service that the screen-capture activity
 * drives through LocalBinder. The activity must call setActivity before start, because start, the
 * notification intent and most view handlers use that activity. start builds a window container
 * and a chat-head manager, then startService registers a view adapter that inflates and caches a
 * review view and a cropper view, adds a single head and posts a minimal notification. A finished
 * crop comes back through onCropImageComplete, is written as a JPEG, recorded in the database, and
 * closes the snapshot arrangement. The static filter fields are edited by the filter popup and the
 * two toggle icons, and filterSnapshots pushes them into the review adapter and the icon badges.
 */
package de.fenvorix.shotnote;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import chatheads.ChatHead;
import chatheads.ChatHeadListener;
import chatheads.ChatHeadManager;
import chatheads.ChatHeadViewAdapter;
import chatheads.arrangement.ChatHeadArrangement;
import chatheads.arrangement.MaximizedArrangement;
import chatheads.arrangement.MinimizedArrangement;
import chatheads.arrangement.SnapShotArrangement;
import chatheads.container.DefaultChatHeadManager;
import chatheads.container.WindowManagerContainer;

import com.flipkart.circularImageView.CircularDrawable;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.fenvorix.shotnote.config.CropImageViewOptions;
import de.fenvorix.shotnote.config.CropPreset;
import de.fenvorix.shotnote.review.Category;
import de.fenvorix.shotnote.review.DBHelper;
import de.fenvorix.shotnote.review.SnapNoteAdapter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the crop-complete callback so that setShutterLayoutByPreset can register this service
 * on each new crop view, which routes every asynchronous crop started by cropImage back into
 * handleCropResult.
 */
public class ShutterService extends Service implements CropImageView.OnCropImageCompleteListener {

    private static final String TAG = "ShutterService";
    /**
     * Static, so the setting outlives popups and views. The popup's archive toggle forces it back
     * to true whenever includeArchives becomes false, so at least one of the two snapshot sets
     * stays included.
     */
    public static boolean includeNew = true;
    /**
     * Defaults to false, so a fresh process shows only new snapshots until the user switches sets.
     */
    public static boolean includeArchives;
    private static final CropPreset DEFAULT_CROP_PRESET = CropPreset.RECT;
    /**
     * The key "0" names the single chat head, and createShutterHead, removeChatHead and
     * updateBadgeCount all refer to it.
     */
    private static final String CH_KEY = String.valueOf(0);
    /**
     * Ids of the categories chosen in the filter popup. Static, so the selection survives closing
     * and reopening the popup; initiatePopupWindow replaces it with an empty list if it is null.
     */
    public static List<Integer> filterCategories = new ArrayList<>();
    /**
     * Assigned only in start; every method that calls into it needs start to have got past that
     * line.
     */
    DefaultChatHeadManager<String> chatHeadManager;
    // notification objects
    private Notification notification;
    private static final String GENERAL_NOTIF_CHANNEL_ID = "general";
    /**
     * The one binder instance, returned by both onBind and getLocalBinder, so all clients share
     * its listener list.
     */
    private final LocalBinder mBinder = new LocalBinder();
    private NotificationManager notificationManager;
    /**
     * Built on first use by getShutterDrawable and reused for every head drawable afterwards.
     */
    private Drawable shutterDrawable;
    /**
     * Replaced on each setShutterLayoutByPreset call; cropImage always works on the most recent
     * layout.
     */
    private ShutterLayout mShutterLayout;
    private CropImageViewOptions mCropImageViewOptions = new CropImageViewOptions();
    private ShutterActivity mainActivity;
    /**
     * Set when start throws. onDestroy then skips destroying the container, and
     * minimizeAndCheckForError reports it to the caller.
     */
    private boolean error = false;
    /**
     * Incremented once for each cropped bitmap handled in handleCropResult.
     */
    private int badgeCount;
    /**
     * The inflated cropper view, reused across attach and detach; only removeSnapshotView clears
     * it, which makes the next attach inflate it again.
     */
    private ConstraintLayout cachedSnapshotView;
    /**
     * The inflated review view, cached the same way; removeMaxView clears it, and the next attach
     * inflates it again and rewires its icons.
     */
    private View cachedMaxView;
    /**
     * These views are looked up when the review view is first inflated and stay null until then,
     * so filterSnapshots and initiatePopupWindow depend on attachMaxView having run.
     */
    private View overlayScreen;
    private ImageView filterIv;
    private ImageView archivedIv;
    private ImageView newIv;
    protected ShutterLayout mCurrentLayout;
    protected FrameLayout mDrawerLayout;
    private WindowManagerContainer windowManagerContainer;
    private ImageView logo;
    /**
     * The most recently built filter popup. initiatePopupWindow resets it to null first, so if
     * building fails it stays null and dismissAllPopups skips it.
     */
    PopupWindow mDropdown = null;


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Requires setActivity to have been called first. The container uses the activity as its
     * context above API 24 and the application context otherwise. If the manager or the view
     * wiring throws, the catch treats it as a missing overlay permission and sends the user to
     * that settings screen; the result returns to the activity under OVERLAY_SETTINGS.
     */
    public void start() {
        //check android version and if greater than 7.0 then use the activity as container context
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            windowManagerContainer = new WindowManagerContainer(this.mainActivity);
        } else {
            windowManagerContainer = new WindowManagerContainer(getApplicationContext());
        }
        try {
            chatHeadManager = new DefaultChatHeadManager<>(mainActivity, windowManagerContainer);
            chatHeadManager.setContextAct(mainActivity);
            startService();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // True once the onboarding preference has been stored. When the key is absent the
            // default false applies, so the tutorial is opened instead of hiding the activity.
            boolean firstTimeLaunch = prefs.getBoolean(TutorialActivity.COMPLETED_ONBOARDING_PREF_NAME, false);
            if (!firstTimeLaunch) {
                // first run: show the tutorial
                ShutterActivity.firstLaunch = true;
                mainActivity.startActivity(new Intent(this, TutorialActivity.class));
            } else
                sendActivityToBack();

        } catch (Exception ex) {
            // Recorded before the permission request so that later calls can tell start failed.
            this.error = true;
            ex.printStackTrace();
            Log.e(TAG, ex.getMessage());
            // ask for the draw over apps permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                mainActivity.startActivityForResult(intent, ShutterActivity.OVERLAY_SETTINGS);
                Toast.makeText(getApplicationContext(), R.string.draw_over_apps, Toast.LENGTH_LONG).show();

                // Runs only on API 23 and above. On older versions the service keeps running with
                // error set and no manager.
                stopSelf();//this triggers onDestroy.
            }
        }
    }

    // method to init popup window
    @SuppressLint("ClickableViewAccessibility")
    private PopupWindow initiatePopupWindow(Context context, final View target) {
        mDropdown = null;
        try {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View filterLayout = inflater.inflate(R.layout.filter_layout, null);
            final EditText editText = filterLayout.findViewById(R.id.sn_tag_search_et);
            final Button archiveBtn = filterLayout.findViewById(R.id.include_archive_btn);
            final Button doneBtn = filterLayout.findViewById(R.id.filter_btn);
            final Button clearBtn = filterLayout.findViewById(R.id.clear_filter_btn);
            final LinearLayout tagList = filterLayout.findViewById(R.id.search_tag_list);

            // The button text and its selected state mirror the current archive setting each time
            // the popup opens.
            if (includeArchives)
                archiveBtn.setText(R.string.dont_include_archives);
            else
                archiveBtn.setText(R.string.include_archives);
            archiveBtn.setSelected(includeArchives);

            //add all selected categories to the search list
            final List<Integer> alreadyInserted = new ArrayList<>();
            if(filterCategories==null) filterCategories=new ArrayList<>();
            final DBHelper db = DBHelper.getInstance(context);
            // Only categories that are already selected are loaded here. Tapping one of these
            // chips removes the chip and drops its id from both lists in one step.
            List<Category> selectedCategories = db.getCategoriesIn(filterCategories);
            for (Category cat : selectedCategories) {
                final TextView textView = new TextView(context);
                final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                textParams.setMargins(4, 0, 4, 0);
                textView.setLayoutParams(textParams);
                // colorBoxes maps the category colour to a drawable resource, so each chip takes
                // the category's colour box.
                textView.setBackground(context.getResources().getDrawable(SnapNoteAdapter.colorBoxes.get(cat.getColor())));
                textView.setTag(cat.getId());
                textView.setText(" " + cat.getName() + " ");
                textView.setTextSize(16);
                textView.setTextColor(Color.WHITE);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View touchedText) {
                        ViewGroup p = (ViewGroup) touchedText.getParent();
                        p.removeView(touchedText);
                        filterCategories.remove(touchedText.getTag());
                        alreadyInserted.remove(touchedText.getTag());
                    }
                });
                alreadyInserted.add((Integer)textView.getTag());
                tagList.addView(textView);
            }

            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs only when the edit point lies inside the new text. Example: typing the
                    // second letter of "ab" gives start 1 and length 2, so the search runs;
                    // deleting that letter gives start 1 and length 1, so it is skipped.
                    if (start < s.length()) {
                        Editable ed = editText.getText();
                        String text = ed.toString().trim();
                        if (text.equals("")) {
                            // do nothing
                        } else {
                            // Queries categories by the trimmed search text. Each match gets a
                            // grey chip, which is added to tagList only if its id is not already
                            // shown there.
                            final List<Category> matchingCategories = db.getCategories(null, ed.toString().trim());
                            for (Category cat : matchingCategories) {
                                final TextView textView = new TextView(tagList.getContext());
                                textView.setBackground(tagList.getContext().getResources().getDrawable(R.drawable.rounded_light_grey));
                                textView.setTag(cat.getId());
                                final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                textParams.setMargins(4, 0, 4, 0);
                                textView.setGravity(Gravity.CENTER);
                                textView.setLayoutParams(textParams);
                                textView.setTextSize(16);
                                textView.setText(" " + cat.getName() + " ");
                                textView.setTextColor(Color.WHITE);
                                // check if tag is already added to the linearlayout
                                if(!alreadyInserted.contains(textView.getTag())) {
                                    alreadyInserted.add((Integer) textView.getTag());
                                    tagList.addView(textView);
                                }
                                textView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View touchedText) {
                                        // A tap toggles selection. Selecting colours the chip and
                                        // empties the search field; that fires onTextChanged with
                                        // start 0 on an empty string, which is skipped, so the
                                        // shown chips stay in place.
                                        if(!filterCategories.contains(cat.getId())) {
                                            touchedText.setBackground(touchedText.getContext().getResources().getDrawable(SnapNoteAdapter.colorBoxes.get(cat.getColor())));
                                            filterCategories.add(cat.getId());
                                            editText.setText("");
                                        } else {
                                            touchedText.setBackground(mainActivity.getResources().getDrawable(R.drawable.rounded_light_grey));
                                            filterCategories.remove(cat.getId());
                                        }
                                    }
                                });
                            }
                            // get all children
                            final List<View> unMatchedChildren = new ArrayList<>();
                            for (int i = 0; i < tagList.getChildCount(); i++) {
                                final View child = tagList.getChildAt(i);
                                boolean matchFound = false;
                                for (int j = 0; j < matchingCategories.size(); j++) {
                                    if (matchingCategories.get(j).getId() == child.getTag()) {
                                        matchFound = true;
                                        break;
                                    }
                                }
                                // if no match found in search and it is not already marked to be included in filter
                                if (!matchFound) {
                                    boolean isMarked = false;
                                    for (int j = 0; j < filterCategories.size(); j++) {
                                        if (filterCategories.get(j).equals(child.getTag())) {
                                            isMarked = true;
                                        }
                                    }
                                    if(!isMarked){
                                        unMatchedChildren.add(child);
                                        alreadyInserted.remove(child.getTag());
                                    }
                                }
                            }
                            // Children are collected first and removed afterwards, because
                            // removing while looping by index would shift later children down and
                            // skip some of them.
                            for (View v : unMatchedChildren) {
                                tagList.removeView(v);
                            }
                            unMatchedChildren.clear();
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };

            editText.addTextChangedListener(textWatcher);

            filterLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // The final argument makes the popup focusable, so the search field can receive
            // keyboard input.
            mDropdown = new PopupWindow(
                    filterLayout,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    true);

            // The dim overlay is shown and raised while the popup is open; the dismiss listener
            // hides it again.
            this.overlayScreen.setVisibility(View.VISIBLE);
            this.overlayScreen.bringToFront();
            mDropdown.setOutsideTouchable(true);
            mDropdown.setFocusable(true);
            mDropdown.showAsDropDown(target, 5, 5);
            // Done, clear, an outside touch and dismissAllPopups all end in dismiss, so this
            // listener is where the chosen filter takes effect.
            mDropdown.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    filterSnapshots();
                    ShutterService.this.overlayScreen.setVisibility(View.GONE);
                }
            });
            archiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles archives. If both sets would end up excluded, new snapshots are
                    // switched back on.
                    includeArchives = !includeArchives;
                    v.setSelected(includeArchives);
                    ((Button)v).setText(includeArchives?R.string.dont_include_archives:R.string.include_archives);
                    if(!includeArchives && !includeNew) {
                        includeNew=true;
                    }
                }
            });
            final PopupWindow finalMDropdown = mDropdown;
            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalMDropdown != null) finalMDropdown.dismiss();
                }
            });
            // Clears chips, tracked ids, selections and the search text before dismissing, so
            // filterSnapshots then sees an empty filter and shows the plain icon.
            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tagList.removeAllViews();
                    alreadyInserted.clear();
                    filterCategories.clear();
                    editText.setText("");
                    if (finalMDropdown!=null) finalMDropdown.dismiss();
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mDropdown;
    }

    /**
     * Syncs the archived and new icons to the two flags, passes the filter to the review adapter
     * only while the maximized arrangement is active, then badges the filter icon with the count.
     * Example: 3 categories looks up the drawable named ic_filter_3 on a red circle, 12 uses the
     * 9-plus icon, and 0 restores the plain icon on a white disk with no elevation.
     */
    private void filterSnapshots(){
        if(includeArchives)
            archivedIv.setVisibility(View.VISIBLE);
        else
            archivedIv.setVisibility(View.GONE);
        if(includeNew)
            newIv.setVisibility(View.VISIBLE);
        else
            newIv.setVisibility(View.GONE);
        // Only the maximized arrangement holds a review adapter; in any other arrangement only the
        // icons are updated.
        if (chatHeadManager.getActiveArrangement() instanceof MaximizedArrangement) {
            SnapNoteAdapter adapter = ((MaximizedArrangement) chatHeadManager.getActiveArrangement()).getmAdapter();
            if (adapter != null)
                adapter.filterBy(filterCategories, includeArchives, includeNew, mainActivity);
        }
        if(filterCategories.size()>0 && filterCategories.size()<=9) {
            int resId = getResources().getIdentifier("ic_filter_" + filterCategories.size(), "drawable", getPackageName());
            filterIv.setImageResource(resId);
            filterIv.setBackground(getResources().getDrawable(R.drawable.red_circle));
            filterIv.setElevation(3);
        } else if (filterCategories.size()>9) {
            filterIv.setImageResource(R.drawable.ic_filter_9_plus);
            filterIv.setBackground(getResources().getDrawable(R.drawable.red_circle));
            filterIv.setElevation(3);
        } else {
            filterIv.setImageResource(R.drawable.ic_filter);
            filterIv.setBackground(getResources().getDrawable(R.drawable.white_disk));
            filterIv.setElevation(0);
        }
    }


    /**
     * Wires the chat-head manager rather than starting a service. It sets the view adapter, the
     * logging listeners and the selection listener, then adds the head, switches to the minimized
     * arrangement and goes foreground, in that order.
     */
    private void startService() {
        mDrawerLayout = this.windowManagerContainer.getFrameLayout().findViewById(R.id.drawer_layout);

        //setting up the chat heads
        chatHeadManager.setViewAdapter(new ChatHeadViewAdapter<String>() {
            @Override
            public View attachMaxView(String key, ChatHead chatHead, final ViewGroup parent) {
                // The first attach inflates the review view and wires its handlers; later attaches
                // reuse the same view and listeners until removeMaxView drops the cache.
                if (cachedMaxView == null) {
                    final View maxView = mainActivity.getLayoutInflater().inflate(R.layout.fragment_review, parent, false);
                    maxView.setTag(324);
                    cachedMaxView = maxView;
                    // These lookups fill the fields that filterSnapshots and initiatePopupWindow
                    // read.
                    overlayScreen = maxView.findViewById(R.id.filter_overlay);
                    filterIv = maxView.findViewById(R.id.filter_iv);
                    archivedIv = maxView.findViewById(R.id.archived_snapshots_iv);
                    newIv = maxView.findViewById(R.id.new_snapshots_iv);
                    logo = maxView.findViewById(R.id.logo);
                    // Minimizes the shutter, then opens the app's store page through the market
                    // scheme, falling back to the web URL when no app handles that scheme.
                    logo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mainActivity.minimizeShutter();
                            final String appPackageName = getPackageName();
                            try {
                                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    });
                    filterIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            initiatePopupWindow(v.getContext(), v);
                        }
                    });
                    // The archived and new icons work as a two-state switch. Tapping the archived
                    // icon returns to new-only, and tapping the new icon switches to
                    // archived-only; each tap refilters right away.
                    archivedIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setVisibility(View.GONE);
                            newIv.setVisibility(View.VISIBLE);
                            includeArchives = false;
                            includeNew = true;
                            filterSnapshots();
                        }
                    });
                    newIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setVisibility(View.GONE);
                            archivedIv.setVisibility(View.VISIBLE);
                            includeArchives = true;
                            includeNew = false;
                            filterSnapshots();
                        }
                    });
                }
                // A view can have only one parent, so the cached view is added on each attach and
                // taken off again by detach or remove before the next attach.
                parent.addView(cachedMaxView);
                // Reapplies the current filter each time the review view is shown.
                filterSnapshots();
                return cachedMaxView;
            }

            @Override
            public View attachSnapshotView(String key, ChatHead<? extends Serializable> chatHead, ViewGroup parent) {
                // Inflated once with full-screen, non-focusable, translucent overlay parameters,
                // then reused.
                if (cachedSnapshotView == null) {
                    WindowManager.LayoutParams shotLayout = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                    LayoutInflater inflater = mainActivity.getLayoutInflater();
                    cachedSnapshotView = (ConstraintLayout) inflater.inflate(R.layout.fragment_cropper, parent, false);
                    cachedSnapshotView.setLayoutParams(shotLayout);
                    cachedSnapshotView.setTag(325);
                }
                parent.addView(cachedSnapshotView);
                // Each attach builds a fresh ShutterLayout in the crop container and hands it to
                // the head, so cropImage acts on what the user currently sees.
                setShutterLayoutByPreset(DEFAULT_CROP_PRESET, parent);
                chatHead.setShutterLayout(mShutterLayout);
                return cachedSnapshotView;
            }

            @Override
            public void detachMaxView(String key, ChatHead<? extends Serializable> chatHead, ViewGroup parent) {
                // Detaching keeps the cache so a later attach is cheap; only the remove callbacks
                // below drop it.
                if (cachedMaxView != null) {
                    parent.removeView(cachedMaxView);
                }
            }

            @Override
            public void detachSnapshotView(String key, ChatHead<? extends Serializable> chatHead, ViewGroup parent) {
                if (cachedSnapshotView != null) {
                    parent.removeView(cachedSnapshotView);
                }
            }

            @Override
            public void removeMaxView(String key, ChatHead<? extends Serializable> chatHead, ViewGroup parent) {
                if (cachedMaxView != null) {
                    parent.removeView(cachedMaxView);
                    cachedMaxView = null;
                }
            }

            @Override
            public void removeSnapshotView(String key, ChatHead<? extends Serializable> chatHead, ViewGroup parent) {
                if (cachedSnapshotView != null) {
                    parent.removeView(cachedSnapshotView);
                    cachedSnapshotView = null;
                }
            }


            @Override
            public Drawable getChatHeadDrawable(String key) {
                // The same cached drawable is returned for any key.
                return getShutterDrawable();
            }
        });

        chatHeadManager.setListener(new ChatHeadListener() {
            @Override
            public void onChatHeadAdded(Object key) {
                Log.d(TAG, "onChatHeadAdded() called with: key = [" + key + "]");
            }

            @Override
            public void onChatHeadRemoved(Object key, boolean userTriggered) {
                Log.d(TAG, "onChatHeadRemoved() called with: key = [" + key + "], userTriggered = [" + userTriggered + "]");
            }

            @Override
            public void onChatHeadArrangementChanged(ChatHeadArrangement oldArrangement, ChatHeadArrangement newArrangement) {
                Log.d(TAG, "onChatHeadArrangementChanged() called with: oldArrangement = [" + oldArrangement + "], newArrangement = [" + newArrangement + "]");
            }

            @Override
            public void onChatHeadAnimateStart(ChatHead chatHead) {
                Log.d(TAG, "onChatHeadAnimateStart() called with: chatHead = [" + chatHead + "]");
            }

            @Override
            public void onChatHeadAnimateEnd(ChatHead chatHead) {
                Log.d(TAG, "onChatHeadAnimateEnd() called with: chatHead = [" + chatHead + "]");
            }
        });
        chatHeadManager.setOnItemSelectedListener(new ChatHeadManager.OnItemSelectedListener<String>() {
            @Override
            public boolean onChatHeadSelected(String key, ChatHead chatHead) {
                // Both branches return false; the maximized check only adds a log line.
                if (chatHeadManager.getArrangementType() == MaximizedArrangement.class) {
                    Log.d(TAG, "chat head got selected in maximized arrangement");
                    return false;
                }
                return false;
            }

            @Override
            public void onChatHeadRollOver(String key, ChatHead chatHead) {
                Log.d(TAG, "onChatHeadRollOver() called with: key = [" + key + "], chatHead = [" + chatHead + "]");
            }

            @Override
            public void onChatHeadRollOut(String key, ChatHead chatHead) {
                Log.d(TAG, "onChatHeadRollOut() called with: key = [" + key + "], chatHead = [" + chatHead + "]");

            }
        });

        // The head is added after the adapter and listeners are in place, and the arrangement is
        // set only after the head exists.
        createShutterHead();
        chatHeadManager.setArrangement(MinimizedArrangement.class, null);
        // Posting the notification here runs only after the manager was set up without throwing.
        moveToForeground();
    }

    /**
     * The round shutter icon with a white border, created once and cached.
     */
    public Drawable getShutterDrawable() {
        // Decodes the shutter icon once; later calls return the same drawable.
        if (shutterDrawable == null) {
            CircularDrawable drawable = new CircularDrawable();
            drawable.setBitmapOrTextOrIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_circle));
            drawable.setBorder(Color.WHITE, 3);

            shutterDrawable = drawable;
        }

        return shutterDrawable;
    }

    @SuppressLint({"WrongConstant", "NewApi"})
    private void moveToForeground() {
        NotificationChannel channel = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(
                    GENERAL_NOTIF_CHANNEL_ID, GENERAL_NOTIF_CHANNEL_ID, NotificationManager.IMPORTANCE_MIN);

            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }
            notificationManager.createNotificationChannel(channel);
        }
        final Intent intent = new Intent(this.mainActivity, ShutterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        notification = new NotificationCompat.Builder(this, channel == null ? GENERAL_NOTIF_CHANNEL_ID : channel.getId())
                .setSmallIcon(R.drawable.ic_photo_circle)
                .setContentTitle("Shotnote")
                .setContentText(getString(R.string.start_shotnote))
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
        startForeground(1, notification);
    }

    /**
     * Adds the shutter chat head and brings it to the front.
     */
    public void createShutterHead() {
        // Uses the fixed key, so every caller works on the same head; the head passed to
        // bringToFront is looked up by that key.
        chatHeadManager.addChatHead(CH_KEY, false, true);
        chatHeadManager.bringToFront(chatHeadManager.findChatHeadByKey(CH_KEY));
    }


    /**
     * Remove chat head from the manager.
     */

    public void removeChatHead() {
        chatHeadManager.removeChatHead(CH_KEY, true);
    }

    public void removeAllChatHeads() {
        chatHeadManager.removeAllChatHeads(true);
    }

    /**
     * Switches between the two arrangements. Any arrangement other than minimized, the snapshot
     * one included, leads to minimized.
     */
    public void toggleArrangement() {
        if (chatHeadManager.getActiveArrangement() instanceof MinimizedArrangement) {
            chatHeadManager.setArrangement(MaximizedArrangement.class, null);
        } else {
            chatHeadManager.setArrangement(MinimizedArrangement.class, null);
        }
    }

    /**
     * Reloads the head's drawable, which the adapter takes from getShutterDrawable.
     */
    public void updateBadgeCount(){
        chatHeadManager.reloadDrawable(CH_KEY);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The container is destroyed only when start succeeded.
        if (!error)
            this.windowManagerContainer.destroy();
    }

    /**
     * Minimizes only when start succeeded and returns the error flag so the caller can react to a
     * failed start.
     */
    public boolean minimizeAndCheckForError() {
        if (!error) {
            chatHeadManager.setArrangement(MinimizedArrangement.class, null);
        }
        return error;
    }

    public LocalBinder getLocalBinder() {
        return mBinder;
    }

    /**
     * Passes the same event to every head in order.
     */
    public void onTouch(MotionEvent event) {
        final List<ChatHead<String>> chatHeads = chatHeadManager.getChatHeads();
        for (final ChatHead<String> head : chatHeads) {
            head.onTouchEvent(event);
        }
    }

    public View getRootView() {
        // Null until start has created the manager.
        if (chatHeadManager != null)
            return chatHeadManager.getRootView();
        return null;
    }

    /**
     * Needs a crop view to be attached first, so that mShutterLayout is set. The crop runs
     * asynchronously and its result arrives in onCropImageComplete through the listener registered
     * in setShutterLayoutByPreset.
     */
    public void cropImage() {
        mShutterLayout.getCropImageView().getCroppedImageAsync();
    }

    public void setActivity(ShutterActivity mainActivity) {
        this.mainActivity=mainActivity;
    }

    public void bringActivityToFront(){
        // Uses the same flags as the notification intent, so the running activity is reused rather
        // than stacked again.
        final Intent notificationIntent = new Intent(this.mainActivity, ShutterActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mainActivity.startActivity(notificationIntent);
    }

    public void sendActivityToBack(){
        // No-op while the tutorial flag is set or before setActivity.
        if(mainActivity!=null && !ShutterActivity.firstLaunch) {
            mainActivity.moveTaskToBack(true);
        }
    }

    /**
     * Dismissing the filter popup runs its dismiss listener, which refilters. The maximized
     * arrangement is fetched by class rather than as the active one, so its adapter popups are
     * closed even while another arrangement is showing.
     */
    public void dismissAllPopups(){
        if(mDropdown!=null) {
            mDropdown.dismiss();
        }
        ChatHeadArrangement arrangement = chatHeadManager.getArrangement(MaximizedArrangement.class);
        if(arrangement instanceof MaximizedArrangement) {
            SnapNoteAdapter adapter = ((MaximizedArrangement) arrangement).getmAdapter();
            if (adapter != null) {
                adapter.minimizeAllPopUps();
            }
        }
    }

    /**
     * destroy window manager container
     */
    public void closeShutter() {
        // Unlike onDestroy, this does not check error, so it needs start to have created the
        // container.
        windowManagerContainer.destroy();
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        handleCropResult(result);
    }

    /**
     * Handles three cases. A result URI only shows a toast. A bitmap is saved to a new JPEG,
     * recorded as an untitled database row, the snapshot arrangement is closed, and the task goes
     * to the back unless this is the first launch. An error is logged and shown, and the
     * arrangement is closed. The casts need the snapshot arrangement to be active.
     */
    void handleCropResult(CropImageView.CropResult result) {
        if (result.getError() == null) {
            if (result.getUri() != null) {
                Toast.makeText(getApplicationContext(), "URI " + result.getUri().toString(), Toast.LENGTH_LONG).show();
            } else {
                final Bitmap cropped = result.getBitmap();
                FileOutputStream fos = null;
                // try to save cropped image to file on disk
                final String filePath = ShutterActivity.STORE_LOCATION + '/' + "snapnote_" + System.currentTimeMillis() + ".jpg";
                try {
                    fos = new FileOutputStream(filePath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Image crop failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    ((SnapShotArrangement) chatHeadManager.getActiveArrangement()).deactivateOnFinish();
                    return;
                }
                // Compresses at JPEG quality 100 into the stream opened above, then closes it.
                boolean saved = cropped.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "snapshot saved " + saved);
                badgeCount++;
                DBHelper db = DBHelper.getInstance(mainActivity);
                // Timestamp pattern is day/month/four-digit year, then 24-hour time with seconds.
                SimpleDateFormat timestamp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                db.insertSnapnote(getString(R.string.untitled), filePath, 1, timestamp.format(Calendar.getInstance().getTime()),
                        "false", "false");
                ((SnapShotArrangement) chatHeadManager.getActiveArrangement()).deactivateOnFinish();
                //should only move task to back if not first time opened
                if(!ShutterActivity.firstLaunch)
                    mainActivity.moveTaskToBack(true);
            }
        } else {
            Log.e("AIC", "Failed to crop image", result.getError());
            Toast.makeText(
                    this, "Image crop failed: " + result.getError().getMessage(), Toast.LENGTH_LONG).show();
            ((SnapShotArrangement) chatHeadManager.getActiveArrangement()).deactivateOnFinish();
        }
    }

    /**
     * Replaces whatever crop layout the container held with a new one for the preset and registers
     * this service for its crop results.
     */
    public void setShutterLayoutByPreset(CropPreset preset, ViewGroup parent) {
        ViewGroup cropContainer = this.windowManagerContainer.getFrameLayout().findViewById(R.id.container);
        cropContainer.removeAllViews();
        mShutterLayout = ShutterLayout.newInstance(preset, cropContainer.getContext());
        cropContainer.addView(mShutterLayout);
        mShutterLayout.getCropImageView().setOnCropImageCompleteListener(this);
    }

    public void imageSaved(String absolutePath) {
        // display all chatheads and arrangment overlay
        chatHeadManager.getActiveArrangement().showOverlay(mainActivity);
        chatHeadManager.showShutter();
        this.mainActivity.captured = false;
    }

    public void showShutter() {
        // When no heads remain, the static recycler view reference is cleared before the head is
        // added again.
        if (chatHeadManager.getChatHeads().isEmpty()) {
            if(MaximizedArrangement.recyclerView!=null)
                MaximizedArrangement.recyclerView = null;
        }
        createShutterHead();
    }

    public void setCurrentLayout(ShutterLayout mCurrentLayout) {
        this.mCurrentLayout = mCurrentLayout;
    }

    public void setCurrentOptions(CropImageViewOptions mCropImageViewOptions) {
        this.mCropImageViewOptions = mCropImageViewOptions;
    }

    /**
     * Binder handed to bound clients. getService gives them the service itself. Listeners are kept
     * in order, and the first one registered answers the root-view and touch queries.
     */
    public class LocalBinder extends Binder {
        ShutterService getService(){
            return ShutterService.this;
        }

        List<ShutterServiceListener> shutterServiceListenerList;

        protected void addListener(ShutterServiceListener listener) {
            // The list is created lazily on the first registration.
            if (shutterServiceListenerList == null)
                shutterServiceListenerList = new ArrayList<>();
            shutterServiceListenerList.add(listener);
        }

        /**
         * Tells each registered listener that the service is going away; with no listeners it does
         * nothing.
         */
        protected void disconnect() {
            if (shutterServiceListenerList != null) {
                for (ShutterServiceListener listener : shutterServiceListenerList) {
                    listener.onServiceDestroyed();
                }
            }
        }

        protected View getRootWindowView() {
            // Requires at least one registered listener; with none the list is still null and this
            // call throws.
            return shutterServiceListenerList.get(0).getRootWindowView();
        }

        protected ShutterServiceListener getOnTouchListener() {
            // Returns null until a listener is added. Because addListener creates the list and
            // adds to it in one step, a non-null list always has a first element.
            return shutterServiceListenerList != null ? shutterServiceListenerList.get(0) : null;
        }
    }

}
