/*
 * Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android Image Cropper), which no
 * registry here serves: a View that shows a bitmap under a rectangular crop window, which a drag
 * inside moves and a drag on an edge or corner resizes, and that crops the bitmap to that window
 * off the UI thread. Only the members Shotnote calls.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Extends View and draws the crop window itself, unlike the library's CropImageView, which is a
 * FrameLayout hosting an image view and a separate crop overlay.
 */
public class CropImageView extends View {
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8;
    /** How near an edge a touch grabs it, in view pixels. */
    private static final float EDGE_REACH = 24;
    private static final float MIN_SIZE = 8;
    private final Paint paint = new Paint();
    /** The crop window, in bitmap pixels. */
    private final RectF cropRect = new RectF();
    /** Where the bitmap is drawn, fitted and centred in the view. */
    private final RectF imageRect = new RectF();
    private Bitmap bitmap;
    private OnCropImageCompleteListener listener;
    private int grabbedEdges;
    private float lastX, lastY;

    public CropImageView(Context context) {
        super(context);
    }

    /**
     * Shows the bitmap with the crop window over all of it; null leaves nothing to crop.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            // The window starts as the whole bitmap in this stub, whereas the library by default
            // insets its first window from the image edges.
            cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        invalidate();
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    public void getCroppedImageAsync() {
        final Bitmap source = bitmap;
        final Rect window = new Rect();
        cropRect.round(window);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                CropResult result;
                try {
                    if (source == null) {
                        throw new IllegalStateException("no picture to crop");
                    }
                    result = new CropResult(Bitmap.createBitmap(source, window.left, window.top, window.width(), window.height()), null);
                } catch (RuntimeException e) {
                    result = new CropResult(null, e);
                }
                final CropResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is called without a null check, so cropping with none set
                        // throws here; the library skips the callback when no listener is set.
                        listener.onCropImageComplete(CropImageView.this, finalResult);
                    }
                });
            }
        }).start();
    }

    private float fitImage() {
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        imageRect.set(0, 0, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
        imageRect.offset((getWidth() - imageRect.width()) / 2, (getHeight() - imageRect.height()) / 2);
        return scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        float scale = fitImage();
        canvas.drawBitmap(bitmap, null, imageRect, null);
        RectF window = new RectF(imageRect.left + cropRect.left * scale, imageRect.top + cropRect.top * scale,
                imageRect.left + cropRect.right * scale, imageRect.top + cropRect.bottom * scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, window.top, paint);
        canvas.drawRect(imageRect.left, window.bottom, imageRect.right, imageRect.bottom, paint);
        canvas.drawRect(imageRect.left, window.top, window.left, window.bottom, paint);
        canvas.drawRect(window.right, window.top, imageRect.right, window.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
        canvas.drawRect(window, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float scale = fitImage();
        float x = (event.getX() - imageRect.left) / scale;
        float y = (event.getY() - imageRect.top) / scale;
        float reach = EDGE_REACH / scale;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            boolean alongX = x > cropRect.left - reach && x < cropRect.right + reach;
            boolean alongY = y > cropRect.top - reach && y < cropRect.bottom + reach;
            grabbedEdges = (alongY && Math.abs(x - cropRect.left) < reach ? LEFT : 0)
                    | (alongY && Math.abs(x - cropRect.right) < reach ? RIGHT : 0)
                    | (alongX && Math.abs(y - cropRect.top) < reach ? TOP : 0)
                    | (alongX && Math.abs(y - cropRect.bottom) < reach ? BOTTOM : 0);
            if (grabbedEdges == 0 && !cropRect.contains(x, y)) {
                return false;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = x - lastX;
            float dy = y - lastY;
            if (grabbedEdges == 0) {
                cropRect.offset(clamp(dx, -cropRect.left, bitmap.getWidth() - cropRect.right),
                        clamp(dy, -cropRect.top, bitmap.getHeight() - cropRect.bottom));
            }
            if ((grabbedEdges & LEFT) != 0) {
                cropRect.left = clamp(cropRect.left + dx, 0, cropRect.right - MIN_SIZE);
            }
            if ((grabbedEdges & RIGHT) != 0) {
                cropRect.right = clamp(cropRect.right + dx, cropRect.left + MIN_SIZE, bitmap.getWidth());
            }
            if ((grabbedEdges & TOP) != 0) {
                cropRect.top = clamp(cropRect.top + dy, 0, cropRect.bottom - MIN_SIZE);
            }
            if ((grabbedEdges & BOTTOM) != 0) {
                cropRect.bottom = clamp(cropRect.bottom + dy, cropRect.top + MIN_SIZE, bitmap.getHeight());
            }
            invalidate();
        }
        lastX = x;
        lastY = y;
        return true;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /**
     * The cropped pixels, or the error when there was nothing to crop; this cropper never writes
     * a file, so getUri() is null.
     */
    public static class CropResult {
        private final Bitmap bitmap;
        private final Exception error;

        CropResult(Bitmap bitmap, Exception error) {
            this.bitmap = bitmap;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Uri getUri() {
            return null;
        }

        public Exception getError() {
            return error;
        }
    }
}
