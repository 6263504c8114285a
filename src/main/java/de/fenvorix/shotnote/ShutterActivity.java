/*
 * Takes a single screenshot through MediaProjection while a started and bound ShutterService shows
 * the floating shutter. onStart starts and binds the service, and the connection hands this
 * activity to it. snapShoot asks for capture consent; onActivityResult turns a granted result into
 * a VirtualDisplay that mirrors the screen into an ImageReader. The first frame it delivers is
 * written under STORE_LOCATION and reported with imageSaved. Display, reader and projection
 * callbacks run through mHandler on the looper thread started in initMediaProjection, and onStop
 * ends the session so the next snapShoot starts fresh.
 */
package de.fenvorix.shotnote;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ShutterActivity extends Activity implements ShutterServiceListener {
    static int FOCUS_PRESET = 3424;
    /**
     * Request code for the overlay-permission settings screen; onActivityResult reopens that
     * screen until it returns RESULT_OK.
     */
    public static final int OVERLAY_SETTINGS = 102;
    /**
     * Request code for the screen-capture consent dialog launched by snapShoot.
     */
    private static final int PERMISSION_CODE = 101;
    /**
     * Request code whose permission result restarts the process in onRequestPermissionsResult.
     */
    public static final int STORAGE_PERMISSION = 104;
    public static final int STORAGE_SETTINGS = 103;
    /**
     * Screenshot folder under the app's external files directory, set in onCreate; the path
     * already ends with a slash.
     */
    public static String STORE_LOCATION = null;
    private static final String TAG = "MediaProjectionDemo";
    /**
     * True until the tutorial's onboarding preference is stored; while true, onResume and a denied
     * capture leave the task in front instead of moving it back.
     */
    public static boolean firstLaunch = false;
    /**
     * Reset to false on every onResume.
     */
    public static boolean isSharing = false;
    private Display mDisplay;
    /**
     * Capture size in pixels, overwritten by each createVirtualDisplay call and used by the image
     * listener to size and crop the bitmap.
     */
    private int mDisplayHeight;
    private int mDisplayWidth;
    /**
     * Handler on the looper thread from initMediaProjection; it is assigned on that thread, so it
     * is null until the thread has run.
     */
    private Handler mHandler;
    private ImageReader mImageReader;
    private MediaProjection mMediaProjection;
    private OrientationChangeCallback mOrientationChangeCallback;
    private MediaProjectionManager mProjectionManager;
    /**
     * Last display rotation seen by OrientationChangeCallback; it starts at 0, so the first event
     * at a non-zero rotation rebuilds the display.
     */
    private int mRotation;
    private int mScreenDensity;
    private VirtualDisplay mVirtualDisplay;
    private View rootWindowView;
    public ShutterService shutterService;
    /**
     * Set by the first frame handled and cleared only by MediaProjectionStopCallback, so each
     * projection session saves at most one image; the check-and-set is done while holding locker.
     */
    volatile boolean captured = false;
    private Object locker = new Object();
    /**
     * True from snapShoot until an image is saved; while set, onResume neither moves the task back
     * nor re-shows the shutter, since returning from the consent dialog also resumes this
     * activity.
     */
    private boolean screenCaptureTriggered = false;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override // android.content.ServiceConnection
        public void onServiceConnected(ComponentName name, IBinder service) {
            ShutterService.LocalBinder binder = (ShutterService.LocalBinder) service;
            ShutterActivity.this.shutterService = binder.getService();
            ShutterActivity.this.shutterService.setActivity(ShutterActivity.this);
            ShutterActivity.this.shutterService.start();
            // A true result closes every activity in the task; the listener is still added below
            // in either case.
            if (ShutterActivity.this.shutterService.minimizeAndCheckForError()) {
                ShutterActivity.this.finishAffinity();
            }
            binder.addListener(ShutterActivity.this);
        }

        @Override // android.content.ServiceConnection
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override // de.fenvorix.shotnote.ShutterServiceListener
    public View getRootWindowView() {
        return this.rootWindowView;
    }

    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate so no title bar is created.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initMediaProjection();
        // Only the path is built here; the directory itself is created in onActivityResult once a
        // projection is granted.
        STORE_LOCATION = getExternalFilesDir(null).getAbsolutePath() + "/screenshots/";
        // Returned through getRootWindowView to whoever holds this activity as a
        // ShutterServiceListener.
        this.rootWindowView = getWindow().getDecorView().getRootView();
        // A missing preference counts as not completed, so a fresh install starts with firstLaunch
        // true.
        firstLaunch = !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(TutorialActivity.COMPLETED_ONBOARDING_PREF_NAME, false);
    }

    @Override // android.app.Activity
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(getApplicationContext(), ShutterService.class);
        startService(intent);
        // Started and also bound so the service keeps running after unbind.
        bindService(intent, this.mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
        if (!this.screenCaptureTriggered) {
            if (!firstLaunch) {
                // moveTaskToBack(true) hides the whole task so only the service's overlay stays on
                // screen.
                moveTaskToBack(true);
            }
            // Binding finishes asynchronously after onStart, so on the first resume the service
            // may not be connected yet.
            if (this.shutterService != null) {
                this.shutterService.showShutter();
            }
        }
        isSharing = false;
    }

    @Override // de.fenvorix.shotnote.ShutterServiceListener
    public void onServiceDestroyed() {
        // Drops this activity's binding when notified through the listener interface.
        unbindService(this.mConnection);
    }

    @Override // android.app.Activity
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The process is restarted whatever the grant result.
        if (requestCode == STORAGE_PERMISSION) {
            TutorialActivity.restartMainActivity(getApplicationContext());
        }
    }

    @Override // android.app.Activity
    public void onDestroy() {
        // The projection is stopped while mHandler's looper still runs, because its stop callback
        // was registered on that handler.
        unbindService(this.mConnection);
        releaseMediaProjection();
        // ends the looper thread that initMediaProjection started, once the work already posted
        // has run
        if (this.mHandler != null) this.mHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    /**
     * Records the default display and its density for later virtual displays, fetches the
     * projection service and starts the looper thread; no projection exists until consent arrives
     * in onActivityResult.
     */
    public void initMediaProjection() {
        getWindow().getDecorView().setSystemUiVisibility(3846);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.mDisplay = getWindowManager().getDefaultDisplay();
        this.mScreenDensity = metrics.densityDpi;
        this.mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Looper thread that owns mHandler; it runs until onDestroy quits its looper.
        new Thread() {
            @Override // java.lang.Thread, java.lang.Runnable
            public void run() {
                Looper.prepare();
                ShutterActivity.this.mHandler = new Handler();
                Looper.loop();
            }
        }.start();
    }

    @Override // android.app.Activity
    protected void onStop() {
        // Every stop ends the capture session, so the next snapShoot needs consent again and
        // builds a new virtual display.
        stopScreenSharing();
        super.onStop();
    }

    /**
     * Nulls the field after stopping, so a second call does nothing.
     */
    public void releaseMediaProjection() {
        if (this.mMediaProjection != null) {
            this.mMediaProjection.stop();
            this.mMediaProjection = null;
        }
    }

    @Override // android.app.Activity
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code other than these two is logged and ignored.
        if (requestCode != PERMISSION_CODE && requestCode != OVERLAY_SETTINGS) {
            Log.e(TAG, "Unknown request code: " + requestCode);
        } else if (requestCode == OVERLAY_SETTINGS) {
            // The shutter is shown again either way; without RESULT_OK the settings screen is
            // reopened under the same request code, so this branch repeats until it returns
            // RESULT_OK.
            if (resultCode == RESULT_OK) {
                this.shutterService.showShutter();
                return;
            }
            this.shutterService.showShutter();
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, OVERLAY_SETTINGS);
            Toast.makeText(getApplicationContext(), R.string.draw_over_apps, Toast.LENGTH_LONG).show();
        } else if (resultCode != RESULT_OK) {
            Toast.makeText(getApplicationContext(), R.string.screen_capture_permission_needed, Toast.LENGTH_LONG).show();
            if (!firstLaunch) {
                moveTaskToBack(true);
            }
            this.shutterService.stopSelf();
            finishAffinity();
        } else {
            // The consent result becomes the projection; if the screenshot folder cannot be found
            // or created, the method returns before any display is built.
            this.mMediaProjection = this.mProjectionManager.getMediaProjection(resultCode, data);
            if (this.mMediaProjection != null) {
                File externalFilesDir = getExternalFilesDir(null);
                if (externalFilesDir == null) {
                    Log.e(TAG, "failed to create file storage directory, getExternalFilesDir is null.");
                    return;
                }
                File fileStoreLocationFolder = new File(STORE_LOCATION);
                // exists() is checked first, so an existing folder is accepted without calling
                // mkdirs.
                if (!fileStoreLocationFolder.exists() && !fileStoreLocationFolder.mkdirs()) {
                    Log.e(TAG, "failed to create file storage directory.");
                    return;
                }
            }
            // Mirroring starts at once; the first frame reaches ImageAvailableListener on
            // mHandler's thread.
            this.mVirtualDisplay = createVirtualDisplay();
            // Rotation changes rebuild the virtual display at the new size; if orientation cannot
            // be detected the starting size is kept.
            this.mOrientationChangeCallback = new OrientationChangeCallback(this);
            if (this.mOrientationChangeCallback.canDetectOrientation()) {
                this.mOrientationChangeCallback.enable();
            }
            // The stop callback does the session cleanup and resets captured.
            this.mMediaProjection.registerCallback(new MediaProjectionStopCallback(), this.mHandler);
        }
    }

    /**
     * Marks a capture as in progress so onResume leaves the task alone, brings this activity
     * forward, hides the shutter so it stays out of the shot, then asks for consent; the answer
     * arrives in onActivityResult under PERMISSION_CODE.
     */
    public void snapShoot() {
        this.screenCaptureTriggered = true;
        this.shutterService.bringActivityToFront();
        this.shutterService.chatHeadManager.hideShutterAndCloseButton();
        startActivityForResult(this.mProjectionManager.createScreenCaptureIntent(), PERMISSION_CODE);
    }

    /**
     * Posted to mHandler, the same thread that runs the image listener and the stop callback, so
     * teardown never interleaves with a frame being written. Stopping the projection triggers
     * MediaProjectionStopCallback for the rest of the cleanup.
     */
    private void stopScreenSharing() {
        this.mHandler.post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                if (ShutterActivity.this.mMediaProjection != null) {
                    ShutterActivity.this.mMediaProjection.stop();
                }
                if (ShutterActivity.this.mVirtualDisplay != null) {
                    ShutterActivity.this.mVirtualDisplay.release();
                    // Nulled so a later rotation event or stop callback does not release it a
                    // second time.
                    ShutterActivity.this.mVirtualDisplay = null;
                }
            }
        });
    }

    /**
     * Sizes the capture to the current display, makes a new ImageReader and mirrors the screen
     * into its surface; called after consent and again on each rotation, each time overwriting the
     * size fields, mImageReader and mVirtualDisplay.
     */
    private VirtualDisplay createVirtualDisplay() {
        Point size = new Point();
        this.mDisplay.getSize(size);
        this.mDisplayWidth = size.x;
        this.mDisplayHeight = size.y;
        // RGBA_8888 matches ARGB_8888 byte for byte on copy; maxImages 2 lets one frame be read
        // while the next arrives.
        this.mImageReader = ImageReader.newInstance(this.mDisplayWidth, this.mDisplayHeight, PixelFormat.RGBA_8888, 2);
        // AUTO_MIRROR shows the default display's content; display callbacks go to mHandler.
        this.mVirtualDisplay = this.mMediaProjection.createVirtualDisplay("SnapNoteScreen", this.mDisplayWidth, this.mDisplayHeight, this.mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, this.mImageReader.getSurface(), null, this.mHandler);
        // Frames are delivered on mHandler's thread.
        this.mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), this.mHandler);
        return this.mVirtualDisplay;
    }

    public void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(7942);
    }

    /**
     * The result of minimizeAndCheckForError is ignored here, unlike onServiceConnected, which
     * closes the task on true.
     */
    public void minimizeShutter() {
        this.shutterService.minimizeAndCheckForError();
    }

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        private ImageAvailableListener() {
        }

        /**
         * Called for each new frame but does work only while captured is false, so one frame per
         * session is decoded and saved.
         */
        @Override // android.media.ImageReader.OnImageAvailableListener
        public void onImageAvailable(ImageReader reader) {
            synchronized (ShutterActivity.this.locker) {
                if (!ShutterActivity.this.captured) {
                    ShutterActivity.this.captured = true;
                    Image image = null;
                    FileOutputStream fos = null;
                    Bitmap bitmap = null;
                    try {
                        // acquireLatestImage skips older queued frames and returns null when none
                        // is ready, in which case nothing is written.
                        image = reader.acquireLatestImage();
                        if (image != null) {
                            Image.Plane[] planes = image.getPlanes();
                            ByteBuffer buffer = planes[0].getBuffer();
                            int pixelStride = planes[0].getPixelStride();
                            // Row stride may exceed width times pixel stride; e.g. width 1080,
                            // pixel stride 4, row stride 4352 gives 4352 - 4320 = 32 bytes, so the
                            // temporary bitmap is 1080 + 32 / 4 = 1088 pixels wide.
                            int rowPadding = planes[0].getRowStride() - (ShutterActivity.this.mDisplayWidth * pixelStride);
                            // widen the bitmap by the row padding so the buffer can be copied as
                            // is, then cut it back to the display width
                            bitmap = Bitmap.createBitmap(ShutterActivity.this.mDisplayWidth + (rowPadding / pixelStride), ShutterActivity.this.mDisplayHeight, Bitmap.Config.ARGB_8888);
                            bitmap.copyPixelsFromBuffer(buffer);
                            // Crops from the top-left corner to the real display size, dropping
                            // the padding columns.
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, ShutterActivity.this.mDisplayWidth, ShutterActivity.this.mDisplayHeight);
                            // Fixed name, so each capture overwrites the previous file.
                            final String imageUri = ShutterActivity.STORE_LOCATION + "/snapnote_screen.png";
                            fos = new FileOutputStream(imageUri);
                            // Quality 100 is the highest; compress returns false if encoding
                            // fails, and then no result is reported.
                            final boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            Log.e(ShutterActivity.TAG, "captured image");
                            // The service call and the flag reset move to the UI thread because
                            // this listener runs on mHandler's thread.
                            if (success) {
                                ShutterActivity.this.runOnUiThread(new Runnable() {
                                    @Override // java.lang.Runnable
                                    public void run() {
                                        ShutterActivity.this.shutterService.imageSaved(imageUri);
                                        ShutterActivity.this.screenCaptureTriggered = false;
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        // Errors are only printed; captured stays true, so nothing more is saved
                        // in this session.
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                        }
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        if (image != null) {
                            // Closing the Image returns its buffer to the reader, which holds at
                            // most two at a time.
                            image.close();
                        }
                    }
                }
            }
        }
    }

    private class OrientationChangeCallback extends OrientationEventListener {
        OrientationChangeCallback(Context context) {
            super(context);
        }

        /**
         * Called often with raw sensor angles; the rebuild runs only when the display's rotation
         * value differs from mRotation, and createVirtualDisplay then reads the new size, e.g.
         * swapping width and height on a portrait-to-landscape turn. mRotation is updated before
         * the rebuild, so a failed rebuild is not retried for the same rotation.
         */
        @Override // android.view.OrientationEventListener
        public void onOrientationChanged(int orientation) {
            int rotation = ShutterActivity.this.mDisplay.getRotation();
            if (rotation != ShutterActivity.this.mRotation) {
                ShutterActivity.this.mRotation = rotation;
                try {
                    if (ShutterActivity.this.mVirtualDisplay != null) {
                        ShutterActivity.this.mVirtualDisplay.release();
                    }
                    if (ShutterActivity.this.mImageReader != null) {
                        // The old reader's listener is detached so a late frame is not decoded
                        // with the new width and height.
                        ShutterActivity.this.mImageReader.setOnImageAvailableListener(null, null);
                    }
                    ShutterActivity.this.createVirtualDisplay();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        /**
         * Runs when the projection stops, whether through stopScreenSharing,
         * releaseMediaProjection or the system; the cleanup is posted to mHandler so it runs after
         * any frame already being handled.
         */
        @Override // android.media.projection.MediaProjection.Callback
        public void onStop() {
            Log.e("ScreenCapture", "stopping projection.");
            ShutterActivity.this.mHandler.post(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    if (ShutterActivity.this.mVirtualDisplay != null) {
                        ShutterActivity.this.mVirtualDisplay.release();
                    }
                    if (ShutterActivity.this.mImageReader != null) {
                        ShutterActivity.this.mImageReader.setOnImageAvailableListener(null, null);
                        // The closed reader is not reused; the next createVirtualDisplay makes a
                        // new one.
                        ShutterActivity.this.mImageReader.close();
                    }
                    if (ShutterActivity.this.mOrientationChangeCallback != null) {
                        ShutterActivity.this.mOrientationChangeCallback.disable();
                    }
                    if (ShutterActivity.this.mMediaProjection != null) {
                        ShutterActivity.this.mMediaProjection.unregisterCallback(MediaProjectionStopCallback.this);
                    }
                    // Cleared last so the next session may save one image again.
                    ShutterActivity.this.captured = false;
                }
            });
        }
    }
}
