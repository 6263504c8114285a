package chatheads;

import chatheads.arrangement.ChatHeadArrangement;

/**
 * Callbacks of the chat head manager; nothing animates here, so the animate pair is never called.
 */
public interface ChatHeadListener {
    void onChatHeadAdded(Object key);

    /**
     * userTriggered is true when a head is dropped on the close button; otherwise it is the
     * caller's value.
     */
    void onChatHeadRemoved(Object key, boolean userTriggered);

    void onChatHeadArrangementChanged(ChatHeadArrangement oldArrangement, ChatHeadArrangement newArrangement);

    void onChatHeadAnimateStart(ChatHead chatHead);

    void onChatHeadAnimateEnd(ChatHead chatHead);
}
