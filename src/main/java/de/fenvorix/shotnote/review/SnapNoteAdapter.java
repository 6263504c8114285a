/*
 * Binds a list of snapshot notes to rows. Each row shows an image, title, date, comment count,
 * favourite star and category chips, plus share and menu buttons. Row actions write straight
 * through DBHelper, update the Snapnote model and then call a notify method so the row is bound
 * again. Tapping the image opens a full-screen popup with an editable title and a comment thread.
 * The menu button opens a dropdown to classify, archive or restore, or delete the note. Both
 * popups are stored in mDropdown, and every listener indexes snapNoteList with the position
 * captured when its row was bound, so any change that shifts rows must be followed by a notify
 * call.
 */
package de.fenvorix.shotnote.review;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import chatheads.arrangement.MaximizedArrangement;

import com.github.chrisbanes.photoview.PhotoView;
import com.sothree.slidinguppanel.ScrollableViewHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.fenvorix.shotnote.R;
import de.fenvorix.shotnote.ShutterActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the list it was given, not a copy, so filterBy, delete and archiveOrRestore also change
 * the caller's list.
 */
public class SnapNoteAdapter extends RecyclerView.Adapter<SnapNoteAdapter.MyViewHolder> {
    /**
     * Row order here is the adapter position; every row listener indexes this list with the
     * position captured at bind time.
     */
    private List<Snapnote> snapNoteList;
    /**
     * Used for strings, the clipboard and the input method, and cast to ShutterActivity in the
     * share path, so sharing expects that activity here.
     */
    private Context context;
    /**
     * Set to the classify entry of the latest menu popup by initiatePopupWindow, and read by the
     * category strip's click handler, which therefore has to open the menu first.
     */
    public TextView classifyTv;
    /**
     * Maps a category's colour name to its rounded background drawable. Every coloured chip looks
     * up cat.getColor() here, and the nine keys match the colors array that classify uses when it
     * creates a category.
     */
    public static Map<String,Integer> colorBoxes = new HashMap<String,Integer>();

    static {
        colorBoxes.put("black", R.drawable.rounded_black);
        colorBoxes.put("blue",R.drawable.rounded_blue);
        colorBoxes.put("cyan",R.drawable.rounded_cyan);
        colorBoxes.put("green",R.drawable.rounded_green);
        colorBoxes.put("magenta",R.drawable.rounded_magenta);
        colorBoxes.put("orange",R.drawable.rounded_orange);
        colorBoxes.put("pink",R.drawable.rounded_pink);
        colorBoxes.put("red",R.drawable.rounded_red);
        colorBoxes.put("yellow",R.drawable.rounded_yellow);
    }

   /**
    * Created lazily in onCreateViewHolder, which RecyclerView runs before any bind, so
    * onBindViewHolder can append to it; being static, it is shared by all adapter instances.
    */
   private static SparseBooleanArray positions;
    /**
     * Holds the popup shown last, either the full-screen picture view or the row menu; both
     * builders overwrite it, so minimizeAllPopUps only reaches the latest one.
     */
    PopupWindow mDropdown = null;
    /**
     * Set to the comment field of the most recently opened picture popup.
     */
    private EditText currentEditText;


     public SnapNoteAdapter(List<Snapnote> snapNoteList, Context context) {
        this.snapNoteList = snapNoteList;
        this.context = context;

    }

     /**
      * Replaces the list contents in place with the notes the database returns for the given
      * category ids and archived/new flags, then rebinds every row; the context argument is only
      * used to reach DBHelper.
      */
     public void filterBy(List<Integer> categories,boolean showArchived,boolean showNew,Context c){
         DBHelper db = DBHelper.getInstance(c);
            snapNoteList.clear();
            snapNoteList.addAll(db.getSnapnoteIn(categories,showArchived,showNew));
            this.notifyDataSetChanged();
     }

     /**
      * Copies only the selected range of the field; with no selection, start equals end and an
      * empty string is copied.
      */
     private void copyText(EditText editText) {
         ClipboardManager cm = (ClipboardManager) context.getSystemService(
                 Context.CLIPBOARD_SERVICE);
         ClipData clipData = ClipData.newPlainText(
                 "zoftino text view", editText.getText().subSequence(
                         editText.getSelectionStart(),editText.getSelectionEnd()));
         cm.setPrimaryClip(clipData);
     }

     /**
      * Inserts the first clip item at the cursor and then moves the cursor to the end of the
      * field, not just after the pasted text: with "abc", the cursor at 1 and "XY" on the
      * clipboard, the field becomes "aXYbc" with the cursor at 5. Nothing happens when the
      * clipboard holds no clip.
      */
     private void pasteText(EditText editText) {
         ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
         if(clipboard.hasPrimaryClip()){
             ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
             CharSequence txt = item.getText();
             StringBuilder builder = new StringBuilder();
             builder.append(editText.getText());
             builder.insert(editText.getSelectionStart(),txt);
             // Replacing the whole text resets the selection, which is why the cursor is set again
             // on the next line.
             editText.setText(builder.toString());
             editText.setSelection(builder.length());
         }
     }

     /**
      * Dismisses only the popup held in mDropdown and does nothing when no popup has been shown
      * yet.
      */
     public void minimizeAllPopUps() {
        if(mDropdown != null) mDropdown.dismiss();
    }

