/*
 * Drives the review panel that a long press on the shutter head opens, under Robolectric. Every
 * test stores notes with note() and opens the panel with openPanel, then clicks row buttons, menu
 * items and popups. Each test checks both what the views show and what the database holds
 * afterwards. The tests refer to notes by the ids that follow their note() order and pass those
 * ids to insertComment, insertCategory_snapnote and getComments. Popups are reached through the
 * last popup window Robolectric recorded, so popup() always means whichever one opened most
 * recently.
 */
package de.fenvorix.shotnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import chatheads.arrangement.MaximizedArrangement;

import de.fenvorix.shotnote.review.Comment;
import de.fenvorix.shotnote.review.SnapNoteAdapter;
import de.fenvorix.shotnote.review.Snapnote;

import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReviewTest extends ShotnoteTestBase {

    /** Stores a note with a picture file; ids count up from 1. */
    private String note(String title, boolean archived) throws Exception {
        // The file is created inside the app's files directory with a unique name, so two notes in
        // one test never share a picture file.
        File image = File.createTempFile("snapnote_", ".jpg", app.getFilesDir());
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 40x30 JPEG is written so the file is a real, decodable picture, which the viewer's
            // drawable check relies on.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The last argument stores archived as the text "true" or "false". The fixed date string
        // is what the rows and the viewer display.
        db.insertSnapnote(title, image.getPath(), 1, "05/03/2026 14:07:09", "false", String.valueOf(archived));
        // The path is returned so a test can check that removing the note also deletes its
        // picture.
        return image.getPath();
    }

    /**
     * launch(true) marks onboarding as done, so no tutorial starts, and the long press switches
     * the shutter to its panel. The list is read from a static field, so it is the panel's current
     * list.
     */
    private RecyclerView openPanel() {
        launch(true);
        longPress(head());
        return MaximizedArrangement.recyclerView;
    }

    /**
     * Idles first so any pending rebinding is finished. It reads only the attached children, which
     * are the rows laid out, not the adapter's whole data.
     */
    private static List<String> titles(RecyclerView list) {
        idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.sn_title));
        }
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric records the last popup shown, so after a click that opens another popup this
     * returns the new one.
     */
    private View popup() {
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /**
     * Labels are trimmed, so spaces around a chip's text do not affect the comparisons.
     */
    private static List<String> chips(LinearLayout chips) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            names.add(((TextView) chips.getChildAt(i)).getText().toString().trim());
        }
        return names;
    }

    /**
     * The category scroller holds one layout, and that layout's children are the row's chips.
     */
    private static List<String> rowChips(RecyclerView list, int row) {
        idle();
        return chips((LinearLayout) ((ViewGroup) list.getChildAt(row).findViewById(R.id.scroll_category)).getChildAt(0));
    }

    @Test
    public void rowsShowTheNotesAndSaveTitleAndFavourite() throws Exception {
        // A null title exercises the untitled fallback checked below.
        note(null, false);
        db.insertComment(1, 1, "first", new Date());
        db.insertComment(1, 1, "second", new Date());
        // insertCategory returns the new category id, which is linked straight to note 1.
        db.insertCategory_snapnote(1, db.insertCategory("work", "blue"));
        RecyclerView list = openPanel();

        View row = list.getChildAt(0);
        assertEquals(app.getString(R.string.untitled), text(row, R.id.sn_title));
        // The stored day/month/year hour:minute:second text is shown shortened to day/month
        // hour:minute.
        assertEquals("05/03 14:07", text(row, R.id.sn_date));
        // This is the row's comment count, which is two after the two inserts above.
        assertEquals("2", text(row, R.id.sn_nbComments));
        assertEquals(List.of("work"), rowChips(list, 0));

        EditText title = row.findViewById(R.id.sn_title);
        // The surrounding spaces check that the title is stored trimmed.
        title.setText(" Trip ");
        // The Done editor action is the event driven here before the stored title is read back.
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        row.findViewById(R.id.sn_favourite).performClick();

        // This is the only stored note; it is read back to see that both the title and the
        // favourite flag reached the database.
        Snapnote stored = db.getAllNewSnapnotes().get(0);
        assertEquals("Trip", stored.getTitle());
        assertTrue(stored.isFavourite());
    }

    @Test
    public void pictureViewerShowsTheNoteAndEditsItsComments() throws Exception {
        note("Receipt", false);
        RecyclerView list = openPanel();

        // Tapping the row's picture opens the viewer popup, which shows the full stored date
        // rather than the shortened one.
        list.getChildAt(0).findViewById(R.id.sn_image).performClick();
        View viewer = popup();
        assertEquals("Receipt", text(viewer, R.id.title_photo_view));
        assertEquals("05/03/2026 14:07:09", text(viewer, R.id.date_photo_view));
        assertNotNull(((ImageView) viewer.findViewById(R.id.photo_photo_view)).getDrawable());

        EditText input = viewer.findViewById(R.id.enter_comment_photo_view);
        View send = viewer.findViewById(R.id.send_comment_photo_view);
        // A blank comment is expected to store nothing.
        input.setText("   ");
        send.performClick();
        assertTrue(db.getComments(1).isEmpty());
        // The time is taken before sending, so assertStoredSince can bound the stored time from
        // below.
        long sent = System.currentTimeMillis();
        input.setText("call back");
        send.performClick();
        assertEquals("call back", db.getComments(1).get(0).getContent());
        assertStoredSince(db.getComments(1).get(0).getDateTime(), sent);

        LinearLayout comments = viewer.findViewById(R.id.ll_comment_photo_view);
        // Long-pressing the view at index 1 loads that comment's text into the input. The edit
        // button then rewrites the comment in place, so the count stays at one.
        comments.getChildAt(1).performLongClick();
        assertEquals("call back", input.getText().toString());
        input.setText("call back on monday");
        viewer.findViewById(R.id.edit_comment_photo_view).performClick();
        List<Comment> stored = db.getComments(1);
        assertEquals(1, stored.size());
        assertEquals("call back on monday", stored.get(0).getContent());

        comments.getChildAt(1).performLongClick();
        // A second long press selects the comment again for the delete button. Afterwards the list
        // layout has no children at all.
        viewer.findViewById(R.id.delete_comment_photo_view).performClick();
        assertTrue(db.getComments(1).isEmpty());
        assertEquals(0, comments.getChildCount());

        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "pasted"));
        // A long press on the input opens the copy/paste menu. Paste fills the input from the
        // clipboard set above and then hides the menu.
        input.performLongClick();
        View menu = viewer.findViewById(R.id.copy_past_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        viewer.findViewById(R.id.paste_button).performClick();
        assertEquals("pasted", input.getText().toString());
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void rowMenuArchivesRestoresAndRemoves() throws Exception {
        // Only B gets a comment and a category, so removing B must clear both.
        note("A", false);
        String image = note("B", false);
        db.insertComment(1, 2, "note", new Date());
        db.insertCategory_snapnote(2, db.insertCategory("work", "red"));
        RecyclerView list = openPanel();
        // The panel root holds the header icons that switch between listings.
        View panel = manager().getRootView();

        list.getChildAt(0).findViewById(R.id.sn_menu).performClick();
        assertEquals(app.getString(R.string.archive), text(popup(), R.id.sn_menu_archive));
        // No other popup has opened since, so popup() still returns this row menu.
        popup().findViewById(R.id.sn_menu_archive).performClick();
        // Archiving A drops it from the default listing, leaving only B.
        assertEquals(List.of("B"), titles(list));

        // After this click only archived notes are listed, so A appears and its menu offers
        // restore instead of archive.
        panel.findViewById(R.id.new_snapshots_iv).performClick();
        assertEquals(List.of("A"), titles(list));
        list.getChildAt(0).findViewById(R.id.sn_menu).performClick();
        assertEquals(app.getString(R.string.restore), text(popup(), R.id.sn_menu_archive));
        popup().findViewById(R.id.sn_menu_archive).performClick();
        // Restoring A unarchives it, so the archive-only listing becomes empty.
        assertEquals(List.of(), titles(list));
        // This icon brings back the listing of unarchived notes, which are both A and B.
        panel.findViewById(R.id.archived_snapshots_iv).performClick();
        assertEquals(List.of("A", "B"), titles(list));

        list.getChildAt(1).findViewById(R.id.sn_menu).performClick();
        // The button is kept so the same view can take the click and then the long click.
        View remove = popup().findViewById(R.id.sn_menu_remove);
        remove.performClick();
        // A plain click only shows the remove message and keeps the row; removal needs the long
        // click.
        assertEquals(app.getString(R.string.remove_message), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("A", "B"), titles(list));
        remove.performLongClick();
        assertEquals(List.of("A"), titles(list));
        // Only A is left stored, and B's picture file, comments and category links are all gone
        // along with it.
        assertEquals(1, db.getAllNewSnapnotes().size());
        assertFalse(new File(image).exists());
        assertTrue(db.getComments(2).isEmpty());
        assertTrue(db.getCategories(2, null).isEmpty());
    }

    @Test
    public void classifyLinksTypedAndSuggestedCategoriesAndUnlinksOnTap() throws Exception {
        note("A", false);
        // The category home exists before classifying but is not linked, so typing its name must
        // reuse it.
        db.insertCategory("home", "green");
        RecyclerView list = openPanel();
        list.getChildAt(0).findViewById(R.id.sn_menu).performClick();
        View menu = popup();
        View classify = menu.findViewById(R.id.sn_menu_classify);
        // After three clicks the category editor is shown and the archive item is disabled.
        classify.performClick();
        classify.performClick();
        classify.performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.sn_category_definer).getVisibility());
        assertFalse(menu.findViewById(R.id.sn_menu_archive).isEnabled());

        EditText name = menu.findViewById(R.id.sn_menu_category_et);
        LinearLayout chipList = menu.findViewById(R.id.sn_menu_category_list);
        name.setText("work");
        // Appending a space is what commits the typed name; the asserts right after see the
        // category stored and linked.
        name.append(" ");
        assertEquals("work", db.getCategories(1, null).get(0).getName());
        // A new category gets a colour that is one of colorBoxes' keys.
        assertTrue(SnapNoteAdapter.colorBoxes.containsKey(db.getCategories(1, null).get(0).getColor()));
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "snapnote_category"));
        assertEquals(List.of("work"), chips(chipList));
        assertEquals(List.of("work"), rowChips(list, 0));

        // Although typed with a capital, "Home" still matches the stored home. Only a second link
        // row appears, the chip uses home's green, and the row shows the lowercase name.
        name.setText("Home");
        name.append(" ");
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "snapnote_category"));
        Bitmap chip = ((BitmapDrawable) chipList.getChildAt(1).getBackground()).getBitmap();
        assertTrue(chip.sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.rounded_green)));
        assertEquals(List.of("work", "home"), rowChips(list, 0));
        // Tapping a chip toggles its link: the first tap unlinks home and the second links it
        // again.
        chipList.getChildAt(1).performClick();
        assertEquals(List.of("work"), rowChips(list, 0));
        chipList.getChildAt(1).performClick();
        assertEquals(List.of("work", "home"), rowChips(list, 0));

        // Unlinking work leaves home as the note's only category.
        chipList.getChildAt(0).performClick();
        assertEquals(List.of("home"), rowChips(list, 0));
        assertEquals("home", db.getCategories(1, null).get(0).getName());
        assertEquals(1, db.getCategories(1, null).size());
    }

    @Test
    public void filterPopupAndIconsChooseTheListedNotes() throws Exception {
        // A and B are unarchived and C is archived. The category work is on A and C, and home is
        // on B.
        note("A", false);
        note("B", false);
        note("C", true);
        long work = db.insertCategory("work", "blue");
        db.insertCategory_snapnote(1, work);
        db.insertCategory_snapnote(2, db.insertCategory("home", "red"));
        db.insertCategory_snapnote(3, work);
        RecyclerView list = openPanel();
        View panel = manager().getRootView();
        ImageView filter = panel.findViewById(R.id.filter_iv);

        // Typing "wo" lists the matching categories, and the first one, work, is picked. Filtering
        // then lists only A, because C is archived and archives are excluded by default.
        filter.performClick();
        ((EditText) popup().findViewById(R.id.sn_tag_search_et)).setText("wo");
        ((LinearLayout) popup().findViewById(R.id.search_tag_list)).getChildAt(0).performClick();
        popup().findViewById(R.id.filter_btn).performClick();
        assertEquals(List.of("A"), titles(list));
        Bitmap badge = ((BitmapDrawable) filter.getDrawable()).getBitmap();
        // With one category chosen, the filter icon shows ic_filter_1 instead of ic_filter.
        assertTrue(badge.sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_filter_1)));

        filter.performClick();
        TextView archives = popup().findViewById(R.id.include_archive_btn);
        // Toggling archives in relabels the button and selects it, so the same work filter now
        // also lists C.
        archives.performClick();
        assertEquals(app.getString(R.string.dont_include_archives), archives.getText().toString());
        assertTrue(archives.isSelected());
        popup().findViewById(R.id.filter_btn).performClick();
        assertEquals(List.of("A", "C"), titles(list));

        filter.performClick();
        LinearLayout tags = popup().findViewById(R.id.search_tag_list);
        // Tapping the first listed tag and then typing "wo" leaves only work in the suggestion
        // list.
        tags.getChildAt(0).performClick();
        ((EditText) popup().findViewById(R.id.sn_tag_search_et)).setText("wo");
        assertEquals(List.of("work"), chips(tags));
        // Clearing drops the category filter but keeps archives included, so all three notes are
        // listed and the icon returns to ic_filter.
        popup().findViewById(R.id.clear_filter_btn).performClick();
        assertEquals(List.of("A", "B", "C"), titles(list));
        badge = ((BitmapDrawable) filter.getDrawable()).getBitmap();
        assertTrue(badge.sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_filter)));

        // With archives still included, the archived icon now lists A and B, and the new icon
        // lists C alone.
        panel.findViewById(R.id.archived_snapshots_iv).performClick();
        assertEquals(List.of("A", "B"), titles(list));
        panel.findViewById(R.id.new_snapshots_iv).performClick();
        assertEquals(List.of("C"), titles(list));
        // every cursor that the listings, chips and popups above opened is closed
        assertEquals(0, ShadowCloseGuard.getErrors().stream().filter(error -> error.getMessage().contains("AbstractCursor")).count());
    }

    @Test
    public void shareSendsTheImageOrAsksForStorageAndLogoOpensTheStore() throws Exception {
        note("A", false);
        RecyclerView list = openPanel();
        // The storage write permission is granted so that share goes straight to the chooser.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        list.getChildAt(0).findViewById(R.id.sn_share).performClick();
        // The chooser wraps the send intent, whose stream extra carries the picture.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        longPress(head());
        manager().getRootView().findViewById(R.id.logo).performClick();
        // The logo opens the store page for this package.
        assertEquals("market://details?id=de.fenvorix.shotnote", shadowOf(activity).getNextStartedActivity().getDataString());

        longPress(head());
        // With the permission denied, share asks for it instead, using request code 104.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The panel was opened again, so its list is read afresh from the static field.
        MaximizedArrangement.recyclerView.getChildAt(0).findViewById(R.id.sn_share).performClick();
        assertEquals(104, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
