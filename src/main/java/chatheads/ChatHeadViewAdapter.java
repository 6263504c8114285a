package chatheads;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

/**
 * Supplies the head's drawable and the views of the arrangements: the max view (review panel) and
 * the snapshot view (cropper). Detach takes a view out of the container and keeps it for the next
 * attach; remove also drops it.
 */
public interface ChatHeadViewAdapter<T> {
    /**
     * MaximizedArrangement looks up the list inside the returned view, so this must return the
     * attached view, not null.
     */
    View attachMaxView(T key, ChatHead<? extends Serializable> chatHead, ViewGroup parent);

    View attachSnapshotView(T key, ChatHead<? extends Serializable> chatHead, ViewGroup parent);

    /**
     * The arrangements pass null for key and head to detach and remove, so implementations can
     * rely only on parent.
     */
    void detachMaxView(T key, ChatHead<? extends Serializable> chatHead, ViewGroup parent);

    void detachSnapshotView(T key, ChatHead<? extends Serializable> chatHead, ViewGroup parent);

    void removeMaxView(T key, ChatHead<? extends Serializable> chatHead, ViewGroup parent);

    void removeSnapshotView(T key, ChatHead<? extends Serializable> chatHead, ViewGroup parent);

    Drawable getChatHeadDrawable(T key);
}
