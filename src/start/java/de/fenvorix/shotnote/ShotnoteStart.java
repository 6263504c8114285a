/*
 * Runs the app once under Robolectric and renders the screen a user would see. launch hands the
 * test's service binder to bindService, starts the activity and runs the main looper. start then
 * paints onto one bitmap the size of the activity's window: the tutorial, if the activity started
 * one, and then the overlay window. It writes that bitmap out as a PNG.
 */
package de.fenvorix.shotnote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Starts Shotnote on Robolectric as a device would: `mvn -q test -Dtest=ShotnoteStart`. It does
 * the host's part (the service's binder for bindService, the activities that the app starts),
 * runs the main looper and writes target/shotnote-start.png of the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotnoteStart {

    /**
     * Creates ShutterService, registers its binder and launches ShutterActivity; the service
     * connects on the main looper.
     */
    public static ActivityController<ShutterActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        ShutterService service = Robolectric.setupService(ShutterService.class);
        // Without this registration, the activity's bindService would find no service; with it,
        // the activity gets this exact instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ShutterService.class), service.getLocalBinder());
        // setup drives the activity from create through resume and makes it visible.
        ActivityController<ShutterActivity> controller = Robolectric.buildActivity(ShutterActivity.class).setup();
        // Runs queued main-looper work, including the service connection, so the service is
        // connected before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        ShutterActivity activity = launch().get();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas screen = new Canvas(bitmap);
        // Background for every part that no drawn window covers.
        screen.drawColor(Color.DKGRAY);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Only a started tutorial is drawn, built from the started intent so it gets the same
        // extras.
        if (started != null && started.getComponent().getClassName().equals(TutorialActivity.class.getName())) {
            Activity tutorial = Robolectric.buildActivity(TutorialActivity.class, started).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            tutorial.getWindow().getDecorView().draw(screen);
        }
        View overlay = activity.shutterService.getRootView();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // The overlay is its own window placed at its params' x and y, so it is drawn shifted by
        // that offset over what is already painted.
        screen.translate(params.x, params.y);
        overlay.draw(screen);
        File png = new File("target/shotnote-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Lists the open window roots, to show which windows came up.
        System.out.println("windows shown: " + Arrays.toString(WindowManagerGlobal.getInstance().getViewRootNames()));
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
