/*
 * Opens the review panel over the whole screen. Activation makes the window full screen, attaches
 * the max view through the adapter and fills its list from the database under the service's static
 * filter fields. Deactivation dismisses the service's popups and detaches the panel. A tap on the
 * head, or the head's removal, returns to the minimized arrangement.
 */
package chatheads.arrangement;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import chatheads.ChatHead;
import chatheads.container.DefaultChatHeadManager;

import de.fenvorix.shotnote.R;
import de.fenvorix.shotnote.ShutterActivity;
import de.fenvorix.shotnote.ShutterService;
import de.fenvorix.shotnote.review.DBHelper;
import de.fenvorix.shotnote.review.SnapNoteAdapter;
import de.fenvorix.shotnote.review.Snapnote;

import java.util.ArrayList;

/**
 * The review panel over the whole screen, listing the snapnotes under the current filter.
 */
public class MaximizedArrangement extends ChatHeadArrangement {
    /**
     * Static, so it points at the list of whichever panel was activated last; each onActivate
     * overwrites it.
     */
    public static RecyclerView recyclerView;
    private SnapNoteAdapter mAdapter;

    public MaximizedArrangement(DefaultChatHeadManager manager) {
        super(manager);
    }

    /**
     * The snapnotes under the service's filter, the same one that filterSnapshots applies.
     */
    public static ArrayList<Snapnote> getSnapnotes(Context context) {
        return DBHelper.getInstance(context).getSnapnoteIn(ShutterService.filterCategories, ShutterService.includeArchives, ShutterService.includeNew);
    }

    @Override
    public void onActivate() {
        // Always the manager's first head, so at least one head must exist before activation.
        ChatHead chatHead = getChatHead();
        manager.setFullScreen(true);
        View maxView = manager.getViewAdapter().attachMaxView(chatHead.getKey(), chatHead, manager.getRootView());
        recyclerView = maxView.findViewById(R.id.snapnote_list);
        // A reused panel keeps its adapter, which attachMaxView has just refiltered.
        if (recyclerView.getAdapter() == null) {
            ShutterActivity activity = manager.getContextAct();
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            mAdapter = new SnapNoteAdapter(getSnapnotes(activity), activity);
            recyclerView.setAdapter(mAdapter);
        }
        // Raised last so the head draws over the panel that was just attached.
        manager.bringToFront(chatHead);
    }

    @Override
    public void onDeactivate() {
        manager.getContextAct().shutterService.dismissAllPopups();
        manager.getViewAdapter().detachMaxView(null, null, manager.getRootView());
    }

    @Override
    public void onChatHeadTapped(ChatHead chatHead) {
        manager.setArrangement(MinimizedArrangement.class, null);
    }

    @Override
    public void onChatHeadRemoved(ChatHead chatHead) {
        // The panel is dropped first; setArrangement then runs onDeactivate, which also detaches
        // with a null key and head.
        manager.getViewAdapter().removeMaxView(null, null, manager.getRootView());
        manager.setArrangement(MinimizedArrangement.class, null);
    }

    /**
     * Set only when a panel first got its adapter; a reused panel keeps the adapter from that
     * first time.
     */
    public SnapNoteAdapter getmAdapter() {
        return mAdapter;
    }
}
