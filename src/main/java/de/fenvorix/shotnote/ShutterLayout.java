package de.fenvorix.shotnote;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.theartofdev.edmodo.cropper.CropImageView;

import de.fenvorix.shotnote.config.CropPreset;

/**
 * The cropper layout of the snapshot overlay: one CropImageView filling it. Only RECT is ever
 * passed, the rectangular crop window that CropImageView draws.
 */
public class ShutterLayout extends FrameLayout {
    private CropImageView mCropImageView;

    public ShutterLayout(Context context) {
        super(context);
    }

    public static ShutterLayout newInstance(CropPreset preset, Context context) {
        ShutterLayout layout = new ShutterLayout(context);
        // The cropper fills the layout, so it takes whatever size the layout gets in the overlay.
        layout.mCropImageView = new CropImageView(context);
        layout.addView(layout.mCropImageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    /**
     * Null on a layout built with the plain constructor; only newInstance creates the cropper.
     */
    public CropImageView getCropImageView() {
        return mCropImageView;
    }
}
