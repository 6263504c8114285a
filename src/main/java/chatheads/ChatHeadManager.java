package chatheads;

import java.io.Serializable;

public interface ChatHeadManager<T extends Serializable> {

    /**
     * A tap on a head goes to onChatHeadSelected first; only when it returns false does the
     * active arrangement handle the tap. Roll over and out tell when a dragged head enters or
     * leaves the close button.
     */
    interface OnItemSelectedListener<T> {
        boolean onChatHeadSelected(T key, ChatHead chatHead);

        /**
         * Fired once per crossing, because the manager reports only changes of the over state
         * during a drag.
         */
        void onChatHeadRollOver(T key, ChatHead chatHead);

        void onChatHeadRollOut(T key, ChatHead chatHead);
    }
}
