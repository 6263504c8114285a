/*
 * Stand-in for com.github.chrisbanes.photoview.PhotoView, which no registry here serves: the
 * ImageView that photo_view inflates. Shotnote only calls setImageURI, so no zoom is drawn.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