    /**
     * Looks up each row view once, so binding only sets values and listeners.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView image, favourite,share,menu;
        public TextView title,date,nbComments;
        public RelativeLayout nbCommentGroup;
        public LinearLayout catSection;

        public MyViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.sn_image);
            title = view.findViewById(R.id.sn_title);
            date = view.findViewById(R.id.sn_date);
            nbComments = view.findViewById(R.id.sn_nbComments);
            favourite = view.findViewById(R.id.sn_favourite);
            nbCommentGroup = view.findViewById(R.id.sn_nbComments_group);
            share = view.findViewById(R.id.sn_share);
            menu = view.findViewById(R.id.sn_menu);
            // The category strip is the first child of the horizontal scroller; chips are added to
            // it during binding.
            HorizontalScrollView hsv = view.findViewById(R.id.scroll_category);
            catSection = (LinearLayout) hsv.getChildAt(0);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.snapnote_list_row, parent, false);
        if (positions == null) positions = new SparseBooleanArray();
        return new MyViewHolder(itemView);
    }

     /**
      * Reformats a stored timestamp from day/month/year with seconds to day/month with
      * hours:minutes, dropping the year and the seconds. Input that cannot be parsed is logged and
      * null is returned, and the date view then receives that null.
      */
     public String parseDate(String date){
         SimpleDateFormat oldFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
         SimpleDateFormat newFormat = new SimpleDateFormat("dd/MM HH:mm");
         try {
             date = newFormat.format(oldFormat.parse(date));
         } catch (ParseException e) {
             e.printStackTrace();
             date = null;
         }
         return date;
     }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int finalPosition) {
        positions.append(finalPosition, false);

        final Snapnote snap = snapNoteList.get(finalPosition);

        // Each interactive view carries its row position as a tag; the menu click handler reads
        // the position back from there.
        holder.title.setTag(finalPosition);
        holder.favourite.setTag(finalPosition);
        holder.nbCommentGroup.setTag(finalPosition);
        holder.share.setTag(finalPosition);
        holder.menu.setTag(finalPosition);
        holder.catSection.setTag(finalPosition);
        holder.image.setTag(finalPosition);

        final DBHelper db = DBHelper.getInstance(holder.nbComments.getContext());
        // A null title shows the untitled string in the row, while the model keeps null.
        holder.title.setText(snap.getTitle() == null?context.getString(R.string.untitled):snap.getTitle());
        holder.date.setText(parseDate(snap.getDate()));

        // A renamed title is saved only on the IME Done action. The trimmed text is written to the
        // database with every other field taken from the model, the model is updated and the
        // keyboard is hidden. Returning false lets the default handling run as well.
        holder.title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                Log.d("EditTest", "action id is "+ String.valueOf(i));
                if(i == EditorInfo.IME_ACTION_DONE) {
                    String newTitle = holder.title.getText().toString().trim();
                    db.updateSnapnote(newTitle,snap.getImage(),snap.getUser().getId(),snap.getDate(),snap.isFavourite(),snap.isArchived(),snap.getId());
                    snap.setTitle(newTitle);
                    InputMethodManager imm = (InputMethodManager) holder.title.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(holder.title.getWindowToken(), 0);
                    holder.title.clearFocus();
                }
                return false;
            }
        });

        // Chips are rebuilt on every bind because holders are recycled. Both branches clear the
        // strip first, so a recycled row does not keep another note's chips.
        if(snap.getCategories() != null && snap.getCategories().size()>0) {
            holder.catSection.removeAllViews();
            for (Category cat : snap.getCategories()) {
                TextView categoryBox = new TextView(holder.catSection.getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(4, 0, 4, 0);
                categoryBox.setLayoutParams(params);
                categoryBox.setClickable(false);
                // The colour must be one of colorBoxes' keys; an unknown name gives null, which
                // throws when it is unboxed for getDrawable.
                categoryBox.setBackground(holder.image.getContext().getResources().getDrawable(colorBoxes.get(cat.getColor())));
                // Chip tags hold the category id, not the row position.
                categoryBox.setTag(cat.getId());
                categoryBox.setText(" " + cat.getName() + " ");
                categoryBox.setTextColor(Color.WHITE);
                holder.catSection.addView(categoryBox);
            }
        }
        else holder.catSection.removeAllViews();

        // The count comes from a fresh database query on each bind, so new comments appear once
        // the row is rebound, as the picture popup does when it is dismissed.
        int nbC = db.getComments(snap.getId()).size();
        holder.nbComments.setText(nbC+"");

        holder.favourite.setImageResource(snap.isFavourite() ? R.drawable.ic_yellow_star : R.drawable.ic_grey_star);
        // Toggles the model first, then redraws the star from the new state and writes every field
        // back, so the star and the database agree after one tap.
        holder.favourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Snapnote s = snapNoteList.get(finalPosition);
                s.toggleFavourite();
                ((ImageView) v).setImageResource(s.isFavourite() ? R.drawable.ic_yellow_star : R.drawable.ic_grey_star);
                db.updateSnapnote(s.getTitle(),s.getImage(),s.getUser().getId(),s.getDate(),s.isFavourite(),s.isArchived(),s.getId());

            }
        });


        holder.image.setImageURI(snap.getImageUri());

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPicture(view,snap,finalPosition);
            }
        });

        // On Android 6 and later, sharing needs write access to external storage. Without it, the
        // click asks for the permission and returns without sharing, so the user has to tap again
        // once the permission is granted.
        holder.share.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view){
               Intent sharingIntent = new Intent(Intent.ACTION_SEND);
               sharingIntent.setType("image/*");
               final File imageFileToShare = new File(snap.getImage());
               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                   if (view.getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                           != PackageManager.PERMISSION_GRANTED) {
                       // Closing the shutter service and requesting the permission both rely on
                       // the context being a ShutterActivity. If any of it throws, the fallback
                       // opens this app's settings page so the permission can be granted there.
                       try {
                           ((ShutterActivity) context).shutterService.closeShutter();
                           Toast.makeText(context,R.string.to_enable_sharing,Toast.LENGTH_LONG).show();
                           ActivityCompat.requestPermissions((Activity) view.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ShutterActivity.STORAGE_PERMISSION);
                       } catch (Exception e) {
                           e.printStackTrace();
                           Toast.makeText(view.getContext(), R.string.share_is_disabled, Toast.LENGTH_SHORT).show();
                           ((ShutterActivity) view.getContext()).minimizeShutter();
                           Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                           Uri uri = Uri.parse("package:" + view.getContext().getPackageName());
                           i.setData(uri);
                           ((ShutterActivity) view.getContext()).startActivityForResult(i, ShutterActivity.STORAGE_SETTINGS);
                           Toast.makeText(view.getContext(), R.string.to_enable_sharing, Toast.LENGTH_LONG).show();
                       }
                       return;
                   } else {
                       Log.v("WRITE EXTERNAL STORAGE", "Permission is granted");
                   }
               }
               try {
                   // The image file is first copied into the media store, and the returned string
                   // is parsed as the stream URI.
                   String path = MediaStore.Images.Media.insertImage(view.getContext().getContentResolver(),
                           imageFileToShare.getPath(), imageFileToShare.getName(), "Snapnote");
                   File fileToDelete = new File(path);
                   fileToDelete.deleteOnExit();
                   Uri imageUri = Uri.parse(path);
                   // Lets the receiving app read the shared URI.
                   sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                   sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
                   sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, view.getContext().getString(R.string.captured_via));
                   // The title falls back to the captured-via string when the note title is null
                   // or empty.
                   sharingIntent.putExtra(android.content.Intent.EXTRA_TITLE, snap.getTitle() == null || snap.getTitle().equals("")?view.getContext().getString(R.string.captured_via):snap.getTitle());
                   ShutterActivity.isSharing = true;
                   context.startActivity(Intent.createChooser(sharingIntent, "Share Snapshot"));
               } catch (FileNotFoundException e) {
                   // Only a missing image file is caught here, and it is only logged; the shutter
                   // is still minimized after this block.
                   e.printStackTrace();
               }
               ((ShutterActivity) view.getContext()).minimizeShutter();
            }
        });

        // Kept final so the category strip's handler can click the same menu button.
        final View snMenu = holder.menu;
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position comes from the button's tag, which was set at the top of this bind.
                initiatePopupWindow(view,snMenu,(Integer)view.getTag());
            }
        });

        // A tap on the chip strip opens the menu and then its classify entry in one go. The order
        // matters: the menu click runs initiatePopupWindow, which points classifyTv at the new
        // popup's entry. The field is cleared afterwards.
        holder.catSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snMenu.performClick();
                classifyTv.performClick();
                classifyTv = null;
            }
        });

    }

    /**
     * Opens a full-screen popup over the root view with the photo, an editable title, the stored
     * date and the comment thread. The popup becomes mDropdown, and dismissing it rebinds row pos
     * so the title and comment count refresh.
     */
    private void showPicture(View v,Snapnote snap,int pos) {
        mDropdown = null;
        // The popup layout is inflated against the root view but not attached to it; the
        // PopupWindow created below hosts it.
        ViewGroup container = (ViewGroup) v.getRootView();
        View popupView = LayoutInflater.from(container.getContext()).inflate(R.layout.photo_view, container, false);
        final EditText title = popupView.findViewById(R.id.title_photo_view);
        final TextView date = popupView.findViewById(R.id.date_photo_view);
        final PhotoView pic = popupView.findViewById(R.id.photo_photo_view);
        final ImageView sendPicComment = popupView.findViewById(R.id.send_comment_photo_view);
        final LinearLayout llComments = popupView.findViewById(R.id.ll_comment_photo_view);
        final EditText etComment = popupView.findViewById(R.id.enter_comment_photo_view);
        final SlidingUpPanelLayout slidingLayout = popupView.findViewById(R.id.sliding_layout);
        final ImageView editComment = popupView.findViewById(R.id.edit_comment_photo_view);
        final ImageView deleteComment = popupView.findViewById(R.id.delete_comment_photo_view);
        final ImageView cancelComment = popupView.findViewById(R.id.cancel_comment_photo_view);
        ImageView cancelPicture = popupView.findViewById(R.id.cancel_all_photo_view);
        final RelativeLayout copyPastMenu = popupView.findViewById(R.id.copy_past_menu);
        TextView pastButton = popupView.findViewById(R.id.paste_button);
        // Pastes into the comment field and hides the copy/paste menu again.
        pastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pasteText(etComment);
                copyPastMenu.setVisibility(View.GONE);
            }
        });
        // The sliding panel asks this helper for the comment field's scroll position, so it can
        // tell scrolling the text from dragging the panel.
        slidingLayout.setScrollableViewHelper(new EditTextScrollableViewHelper());
        final DBHelper db = DBHelper.getInstance(v.getContext());

        title.setText(snap.getTitle());
        // Uses the same rename path as the row: only the Done action saves, and the model is
        // updated so the row shows the new title when it is rebound.
        title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                Log.d("EditTest", "action id is "+ String.valueOf(i));
                if(i == EditorInfo.IME_ACTION_DONE) {
                    String newTitle = title.getText().toString().trim();
                    db.updateSnapnote(newTitle,snap.getImage(),snap.getUser().getId(),snap.getDate(),snap.isFavourite(),snap.isArchived(),snap.getId());
                    snap.setTitle(newTitle);
                    InputMethodManager imm = (InputMethodManager) title.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
                    title.clearFocus();
                }
                return false;
            }
        });

        // Unlike the row, this shows the stored timestamp as is, without parseDate.
        date.setText(snap.getDate());
        pic.setImageURI(snap.getImageUri());
        // Tapping the copy/paste menu itself hides it.
        copyPastMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyPastMenu.setVisibility(View.GONE);
            }
        });
        currentEditText = etComment;
        // The field is made selectable, enabled and focused so a long press can select text and a
        // tap can bring up the keyboard.
        etComment.setTextIsSelectable(true);
        // A tap explicitly requests the soft keyboard; any failure is only logged.
        etComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(view, 0);
                }catch (Throwable t){
                    Log.e("SnapNoteAdapter",t.getMessage());
                }
            }
        });
        etComment.setEnabled(true);
        etComment.setFocusable(true);
        etComment.requestFocus();
        // A long press reveals the copy/paste menu. Returning false lets the field's own
        // long-press handling, such as text selection, run too.
        etComment.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    copyPastMenu.setVisibility(View.VISIBLE);
                }catch(Exception e){
                    Log.e("SnapNoteAdapter",e.getMessage());
                }
                return false;
            }
        });

        // Empty or whitespace-only input is ignored. Otherwise the field is cleared, the comment
        // is stored with the current time, and the whole thread is reloaded from the database
        // rather than appended to.
        sendPicComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String content = etComment.getText().toString().trim();
                if(content.equals("")) return;
                etComment.setText("");
                db.insertComment(snap.getId(),snap.getId(),content, Calendar.getInstance().getTime());
                insertComments(db,snap,llComments,etComment,sendPicComment,editComment,deleteComment,cancelComment);
            }
        });

        // Loads the thread once before the popup is shown.
        insertComments(db,snap,llComments,etComment,sendPicComment,editComment,deleteComment,cancelComment);

        // A focusable popup takes key input for the title and comment fields and can be closed
        // with back or an outside touch.
        mDropdown = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mDropdown.setOutsideTouchable(true);
        mDropdown.setFocusable(true);
        // Rebinding the row on dismiss is what brings title edits and the new comment count into
        // the list.
        mDropdown.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override public void onDismiss() {
                notifyItemChanged(pos);
            }
        });
        // A final copy is needed for the listener, since mDropdown can be replaced by the next
        // popup.
        final PopupWindow finalMDropdown = mDropdown;
        cancelPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalMDropdown.dismiss();
            }
        });
        // The popup is centred on the view with id top_panel, found from the root, so that view
        // must exist in the current window.
        View rootview = v.getRootView().findViewById(R.id.top_panel);
        mDropdown.showAtLocation(rootview, Gravity.CENTER, 0, 0);

    }

    /**
     * Rebuilds the comment thread from the database each time it is called: every comment becomes
     * a grey date line followed by its linkified text. A long press on a comment puts the field in
     * edit mode. The edit, delete and cancel buttons each restore send mode afterwards, and edit
     * and delete also call this method again to reload the thread.
     */
    private void insertComments(DBHelper db,Snapnote snap, final LinearLayout llComments,final EditText etComment,final ImageView sendPicComment,final ImageView editComment,final ImageView deleteComment,final ImageView cancelComment){
        ArrayList<Comment> comments = db.getComments(snap.getId());
        llComments.removeAllViews();
        for(final Comment comment:comments){
            final TextView date = new TextView(llComments.getContext());
            date.setText(comment.getDateTime());
            date.setGravity(Gravity.END);
            date.setTextSize(12);
            date.setTextColor(Color.parseColor("#b7b7b7"));
            date.setTag(comment.getId());
            final TextView content = new TextView(llComments.getContext());
            content.setText(comment.getContent());
            content.setTag(comment.getId());
            content.setTextColor(Color.parseColor("#FFF8F6F6"));
            // A short tap only shows a hint that a long press edits or deletes the comment.
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context,R.string.edit_delete_comment,Toast.LENGTH_SHORT).show();
                }
            });
            // Links are added after the text is set, because Linkify works on the text currently
            // in the view.
            Linkify.addLinks(content, Linkify.ALL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(16,16,16,16);
            content.setLayoutParams(params);
            llComments.addView(date);
            llComments.addView(content);
           // Each long press rebinds the three buttons to this comment, so they act on the comment
           // pressed last; returning true consumes the press.
           content.setOnLongClickListener(new View.OnLongClickListener() {
               @Override
               public boolean onLongClick(View v) {
                   etComment.setText(comment.getContent());
                   etComment.setBackgroundColor(Color.parseColor("#FF7B3B00"));
                   editComment.setVisibility(View.VISIBLE);
                   deleteComment.setVisibility(View.VISIBLE);
                   cancelComment.setVisibility(View.VISIBLE);
                   sendPicComment.setVisibility(View.GONE);
                   editComment.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           // The edited, trimmed text replaces the comment's content, and the
                           // current time is stored as its update time.
                           comment.setContent(etComment.getText().toString().trim());
                           db.updateComment(comment.getUser().getId(),comment.getSnapnoteId(),comment.getContent(),Calendar.getInstance().getTime(), comment.getId());
                           etComment.setText("");
                           etComment.setBackgroundColor(Color.parseColor("#A4000000"));
                           editComment.setVisibility(View.GONE);
                           deleteComment.setVisibility(View.GONE);
                           cancelComment.setVisibility(View.GONE);
                           sendPicComment.setVisibility(View.VISIBLE);
                           insertComments(db,snap,llComments,etComment,sendPicComment,editComment,deleteComment,cancelComment);
                       }
                   });
                   deleteComment.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                            // The comment is deleted by id, then the field returns to send mode
                            // and the thread reloads.
                            db.deleteComment(comment.getId());
                           etComment.setText("");
                           etComment.setBackgroundColor(Color.parseColor("#A4000000"));
                           editComment.setVisibility(View.GONE);
                           deleteComment.setVisibility(View.GONE);
                           cancelComment.setVisibility(View.GONE);
                           sendPicComment.setVisibility(View.VISIBLE);
                           insertComments(db,snap,llComments,etComment,sendPicComment,editComment,deleteComment,cancelComment);
                       }
                   });
                   // Cancelling leaves the database untouched and only restores send mode.
                   cancelComment.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           etComment.setText("");
                           etComment.setBackgroundColor(Color.parseColor("#A4000000"));
                           editComment.setVisibility(View.GONE);
                           deleteComment.setVisibility(View.GONE);
                           cancelComment.setVisibility(View.GONE);
                           sendPicComment.setVisibility(View.VISIBLE);
                       }
                   });
                   return true;
               }
           });

            // The thread's parent must be a ScrollView. The scroll to the bottom runs once per
            // comment inside the loop, so it does not happen when there are no comments.
            ScrollView sv = (ScrollView)llComments.getParent();
            sv.fullScroll(View.FOCUS_DOWN);
        }
    }

    /**
     * Builds the row menu as a dropdown under the menu button, with classify, archive/restore and
     * remove entries, and shows the filter overlay until the menu is dismissed. Any exception is
     * only logged; if it happens before the popup is created, the method returns null.
     */
    private PopupWindow initiatePopupWindow(View rootViewMenu, View snMenu, int pos){
        mDropdown = null;
        try {
            LayoutInflater inflater = (LayoutInflater) rootViewMenu.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.menu_snapnote_layout, null);
            TextView classify = layout.findViewById(R.id.sn_menu_classify);
            classifyTv = classify;
            final TextView archive = layout.findViewById(R.id.sn_menu_archive);
            TextView remove = layout.findViewById(R.id.sn_menu_remove);
            // Measuring with UNSPECIFIED lets the layout take its natural size before the
            // wrap-content popup is created.
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            layout.measure(spec, spec);
            mDropdown = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            final PopupWindow finalMDropdown = mDropdown;
            // Tapping the menu's own container closes the menu.
            layout.findViewById(R.id.layout_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finalMDropdown.dismiss();
                }
            });

            // The overlay must exist in the root view; it is shown now and hidden again in the
            // dismiss listener.
            final View overlayScreen = rootViewMenu.getRootView().findViewById(R.id.filter_overlay);
            overlayScreen.setVisibility(View.VISIBLE);
            overlayScreen.bringToFront();

            mDropdown.setOutsideTouchable(true);
            mDropdown.setFocusable(true);
            mDropdown.showAsDropDown(snMenu, 5, 5);
            mDropdown.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override public void onDismiss() {
                    if(overlayScreen != null) overlayScreen.setVisibility(View.GONE);

                }
            });

            // The classify entry's focusable flag serves as an open/closed switch for the category
            // editor and starts as false. On the first click, classify opens the editor, the chips
            // are kept because the flag is false, and the flag flips to true. On the second click,
            // classify closes the editor, the chips are cleared because the flag is true, and the
            // flag flips back to false.
            classify.setFocusable(false);
            classify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    classify(pos, view);
                    if(view.isFocusable()) {
                        ((LinearLayout) view.getRootView().findViewById(R.id.sn_menu_category_list)).removeAllViews();
                    }
                    view.setFocusable(!view.isFocusable());
                }
            });

            // The label reflects the note's current archived state.
            archive.setText(snapNoteList.get(pos).isArchived()?R.string.restore:R.string.archive);
            archive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu is dismissed before the list is reloaded.
                    finalMDropdown.dismiss();
                    archiveOrRestore(pos,view);

                }
            });


            // A short tap only explains that removal needs a long press.
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(view.getContext(), R.string.remove_message, Toast.LENGTH_SHORT).show();
                }
            });

            // A long press dismisses the menu and deletes the note. delete itself does nothing
            // while the remove entry is disabled, as it is while the category editor is open.
            remove.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    finalMDropdown.dismiss();
                    delete(pos, view);
                    return false;
                }
            });

        }catch(Exception e){
            e.printStackTrace();
        }
        return mDropdown;
    }

    /**
     * Toggles the category editor inside the menu. Opening it shows the note's categories as
     * coloured chips that unlink on tap, greys out and disables archive and remove, and attaches a
     * fresh text watcher; closing it re-enables them. categoryListed is created on each call and
     * tracks which category ids already have a chip, so the watcher adds a chip only for an id not
     * yet listed.
     */
    private void classify(int pos, View view){
        // The container is the classify entry's grandparent, where the editor, archive and remove
        // views live.
        ViewGroup container = (ViewGroup) view.getParent().getParent();
        ConstraintLayout categoryDefiner = container.findViewById(R.id.sn_category_definer);
        TextView archive = container.findViewById(R.id.sn_menu_archive);
        TextView remove = container.findViewById(R.id.sn_menu_remove);
        DBHelper db = DBHelper.getInstance(view.getContext());
        final Snapnote snap = snapNoteList.get(pos);

        final List<Integer> categoryListed = new ArrayList<Integer>();
        final LinearLayout categoryList = container.findViewById(R.id.sn_menu_category_list);
        if(categoryDefiner.getVisibility() == View.GONE) {
            // Only the note's own categories are loaded here, by snapnote id and with no name
            // filter.
            List<Category> categories = db.getCategories(snap.getId(),null);
            for (final Category cat:categories){
                final TextView categoryBox = new TextView(view.getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(4,0,4,0);
                categoryBox.setLayoutParams(params);
                categoryBox.setBackground(view.getContext().getResources().getDrawable(colorBoxes.get(cat.getColor())));
                categoryBox.setTag(cat.getId());
                categoryBox.setText(" " + cat.getName() + " ");
                categoryBox.setTextSize(16);
                categoryBox.setTextColor(Color.WHITE);
                categoryBox.setOnClickListener(new View.OnClickListener() {
                    // Tapping an existing chip undoes the link in the view, the id list, the
                    // database and the model, then rebinds the row.
                    @Override
                    public void onClick(View v) {
                        ((LinearLayout)v.getParent()).removeView(v);
                        // getTag returns Object, so this calls remove(Object) and drops the id by
                        // value, not the element at that index.
                        categoryListed.remove(v.getTag());
                        db.deleteCategoryFromSnapnote(snap.getId(),(Integer)v.getTag());
                        int i;
                        // The loop leaves i at size when no category matches, and the guard below
                        // then skips the removal.
                        for(i=0;i<snap.getCategories().size();i++){
                            if(snap.getCategories().get(i).getId().equals(v.getTag())) break;
                        }
                        if(i<snap.getCategories().size()) snap.getCategories().remove(i);
                        notifyItemChanged(pos);
                    }
                });
                categoryListed.add((Integer)categoryBox.getTag());
                categoryList.addView(categoryBox);
            }
            // While the editor is open, archive and remove are disabled, which also makes delete
            // do nothing.
            categoryDefiner.setVisibility(View.VISIBLE);
            archive.setBackground(view.getContext().getResources().getDrawable(R.drawable.rounded_grey_button));
            remove.setBackground(view.getContext().getResources().getDrawable(R.drawable.rounded_grey_button));
            archive.setEnabled(false);
            remove.setEnabled(false);
            archive.setTextColor(Color.GRAY);
            remove.setTextColor(Color.GRAY);

        }
        else {
            categoryDefiner.setVisibility(View.GONE);
            archive.setBackground(view.getContext().getResources().getDrawable(R.drawable.rounded_white));
            remove.setBackground(view.getContext().getResources().getDrawable(R.drawable.rounded_white));
            archive.setEnabled(true);
            remove.setEnabled(true);
            archive.setTextColor(Color.parseColor("#363636"));
            remove.setTextColor(Color.parseColor("#363636"));
        }

        final EditText et = categoryDefiner.findViewById(R.id.sn_menu_category_et);
        // The field keeps only the watcher of the latest call, held in its tag.
        et.removeTextChangedListener((TextWatcher) et.getTag());
        // The watcher is stored in the tag first and registered at the end of this method, so the
        // next call can find it and remove it.
        et.setTag(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i2, int i3) {
                Editable ed = et.getText();
                List<Category> categories;
                // Empty text gives no suggestions at all.
                if(!ed.toString().trim().equals("")) categories = db.getCategories(null,ed.toString().trim());
                else categories = new ArrayList<Category>();
                for(final Category cat:categories){
                    if(!snap.getCategories().contains(cat)){
                        final TextView categoryViewExisting = new TextView(categoryList.getContext());
                        categoryViewExisting.setBackground(categoryList.getContext().getResources().getDrawable(R.drawable.rounded_light_grey));
                        categoryViewExisting.setTag(cat.getId());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(4,0,4,0);
                        categoryViewExisting.setGravity(Gravity.CENTER);
                        categoryViewExisting.setLayoutParams(params);
                        categoryViewExisting.setTextSize(16);
                        categoryViewExisting.setText(" " + cat.getName() + " ");
                        categoryViewExisting.setTextColor(Color.WHITE);
                        // The suggestion chip is added to the editor only if its id is not yet
                        // listed.
                        if(!categoryListed.contains(categoryViewExisting.getTag())) {
                            categoryListed.add((Integer)categoryViewExisting.getTag());
                            categoryList.addView(categoryViewExisting);
                        }
                        // Tapping a suggestion toggles the link. If the note already has this
                        // category, it is unlinked and the chip is greyed; otherwise it is linked,
                        // the chip is coloured and the field is cleared.
                        categoryViewExisting.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int i;
                                Category catToDel = null;
                                for(i=0;i<snap.getCategories().size();i++){
                                    if(snap.getCategories().get(i).getId().equals(cat.getId())) {
                                        catToDel = snap.getCategories().get(i);
                                        break;
                                    }
                                }
                                if(catToDel != null){
                                    v.setBackground(categoryList.getContext().getResources().getDrawable(R.drawable.rounded_light_grey));
                                    db.deleteCategoryFromSnapnote(snap.getId(),(Integer)v.getTag());
                                    int j;
                                    for(j=0;j<snap.getCategories().size();j++){
                                        if(snap.getCategories().get(j).getId().equals(v.getTag())) break;
                                    }
                                    if(j<snap.getCategories().size()) snap.getCategories().remove(j);
                                }
                                else{
                                    v.setBackground(v.getContext().getResources().getDrawable(colorBoxes.get(cat.getColor())));
                                    db.insertCategory_snapnote(snap.getId(), cat.getId());
                                    snap.getCategories().add(cat);
                                    // Clearing the field runs this watcher again with empty text.
                                    et.setText("");
                                }
                                notifyItemChanged(pos);
                            }
                        });
                    }
                }
                // Deletions at the end of the text leave start equal to the new length, so they
                // return here without pruning: removing the last character of "ab" gives start 1
                // and length 1. The same check ends the nested call that et.setText("") causes,
                // where start and length are both 0.
                if(start>=charSequence.length()) return;
                // a typed space commits the current text as a category
                if(charSequence.charAt(start) == ' '){
                    // typed is taken before the field is cleared. found records whether the note
                    // already has a category with that name, ignoring case.
                    final Editable typed = et.getText();
                    et.setText("");
                    boolean found = false;
                    for (Category cat:snap.getCategories()){
                        if(cat.getName().equalsIgnoreCase(typed.toString().trim())){
                            found = true;
                            break;
                        }
                    }
                    // If the search results hold a name equal to the typed text, ignoring case,
                    // its chip is coloured and, unless found, linked to the note. The method then
                    // returns without pruning.
                    for(int i =0;i<categories.size();i++){
                        final Category cat = categories.get(i);
                        if(cat.getName().equalsIgnoreCase(typed.toString().trim())){
                            for(int j = 0; j<categoryList.getChildCount();j++){
                                View child = categoryList.getChildAt(j);
                                if(child.getTag().equals(cat.getId())) {
                                    child.setBackground(et.getContext().getResources().getDrawable(colorBoxes.get(cat.getColor())));
                                    if (!found) {
                                        db.insertCategory_snapnote(snap.getId(), cat.getId());
                                        snap.getCategories().add(cat);
                                        notifyItemChanged(pos);
                                    }
                                    break;
                                }
                            }

                            return;
                        }
                    }
                    // With no exact match, a new category is created only when the database has
                    // none by that name; otherwise the first result is reused. In both cases the
                    // category is linked to the note.
                    if(!found){
                        final String[] colors = {"magenta","black","red","blue","orange","green","yellow","cyan","pink"};
                        List<Category> existingCategories = db.getCategories(null, typed.toString().trim());
                        Category catTemp;
                        if (existingCategories.size() == 0) {
                            catTemp = new Category();
                            catTemp.setName(typed.toString().trim());
                            // r is drawn again until it is non-zero. Math.random() is below 1, so
                            // the product is below 9.5 and rounds to 0 through 9. Rejecting 0
                            // leaves 1 through 9, so colors[r-1] indexes 0 through 8. For example,
                            // 0.3 gives 2.85, which rounds to 3 and picks colors[2], red.
                            int r = 0;
                            while(r==0) r =(int) Math.round((Math.random()*(colorBoxes.size() +0.5)));
                            catTemp.setColor(colors[r-1]);
                            // The row id returned by the database becomes the new category's id.
                            catTemp.setId((int)db.insertCategory(catTemp.getName(), catTemp.getColor()));

                        } else {
                            catTemp = existingCategories.get(0);
                        }
                        db.insertCategory_snapnote(snap.getId(), catTemp.getId());
                        final TextView categoryViewExisting = new TextView(categoryList.getContext());
                        categoryViewExisting.setBackground(et.getContext().getResources().getDrawable(colorBoxes.get(catTemp.getColor())));
                        categoryViewExisting.setTag(catTemp.getId());
                        categoryViewExisting.setText(" " + catTemp.getName() + " ");
                        categoryViewExisting.setTextSize(16);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(4,0,4,0);
                        categoryViewExisting.setLayoutParams(params);
                        categoryViewExisting.setTextColor(Color.WHITE);
                        // The model gets the category and the row is rebound only when the chip is
                        // new to the editor.
                        if(!categoryListed.contains(categoryViewExisting.getTag())) {
                            categoryListed.add((Integer)categoryViewExisting.getTag());
                            categoryList.addView(categoryViewExisting);
                            snap.getCategories().add(catTemp);
                            notifyItemChanged(pos);
                        }
                        final Category cat = catTemp;
                        // Tapping the committed chip unlinks it and removes it from the editor,
                        // the id list and the model.
                        categoryViewExisting.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                v.setBackground(v.getContext().getResources().getDrawable(colorBoxes.get(cat.getColor())));
                                snap.getCategories().remove(cat);
                                categoryList.removeView(v);
                                // The tag is an Object here as well, so the id is removed by
                                // value.
                                categoryListed.remove(categoryViewExisting.getTag());
                                db.deleteCategoryFromSnapnote(snap.getId(),cat.getId());
                                notifyItemChanged(pos);

                            }
                        });
                    }
                }
                // Ids are collected first and removed after the loop, so categoryListed does not
                // change while the loop walks it by index.
                List<Integer> tagsToRemove = new ArrayList<Integer>();
                for(int id=0;id<categoryListed.size();id++) {
                    Integer catId = categoryListed.get(id);
                    boolean found = false;
                    for (Category cat : categories) {
                        if (cat.getId().equals(catId)) {
                            found = true;
                            break;
                        }
                    }
                    // An id is dropped only if it matches neither the current search nor any
                    // category on the note, so the note's own chips stay.
                    if(!found) {
                        Category catToDel = null;
                            for(int j=0;j<snap.getCategories().size();j++){
                                if(snap.getCategories().get(j).getId().equals(catId)) {
                                    catToDel = snap.getCategories().get(j);
                                    break;
                                }
                            }
                            if (catToDel == null) {
                                tagsToRemove.add(catId);
                                for (int j = 0; j < categoryList.getChildCount(); j++) {
                                    View child = categoryList.getChildAt(j);
                                    if (child.getTag() == catId) {
                                        categoryList.removeView(child);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                for(int i =0; i<tagsToRemove.size();i++){
                    categoryListed.remove(tagsToRemove.get(i));
                }
                 tagsToRemove.clear();
                }


            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Registers the watcher stored in the tag above.
        et.addTextChangedListener((TextWatcher) et.getTag());

    }

    /**
     * Runs only when the triggering view is enabled. Deletes the image file, then the database
     * row, then the list entry. notifyItemRangeChanged rebinds the rows after pos so their
     * captured positions move down by one.
     */
    private void delete(int pos,View view){
        if(view.isEnabled()) {
            DBHelper db = DBHelper.getInstance(view.getContext());
            Snapnote s = snapNoteList.get(pos);
            File img = new File(s.getImage());
            // The result of File.delete is ignored, so a missing file does not stop the database
            // delete.
            img.delete();
            db.deleteSnapnote(s.getId());
            snapNoteList.remove(pos);
            notifyItemRemoved(pos);
            notifyItemRangeChanged(pos, snapNoteList.size());
        }
    }

    /**
     * Flips the archived flag and saves every field. It then reloads the whole list from
     * MaximizedArrangement.getSnapnotes and rebinds all rows, so which notes the list shows
     * afterwards depends on that method.
     */
    private void archiveOrRestore(int pos, View view) {
        Snapnote s = snapNoteList.get(pos);
        s.setArchived(!s.isArchived());
        DBHelper db = DBHelper.getInstance(view.getContext());
        db.updateSnapnote(s.getTitle(), s.getImage(), s.getUser().getId(), s.getDate(), s.isFavourite(), s.isArchived(), s.getId());
        snapNoteList.remove(pos);
        snapNoteList.clear();
        snapNoteList.addAll(MaximizedArrangement.getSnapnotes(view.getContext()));
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return snapNoteList.size();
    }

    /**
     * Reports the comment field's scroll offset to the sliding panel. When sliding up, it returns
     * scrollY, the distance from the top. Otherwise it returns the distance left below the visible
     * part: 10 lines of 40 px make 400 px, and with a height of 200 and scrollY of 150 that leaves
     * 50. Views other than EditText report 0.
     */
    public class  EditTextScrollableViewHelper extends ScrollableViewHelper {

        @Override
        public int getScrollableViewScrollPosition(View scrollableView, boolean isSlidingUp) {

            if (scrollableView instanceof EditText){
                if (isSlidingUp)
                    return scrollableView.getScrollY();
                else {
                    EditText editText = (EditText) scrollableView;
                    return editText.getLineCount() * editText.getLineHeight() - (editText.getHeight() + editText.getScrollY());
                }
            }

            return 0;
        }
    }
}
