package chatheads.arrangement;

import android.app.Activity;

import chatheads.ChatHead;
import chatheads.container.DefaultChatHeadManager;

/**
 * One way of showing the heads; the manager keeps one instance per class and activates one at a
 * time.
 */
public abstract class ChatHeadArrangement {
    protected final DefaultChatHeadManager manager;

    protected ChatHeadArrangement(DefaultChatHeadManager manager) {
        this.manager = manager;
    }

    /**
     * Called by setArrangement, after the previous arrangement's onDeactivate.
     */
    public abstract void onActivate();

    public void onDeactivate() {
    }

    public abstract void onChatHeadTapped(ChatHead chatHead);

    public void onChatHeadRemoved(ChatHead chatHead) {
    }

    /**
     * Shows what the arrangement has to show once the screen capture is saved.
     */
    public void showOverlay(Activity activity) {
    }

    /**
     * Assumes at least one head: with an empty list, get(0) throws IndexOutOfBoundsException.
     */
    protected ChatHead getChatHead() {
        return (ChatHead) manager.getChatHeads().get(0);
    }
}
