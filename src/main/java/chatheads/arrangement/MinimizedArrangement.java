package chatheads.arrangement;

import chatheads.ChatHead;
import chatheads.container.DefaultChatHeadManager;

/**
 * The shutter alone in a small window at the screen edge; a tap takes a snapshot.
 */
public class MinimizedArrangement extends ChatHeadArrangement {

    public MinimizedArrangement(DefaultChatHeadManager manager) {
        super(manager);
    }

    @Override
    public void onActivate() {
        // Wraps the window around the heads at the shared head position and makes it unfocusable
        // again.
        manager.setFullScreen(false);
    }

    @Override
    public void onChatHeadTapped(ChatHead chatHead) {
        manager.setArrangement(SnapShotArrangement.class, null);
    }
}
