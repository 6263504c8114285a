package chatheads;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import chatheads.container.DefaultChatHeadManager;

import de.fenvorix.shotnote.ShutterLayout;

import java.io.Serializable;

/**
 * The floating head: a tap goes to the manager, a long press toggles the minimized and maximized
 * arrangements, and a drag moves the head over the screen.
 */
public class ChatHead<T extends Serializable> extends ImageView {
    private final DefaultChatHeadManager<T> manager;
    private final T key;
    private final GestureDetector gestureDetector;
    private ShutterLayout shutterLayout;
    /**
     * Set by the first scroll of a gesture and cleared only by that gesture's ACTION_UP.
     */
    private boolean dragging;
    private float downX;
    private float downY;

    public ChatHead(Context context, DefaultChatHeadManager<T> manager, T key) {
        super(context);
        this.manager = manager;
        this.key = key;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                ChatHead.this.manager.onChatHeadTapped(ChatHead.this);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                ChatHead.this.manager.getContextAct().shutterService.toggleArrangement();
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
                // Only the first scroll of a gesture starts the drag, so onDragStart runs once per
                // drag.
                if (!dragging) {
                    dragging = true;
                    // down is the gesture's ACTION_DOWN, so every later move is measured from
                    // where the finger first touched, in screen pixels.
                    downX = down.getRawX();
                    downY = down.getRawY();
                    ChatHead.this.manager.onDragStart(ChatHead.this);
                }
                return true;
            }
        });
        // Every tap counts alone: two quick ones are two shutter taps, not a double tap.
        gestureDetector.setOnDoubleTapListener(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so taps and long presses are still recognized while
        // the drag code below reads the same events.
        gestureDetector.onTouchEvent(event);
        // The detector scrolls by the head's own coordinates, which move with the head, so once
        // dragging every move places the head by the finger's offset on the screen.
        if (dragging && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            manager.onDrag(this, event.getRawX() - downX, event.getRawY() - downY);
        }
        // An up with no scroll before it is not a drag; the detector turns it into a tap instead.
        if (dragging && event.getActionMasked() == MotionEvent.ACTION_UP) {
            dragging = false;
            manager.onDrop(this);
        }
        // The event is always consumed, so this view keeps getting the moves and the up of a
        // gesture it began.
        return true;
    }

    public T getKey() {
        return key;
    }

    public ShutterLayout getShutterLayout() {
        return shutterLayout;
    }

    public void setShutterLayout(ShutterLayout shutterLayout) {
        this.shutterLayout = shutterLayout;
    }
}
