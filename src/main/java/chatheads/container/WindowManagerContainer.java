package chatheads.container;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Owns the one overlay window of the chat heads: a FrameLayout added to the context's
 * WindowManager on the first layout, so that a refused overlay fails there.
 */
public class WindowManagerContainer {
    private final WindowManager windowManager;
    private final FrameLayout frameLayout;
    private final WindowManager.LayoutParams layoutParams;

    public WindowManagerContainer(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        frameLayout = new FrameLayout(context);
        // Starts wrapped and unfocusable; from Android O on, overlay windows must use
        // TYPE_APPLICATION_OVERLAY, and TYPE_PHONE is used before that.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With gravity at the top left, x and y are the window's offset from the screen's top left
        // corner.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    /**
     * Full screen the window is focusable, so the panel's fields take input; otherwise it wraps
     * its views at x, y and takes no focus, so touches elsewhere reach other apps.
     */
    public void setFullScreen(boolean fullScreen, int x, int y) {
        int size = fullScreen ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = size;
        layoutParams.height = size;
        layoutParams.flags = fullScreen ? 0 : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.x = x;
        layoutParams.y = y;
        // Only the first call adds the window; every later one just resizes or moves it.
        if (frameLayout.getParent() == null) {
            windowManager.addView(frameLayout, layoutParams);
        } else {
            windowManager.updateViewLayout(frameLayout, layoutParams);
        }
    }

    public void destroy() {
        // Does nothing if the window was never added, since removeView on a view not in the window
        // manager throws.
        if (frameLayout.getParent() != null) {
            windowManager.removeView(frameLayout);
        }
    }
}
