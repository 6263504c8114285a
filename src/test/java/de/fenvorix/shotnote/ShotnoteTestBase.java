/*
 * Provides the shared setup for the Robolectric tests. resetState runs before each test: it
 * invalidates the database helper before taking it again, and it resets ShutterService's static
 * filter fields, which would otherwise keep their values across tests in one process. launch
 * starts the app through ShotnoteStart and must run before manager or head, because both read the
 * started activity's service. touch, tap and longPress send MotionEvents to a view, and idle
 * drains the main looper so that posted work has run before the asserts. NATIVE graphics mode lets
 * draw and Bitmap.sameAs compare real pixels.
 */
package de.fenvorix.shotnote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import chatheads.ChatHead;
import chatheads.container.DefaultChatHeadManager;

import de.fenvorix.shotnote.review.DBHelper;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Launches Shotnote the way ShotnoteStart does and touches its views as a finger would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ShotnoteTestBase {
    protected Application app;
    protected DBHelper db;
    protected ActivityController<ShutterActivity> controller;
    protected ShutterActivity activity;

    @Before
    public void resetState() {
        app = RuntimeEnvironment.getApplication();
        DBHelper.getInstance(app).invalidate();
        db = DBHelper.getInstance(app);
        ShutterService.filterCategories.clear();
        ShutterService.includeArchives = false;
        ShutterService.includeNew = true;
    }

    protected void launch(boolean onboarded) {
        if (onboarded) {
            // commit writes synchronously, so the flag is stored before ShotnoteStart launches the
            // activity.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(TutorialActivity.COMPLETED_ONBOARDING_PREF_NAME, true).commit();
        }
        controller = ShotnoteStart.launch();
        activity = controller.get();
    }

    protected DefaultChatHeadManager<String> manager() {
        return activity.shutterService.chatHeadManager;
    }

    protected ChatHead<String> head() {
        return manager().getChatHeads().get(0);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that ends on another thread. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // This runs at most 500 rounds of 10 ms, about five seconds. It then returns even if the
        // condition is still false, so the caller must assert the condition itself.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** A touch at x, y in the view's own coordinates, whose raw coordinates are on the screen. */
    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        int[] screen = new int[2];
        view.getLocationOnScreen(screen);
        // Raw coordinates are built on the screen and then offset back, so getX and getY are
        // view-local. For example, a view at 100, 200 touched at 5, 5 gets raw 105, 205 and local
        // 5, 5.
        MotionEvent event = MotionEvent.obtain(now, now, action, x + screen[0], y + screen[1], 0);
        event.offsetLocation(-screen[0], -screen[1]);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    protected static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
        idle();
    }

    protected static void longPress(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        // Advancing 50 ms past the long-press timeout lets the pending long-press callback fire
        // while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(view, MotionEvent.ACTION_UP, 5, 5);
        idle();
    }

    /** A stored date is day/month/year hour:minute:second, taken between since and now. */
    protected static void assertStoredSince(String date, long since) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        format.setLenient(false);
        long time = format.parse(date).getTime();
        // since is cut to whole seconds because the stored text has no milliseconds. For example,
        // since at 12345 ms becomes 12000, so a time stored within that second still passes.
        assertTrue(date, time >= since / 1000 * 1000 && time <= System.currentTimeMillis());
    }

    protected static Bitmap draw(View view) {
        // The view must be laid out first, because createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
