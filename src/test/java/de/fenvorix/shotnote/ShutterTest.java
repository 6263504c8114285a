/*
 * Tests the floating shutter head after launch(true). A tap asks for screen capture, and refusing
 * it stops the service and finishes the activity. A long press opens the review panel and a tap
 * closes it. Dragging the head onto the close button removes it until the activity resumes, and
 * the foreground notification brings ShutterActivity back. Gestures go through tap, longPress and
 * touch, so they reach the head as dispatched touch events rather than click calls.
 */
package de.fenvorix.shotnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import chatheads.ChatHead;
import chatheads.arrangement.MinimizedArrangement;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ShutterTest extends ShotnoteTestBase {

    @Test
    public void tapInMinimizedHidesTheShutterAndAsksToCaptureTheScreen() {
        launch(true);

        tap(head());

        assertEquals(View.GONE, head().getVisibility());
        assertEquals(View.GONE, manager().getCloseButton().getVisibility());
        // While capture is pending, the head and the close button are hidden, and the request goes
        // out with request code 101.
        assertEquals(101, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void refusedCaptureStopsTheServiceAndClosesTheTask() {
        launch(true);
        tap(head());

        // Replays the recorded capture request with a cancelled result, as happens when the user
        // refuses.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertEquals(app.getString(R.string.screen_capture_permission_needed), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity.shutterService).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressOpensTheReviewPanelAndTapClosesIt() {
        // The picture path names no file, but the row is still listed with its title.
        db.insertSnapnote("Receipt", "/none.jpg", 1, "05/03/2026 14:07:09", "false", "false");
        launch(true);

        longPress(head());

        RecyclerView list = manager().getRootView().findViewById(R.id.snapnote_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Receipt", ((TextView) list.getChildAt(0).findViewById(R.id.sn_title)).getText().toString());
        manager().getRootView().findViewById(R.id.filter_iv).performClick();
        // The popup is kept so the test can check that closing the panel also dismisses it.
        PopupWindow filter = shadowOf(app).getLatestPopupWindow();

        tap(head());

        assertTrue(manager().getActiveArrangement() instanceof MinimizedArrangement);
        // Closing the panel removes the list from the root view.
        assertNull(manager().getRootView().findViewById(R.id.snapnote_list));
        assertFalse(filter.isShowing());
    }

    @Test
    public void droppingTheShutterOnCloseRemovesItAndResumeAddsOneBack() {
        launch(true);
        ChatHead<String> head = head();

        ImageView close = manager().getCloseButton();
        int[] at = new int[2];
        head.getLocationOnScreen(at);
        float fromX = at[0] + head.getWidth() / 2f;
        float fromY = at[1] + head.getHeight() / 2f;
        // Two equal moves to the close button's centre, at the bottom middle of the screen.
        float stepX = (app.getResources().getDisplayMetrics().widthPixels / 2f - fromX) / 2;
        float stepY = (app.getResources().getDisplayMetrics().heightPixels - close.getDrawable().getIntrinsicHeight() / 2f - fromY) / 2;

        // The finger goes down at the head's centre, in the head's own coordinates.
        touch(head, MotionEvent.ACTION_DOWN, head.getWidth() / 2f, head.getHeight() / 2f);
        for (int step = 1; step <= 2; step++) {
            // The head follows the drag, so its position is read again at each step and the target
            // is converted to its current local coordinates.
            head.getLocationOnScreen(at);
            touch(head, MotionEvent.ACTION_MOVE, fromX + step * stepX - at[0], fromY + step * stepY - at[1]);
            idle();
        }
        // The close button shows while the head is being dragged.
        assertEquals(View.VISIBLE, close.getVisibility());
        touch(head, MotionEvent.ACTION_UP, head.getWidth() / 2f, head.getHeight() / 2f);

        assertTrue(manager().getChatHeads().isEmpty());
        assertEquals(View.GONE, close.getVisibility());

        controller.pause().resume();
        // Two pause and resume cycles still leave exactly one head, attached to a parent.
        controller.pause().resume();

        assertEquals(1, manager().getChatHeads().size());
        assertNotNull(head().getParent());
    }

    @Test
    public void notificationBringsShutterActivityToTheFront() throws Exception {
        launch(true);
        Notification notification = shadowOf(activity.shutterService).getLastForegroundNotification();

        notification.contentIntent.send();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ShutterActivity.class.getName(), started.getComponent().getClassName());
        // Checks only this flag bit, whatever other flags are set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }
}
