/*
 * Owns the heads of one overlay window and routes their events: taps go to the item listener or to
 * the active arrangement, and drags move a head, show the close button and remove a head dropped
 * on it. setArrangement switches arrangements, and they call back into setFullScreen, the view
 * adapter and the close button. headX and headY hold the one shared position, which goes on the
 * heads or on the window depending on fullScreen. The view adapter and listener must be set before
 * the first head is added.
 */
package chatheads.container;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import chatheads.ChatHead;
import chatheads.ChatHeadListener;
import chatheads.ChatHeadManager;
import chatheads.ChatHeadViewAdapter;
import chatheads.arrangement.ChatHeadArrangement;
import chatheads.arrangement.MaximizedArrangement;
import chatheads.arrangement.MinimizedArrangement;
import chatheads.arrangement.SnapShotArrangement;

import de.fenvorix.shotnote.ShutterActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the heads, the close button and the arrangements in the container's window. The heads
 * share one screen position: in a full screen window they sit there, in a wrapped one the window
 * does.
 */
public class DefaultChatHeadManager<T extends Serializable> implements ChatHeadManager<T> {
    private final Context context;
    private final WindowManagerContainer container;
    private final List<ChatHead<T>> chatHeads = new ArrayList<>();
    /**
     * Filled once in the constructor with three types; setArrangement with any other class finds
     * no entry.
     */
    private final Map<Class<? extends ChatHeadArrangement>, ChatHeadArrangement> arrangements = new HashMap<>();
    private final ImageView closeButton;
    private ChatHeadArrangement activeArrangement;
    private ChatHeadViewAdapter<T> viewAdapter;
    private ChatHeadListener listener;
    private OnItemSelectedListener<T> itemSelectedListener;
    private ShutterActivity contextAct;
    /**
     * The layout the active arrangement asked for. A drag goes full screen without changing it, so
     * onDrop can return to it.
     */
    private boolean fullScreen;
    private float headX;
    private float headY;
    private float dragStartX;
    private float dragStartY;
    /**
     * Restored on drop, so a button the cropper showed stays visible and a hidden one stays
     * hidden.
     */
    private int closeVisibilityBeforeDrag;
    /**
     * True while the dragged head's center lies on the close button; roll over and roll out fire
     * only when it changes.
     */
    private boolean overCloseButton;

