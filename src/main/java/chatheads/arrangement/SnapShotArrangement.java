/*
 * Takes a capture, then shows the cropper. Activation only asks the activity to shoot. The cropper
 * appears later in showOverlay, which loads the saved screen file into the head's CropImageView
 * and shows the head and a close button. A tap crops through the service, while the close button
 * or the head's removal drops the cropper and falls back to minimized.
 */
package chatheads.arrangement;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;

import chatheads.ChatHead;
import chatheads.container.DefaultChatHeadManager;

import de.fenvorix.shotnote.ShutterActivity;

import java.io.File;

/**
 * Captures the screen, then shows the capture in the cropper: a tap on the shutter crops, the
 * close button cancels.
 */
public class SnapShotArrangement extends ChatHeadArrangement {

    public SnapShotArrangement(DefaultChatHeadManager manager) {
        super(manager);
    }

    @Override
    public void onActivate() {
        manager.getContextAct().snapShoot();
    }

    @Override
    public void showOverlay(Activity activity) {
        ChatHead chatHead = getChatHead();
        manager.setFullScreen(true);
        manager.getViewAdapter().attachSnapshotView(chatHead.getKey(), chatHead, manager.getRootView());
        // The head's ShutterLayout must already be set here. decodeFile gives null for a missing
        // file, so in that case the cropper shows no picture.
        chatHead.getShutterLayout().getCropImageView().setImageBitmap(
                BitmapFactory.decodeFile(new File(ShutterActivity.STORE_LOCATION, "snapnote_screen.png").getPath()));
        manager.bringToFront(chatHead);
        manager.showShutter();
        View closeButton = manager.getCloseButton();
        closeButton.setVisibility(View.VISIBLE);
        closeButton.bringToFront();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deactivateOnFinish();
            }
        });
    }

    @Override
    public void onChatHeadTapped(ChatHead chatHead) {
        manager.getContextAct().shutterService.cropImage();
    }

    @Override
    public void onChatHeadRemoved(ChatHead chatHead) {
        deactivateOnFinish();
    }

    @Override
    public void onDeactivate() {
        manager.getCloseButton().setVisibility(View.GONE);
        manager.getCloseButton().setOnClickListener(null);
        manager.getViewAdapter().detachSnapshotView(null, null, manager.getRootView());
    }

    /**
     * Drops the cropper and returns to the minimized shutter.
     */
    public void deactivateOnFinish() {
        // The cropper is removed before the switch; setArrangement then calls onDeactivate, which
        // hides the close button and clears its click listener.
        manager.getViewAdapter().removeSnapshotView(null, null, manager.getRootView());
        manager.setArrangement(MinimizedArrangement.class, null);
    }
}
