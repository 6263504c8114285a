/*
 * Tests the capture-and-crop path end to end. capture launches the app, taps the head, writes the
 * screen file and reports it through imageSaved, then returns the cropper. The tests check that
 * the cropper shows the capture and that a tap saves the crop window as a new snapnote. They also
 * check that a missing picture or a missing folder ends in a failure toast with nothing stored,
 * and that the close button cancels. Every path ends back in minimized.
 */
package de.fenvorix.shotnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import chatheads.arrangement.MinimizedArrangement;

import com.theartofdev.edmodo.cropper.CropImageView;

import de.fenvorix.shotnote.review.Snapnote;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class CropTest extends ShotnoteTestBase {

    /** The device's part of a capture: the screen is saved, then the frame handler calls imageSaved. */
    private CropImageView capture(boolean withPicture) throws Exception {
        launch(true);
        tap(head());
        // The same file that SnapShotArrangement.showOverlay loads into the cropper.
        File screen = new File(ShutterActivity.STORE_LOCATION, "snapnote_screen.png");
        screen.getParentFile().mkdirs();
        if (withPicture) {
            // 160 by 100 pixels: red for x below 80, blue for x from 80 to 159.
            Bitmap picture = Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.RED);
            for (int y = 0; y < 100; y++) {
                for (int x = 80; x < 160; x++) {
                    picture.setPixel(x, y, Color.BLUE);
                }
            }
            try (FileOutputStream out = new FileOutputStream(screen)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // When withPicture is false no file is written, so the cropper gets a path that does not
        // exist.
        activity.shutterService.imageSaved(screen.getAbsolutePath());
        idle();
        return head().getShutterLayout().getCropImageView();
    }

    @Test
    public void imageSavedShowsTheCaptureInTheCropper() throws Exception {
        CropImageView cropView = capture(true);

        assertTrue(cropView.isAttachedToWindow());
        Bitmap shown = draw(cropView);
        // A quarter and three quarters across fall in the red and blue halves.
        assertEquals(Color.RED, shown.getPixel(cropView.getWidth() / 4, cropView.getHeight() / 2));
        assertEquals(Color.BLUE, shown.getPixel(cropView.getWidth() * 3 / 4, cropView.getHeight() / 2));
        assertEquals(View.VISIBLE, head().getVisibility());
    }

    @Test
    public void tapOnTheShutterSavesTheCropWindowAsANote() throws Exception {
        CropImageView cropView = capture(true);
        // the left edge of the crop window is dragged to the middle of the picture
        touch(cropView, MotionEvent.ACTION_DOWN, 0, cropView.getHeight() / 2f);
        touch(cropView, MotionEvent.ACTION_MOVE, cropView.getWidth() / 2f, cropView.getHeight() / 2f);
        touch(cropView, MotionEvent.ACTION_UP, cropView.getWidth() / 2f, cropView.getHeight() / 2f);

        // The note's date is checked against this time, taken just before the tap.
        long tapped = System.currentTimeMillis();
        tap(head());
        // The crop ends by switching back to minimized, so the database is read only after that
        // switch.
        idleUntil(() -> manager().getActiveArrangement() instanceof MinimizedArrangement);

        List<Snapnote> notes = db.getAllNewSnapnotes();
        assertEquals(1, notes.size());
        assertEquals(app.getString(R.string.untitled), notes.get(0).getTitle());
        assertStoredSince(notes.get(0).getDate(), tapped);
        assertTrue(new File(notes.get(0).getImage()).getName().matches("snapnote_\\d+\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(notes.get(0).getImage());
        // Only the blue right half remains: 160 - 80 = 80 pixels wide and the full 100 high, so
        // the middle pixel 40,50 is blue.
        assertEquals(80, saved.getWidth());
        assertEquals(100, saved.getHeight());
        int pixel = saved.getPixel(40, 50);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
        // No view with id container remains in the overlay's root after the save.
        assertEquals(null, manager().getRootView().findViewById(R.id.container));
    }

    @Test
    public void cropWithoutAPictureFailsBackToMinimized() throws Exception {
        capture(false);

        tap(head());
        idleUntil(() -> manager().getActiveArrangement() instanceof MinimizedArrangement);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image crop failed"));
        assertTrue(db.getAllNewSnapnotes().isEmpty());
    }

    @Test
    public void saveIntoAMissingFolderFailsBackToMinimized() throws Exception {
        capture(true);
        // Points at a subfolder this test never creates, after the capture is already loaded, so
        // only saving the crop meets the missing folder.
        ShutterActivity.STORE_LOCATION = new File(ShutterActivity.STORE_LOCATION, "missing").getPath();

        tap(head());
        idleUntil(() -> manager().getActiveArrangement() instanceof MinimizedArrangement);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image crop failed"));
        assertTrue(db.getAllNewSnapnotes().isEmpty());
    }

    @Test
    public void closeButtonCancelsTheCropper() throws Exception {
        capture(true);

        // The click runs deactivateOnFinish: the cropper is removed, and the switch to minimized
        // runs the cropper's onDeactivate, which hides the close button.
        manager().getCloseButton().performClick();

        assertTrue(manager().getActiveArrangement() instanceof MinimizedArrangement);
        assertEquals(View.GONE, manager().getCloseButton().getVisibility());
        assertEquals(null, manager().getRootView().findViewById(R.id.container));
        assertTrue(db.getAllNewSnapnotes().isEmpty());
    }
}