    public DefaultChatHeadManager(Context context, WindowManagerContainer container) {
        this.context = context;
        this.container = container;
        // Starts a third of the way down at the left edge: a screen 1920 pixels high gives headY
        // 640.
        headY = context.getResources().getDisplayMetrics().heightPixels / 3;
        closeButton = new ImageView(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setVisibility(View.GONE);
        container.getFrameLayout().addView(closeButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        arrangements.put(MinimizedArrangement.class, new MinimizedArrangement(this));
        arrangements.put(MaximizedArrangement.class, new MaximizedArrangement(this));
        arrangements.put(SnapShotArrangement.class, new SnapShotArrangement(this));
    }

    public void setContextAct(ShutterActivity contextAct) {
        this.contextAct = contextAct;
    }

    public ShutterActivity getContextAct() {
        return contextAct;
    }

    public void setViewAdapter(ChatHeadViewAdapter<T> viewAdapter) {
        this.viewAdapter = viewAdapter;
    }

    public ChatHeadViewAdapter<T> getViewAdapter() {
        return viewAdapter;
    }

    public void setListener(ChatHeadListener listener) {
        this.listener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<T> itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    /**
     * A key that already has a head gets no second one.
     */
    public ChatHead<T> addChatHead(T key, boolean isSticky, boolean animated) {
        ChatHead<T> chatHead = findChatHeadByKey(key);
        if (chatHead == null) {
            chatHead = new ChatHead<>(context, this, key);
            chatHead.setImageDrawable(viewAdapter.getChatHeadDrawable(key));
            // Full screen, a new head sits at the shared position. In a wrapped window the window
            // itself is placed there, so the head sits at the window's origin.
            chatHead.setX(fullScreen ? headX : 0);
            chatHead.setY(fullScreen ? headY : 0);
            container.getFrameLayout().addView(chatHead, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            chatHeads.add(chatHead);
            // Called without a null check, so setListener must come first.
            listener.onChatHeadAdded(key);
        }
        return chatHead;
    }

    public ChatHead<T> findChatHeadByKey(T key) {
        for (ChatHead<T> chatHead : chatHeads) {
            if (chatHead.getKey().equals(key)) {
                return chatHead;
            }
        }
        return null;
    }

    public void bringToFront(ChatHead<T> chatHead) {
        chatHead.bringToFront();
    }

    public void removeChatHead(T key, boolean userTriggered) {
        ChatHead<T> chatHead = findChatHeadByKey(key);
        if (chatHead != null) {
            container.getFrameLayout().removeView(chatHead);
            chatHeads.remove(chatHead);
            listener.onChatHeadRemoved(key, userTriggered);
            // The active arrangement reacts last; the cropper and the panel switch back to
            // minimized. An arrangement must be active by now.
            activeArrangement.onChatHeadRemoved(chatHead);
        }
    }

    public void removeAllChatHeads(boolean userTriggered) {
        // Iterates a copy, because each removeChatHead takes the head out of chatHeads.
        for (ChatHead<T> chatHead : new ArrayList<>(chatHeads)) {
            removeChatHead(chatHead.getKey(), userTriggered);
        }
    }

    public void reloadDrawable(T key) {
        findChatHeadByKey(key).setImageDrawable(viewAdapter.getChatHeadDrawable(key));
    }

    public List<ChatHead<T>> getChatHeads() {
        return chatHeads;
    }

    public ViewGroup getRootView() {
        return container.getFrameLayout();
    }

    public ImageView getCloseButton() {
        return closeButton;
    }

    public void setArrangement(Class<? extends ChatHeadArrangement> type, Bundle extras) {
        ChatHeadArrangement oldArrangement = activeArrangement;
        if (oldArrangement != null) {
            // Old before new, so the old arrangement detaches its views before the new one
            // attaches its own and resizes the window; oldArrangement is null on the first call.
            oldArrangement.onDeactivate();
        }
        activeArrangement = arrangements.get(type);
        activeArrangement.onActivate();
        listener.onChatHeadArrangementChanged(oldArrangement, activeArrangement);
    }

    public Class<? extends ChatHeadArrangement> getArrangementType() {
        return activeArrangement == null ? null : activeArrangement.getClass();
    }

    public ChatHeadArrangement getActiveArrangement() {
        return activeArrangement;
    }

    public ChatHeadArrangement getArrangement(Class<? extends ChatHeadArrangement> type) {
        return arrangements.get(type);
    }

    public void hideShutterAndCloseButton() {
        for (ChatHead<T> chatHead : chatHeads) {
            chatHead.setVisibility(View.GONE);
        }
        closeButton.setVisibility(View.GONE);
    }

    public void showShutter() {
        for (ChatHead<T> chatHead : chatHeads) {
            chatHead.setVisibility(View.VISIBLE);
        }
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        layoutWindow(fullScreen);
    }

    /**
     * Puts the shared position on one side only. With headX 100 and headY 640, full screen puts
     * the window at 0,0 filling the screen and each head at 100,640; wrapped puts the window at
     * 100,640 and each head at 0,0. The window position is cast to int.
     */
    private void layoutWindow(boolean fullScreen) {
        for (ChatHead<T> chatHead : chatHeads) {
            chatHead.setX(fullScreen ? headX : 0);
            chatHead.setY(fullScreen ? headY : 0);
        }
        container.setFullScreen(fullScreen, fullScreen ? 0 : (int) headX, fullScreen ? 0 : (int) headY);
    }

    public void onChatHeadTapped(ChatHead<T> chatHead) {
        // The item listener consumes a tap by returning true; with no listener, every tap reaches
        // the arrangement.
        if (itemSelectedListener == null || !itemSelectedListener.onChatHeadSelected(chatHead.getKey(), chatHead)) {
            activeArrangement.onChatHeadTapped(chatHead);
        }
    }

    /**
     * While a head is dragged the window is full screen and the close button shows above all.
     */
    public void onDragStart(ChatHead<T> chatHead) {
        closeVisibilityBeforeDrag = closeButton.getVisibility();
        closeButton.setVisibility(View.VISIBLE);
        // Close button first, then the head, so the dragged head ends up drawn above the button.
        closeButton.bringToFront();
        chatHead.bringToFront();
        // The drag needs the whole screen, so the window goes full screen while the fullScreen
        // field stays as it was.
        layoutWindow(true);
        dragStartX = headX;
        dragStartY = headY;
    }

    public void onDrag(ChatHead<T> chatHead, float dx, float dy) {
        // dx and dy are the finger's raw offset from the down point. From a start of 100,640, a
        // move of +50,-20 puts the head at 150,620.
        headX = dragStartX + dx;
        headY = dragStartY + dy;
        chatHead.setX(headX);
        chatHead.setY(headY);
        // The close button's bounds are frame coordinates, which match screen ones because the
        // window sits full screen at 0,0 during a drag.
        float centerX = headX + chatHead.getWidth() / 2f;
        float centerY = headY + chatHead.getHeight() / 2f;
        boolean over = centerX >= closeButton.getLeft() && centerX <= closeButton.getRight()
                && centerY >= closeButton.getTop() && centerY <= closeButton.getBottom();
        if (over != overCloseButton && itemSelectedListener != null) {
            if (over) {
                itemSelectedListener.onChatHeadRollOver(chatHead.getKey(), chatHead);
            } else {
                itemSelectedListener.onChatHeadRollOut(chatHead.getKey(), chatHead);
            }
        }
        overCloseButton = over;
    }

    /**
     * A head dropped on the close button is removed, and the next one starts where the drag did;
     * the window then takes the arrangement's layout again.
     */
    public void onDrop(ChatHead<T> chatHead) {
        // Restored before any removal, so an arrangement that hides the button on removal, such as
        // the cropper, has the last word.
        closeButton.setVisibility(closeVisibilityBeforeDrag);
        if (overCloseButton) {
            overCloseButton = false;
            // Back to where the drag began, so the window is not left over the close button.
            headX = dragStartX;
            headY = dragStartY;
            removeChatHead(chatHead.getKey(), true);
        }
        // Returns to the arrangement's layout; if the removal switched arrangements, this repeats
        // the layout that switch just set.
        layoutWindow(fullScreen);
    }
}
