/*
 * Covers the two ways a launch goes. With onboarding done, the shutter head sits attached in the
 * overlay root, the service posts its foreground notification, and no other activity starts. On
 * first launch the tutorial starts, and only its Got it button, not Back, finishes onboarding.
 * That button ends the process, so the test blocks System.exit with a security manager before
 * checking the saved flag, the restart intent and the scheduled alarm.
 */
package de.fenvorix.shotnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

public class StartTest extends ShotnoteTestBase {

    @Test
    public void startShowsTheShutterInTheOverlayAndPostsTheNotification() {
        launch(true);

        assertSame(manager().getRootView(), head().getParent());
        assertTrue(manager().getRootView().isAttachedToWindow());
        // Expects this exact opaque colour at the head's centre pixel, which needs the NATIVE
        // drawing mode set in the base class.
        assertEquals(0xFFE53935, draw(head()).getPixel(head().getWidth() / 2, head().getHeight() / 2));
        Notification notification = shadowOf(activity.shutterService).getLastForegroundNotification();
        assertEquals(app.getString(R.string.start_shotnote), notification.extras.getString(Notification.EXTRA_TEXT));
        // Nothing else was started, so an onboarded launch shows no tutorial.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void firstLaunchShowsTheTutorialUntilGotIt() {
        launch(false);

        Intent tutorialIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorialIntent.getComponent().getClassName());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
        tutorial.onBackPressed();
        // Back only shows this toast, and the tutorial stays open.
        assertEquals("Press Got it !", ShadowToast.getTextOfLatestToast());

        // checkPermission allows everything, so installing and removing the manager still works.
        // checkExit throws, turning System.exit into a SecurityException that the test catches
        // instead of the JVM ending.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            tutorial.findViewById(R.id.got_it_button).performClick();
            fail("restartMainActivity ends the process");
        } catch (SecurityException expected) {
        } finally {
            // The manager is removed in finally so later tests run without it.
            System.setSecurityManager(null);
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(TutorialActivity.COMPLETED_ONBOARDING_PREF_NAME, false));
        Intent back = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(ShutterActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // The scheduled alarm's pending intent targets ShutterActivity.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(ShutterActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
