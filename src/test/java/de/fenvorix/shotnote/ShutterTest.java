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
        assertEquals(101, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void refusedCaptureStopsTheServiceAndClosesTheTask() {
        launch(true);
        tap(head());

        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertEquals(app.getString(R.string.screen_capture_permission_needed), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity.shutterService).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressOpensTheReviewPanelAndTapClosesIt() {
        db.insertSnapnote("Receipt", "/none.jpg", 1, "05/03/2026 14:07:09", "false", "false");
        launch(true);

        longPress(head());

        RecyclerView list = manager().getRootView().findViewById(R.id.snapnote_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Receipt", ((TextView) list.getChildAt(0).findViewById(R.id.sn_title)).getText().toString());
        manager().getRootView().findViewById(R.id.filter_iv).performClick();
        PopupWindow filter = shadowOf(app).getLatestPopupWindow();

        tap(head());

        assertTrue(manager().getActiveArrangement() instanceof MinimizedArrangement);
        assertNull(manager().getRootView().findViewById(R.id.snapnote_list));
        assertFalse(filter.isShowing());
    }

    @Test
    public void droppingTheShutterOnCloseRemovesItAndResumeAddsOneBack() {
        launch(true);
        ChatHead<String> head = head();

        touch(head, MotionEvent.ACTION_DOWN, 10, 10);
        touch(head, MotionEvent.ACTION_MOVE, 60, 60);
        idle();
        View close = manager().getCloseButton();
        assertEquals(View.VISIBLE, close.getVisibility());
        float startX = head.getX() - 50;
        float startY = head.getY() - 50;
        float x = 10 + close.getLeft() + close.getWidth() / 2f - head.getWidth() / 2f - startX;
        float y = 10 + close.getTop() + close.getHeight() / 2f - head.getHeight() / 2f - startY;
        touch(head, MotionEvent.ACTION_MOVE, x, y);
        touch(head, MotionEvent.ACTION_UP, x, y);

        assertTrue(manager().getChatHeads().isEmpty());
        assertEquals(View.GONE, close.getVisibility());

        controller.pause().resume();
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
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }
}
