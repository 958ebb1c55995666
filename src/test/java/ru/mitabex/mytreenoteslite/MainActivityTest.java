/*
 * Builds MainActivity over a database written beforehand through NoteStorage and checks what the
 * list shows and does, in both folder mode and tree mode. The main looper runs on paused simulated
 * time, so every action is followed by idle(), which advances the clock by a set number of
 * milliseconds to let posted and delayed work run. rows() then reads each row's title from the
 * RecyclerView. Settings are written to the default shared preferences before start(). Folder mode
 * rows are clicked directly, while tree mode rows get real touch sequences whose hold time
 * separates a tap from a long press. The static app state is reset before and after each test.
 */
package ru.mitabex.mytreenoteslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.NoteStorage;
import ru.mitabex.mytreecommon.dialog.ContactDialogFragment;
import ru.mitabex.mytreecommon.selection.NoteSelection;

/**
 * The main screen: the database it loads, the two list modes, selection, links and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by start() and used by the row helpers; unset until a test calls start().
     */
    private MainActivity main;
    private RecyclerView list;

    /**
     * The same method runs before and after each test, so no tree, password or selection carries
     * over.
     */
    @Before
    @After
    public void reset() {
        AppState.reset();
    }

    /**
     * value must be a Boolean or a String; any other type fails the String cast. The storage is
     * cleared after the commit so that the new value is the one used at the next start.
     */
    private static void setting(String key, Object value) {
        if (value instanceof Boolean)
            PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).edit().putBoolean(key, (Boolean) value).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).edit().putString(key, (String) value).commit();
        MainApplication.getStorage().clear();
    }

    /**
     * updateUrlFlags is called after the value is set, so the note's link flags match its text;
     * the link icon test relies on that.
     */
    private static MyNote note(MyNote parent, String title, String value) {
        MyNote n = new MyNote(parent);
        n.setId(MyNote.createId());
        n.setTitle(title);
        n.setValue(value);
        n.updateUrlFlags();
        return n;
    }

    // A database of A (holding B and C) and D, saved under the given password.
    private static MyNote saveTree(String password) {
        MyNote root = new MyNote(null);
        MyNote a = note(root, "A", "");
        note(a, "B", "");
        note(a, "C", "");
        note(root, "D", "");
        MainApplication.setSecret(password);
        assertTrue(NoteStorage.getInstance().saveDatabase(root, 1));
        MainApplication.setSecret(null);
        return root;
    }

    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.mainList);
        idle(100);
    }

    /**
     * Advances the main looper's clock by ms and runs whatever is due; idle(0) runs only the work
     * already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Only works for rows that are laid out; findViewHolderForAdapterPosition returns null for
     * others, which then throws.
     */
    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    // The title of each row, in order.
    private List<String> rows() {
        idle(100);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = row(i);
            TextView title = item.findViewById(R.id.lvMain_Middle_TextView_Title);
            if (title == null) title = item.findViewById(R.id.lvMainTree_Middle_TextView_TitleOrValue);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    /**
     * Down and up share one down time and target the row's centre in list coordinates. The hold
     * decides tap or long press: 10 ms for treeTap, 1000 ms for treeLongPress. The idle second
     * after the release lets delayed handling finish.
     */
    private void touch(int position, long holdMs) {
        View item = row(position);
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMs);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }

    // Folder mode rows take their own taps.
    private void tap(int position) {
        row(position).findViewById(R.id.lvMain_All_LL).performClick();
        idle(100);
    }

    // Tree mode gets its taps through the list's gesture listener.
    private void treeTap(int position) {
        touch(position, 10);
    }

    private void treeLongPress(int position) {
        touch(position, 1000);
    }

    /**
     * Runs the work that Back posts before the caller checks the result.
     */
    private void back() {
        main.onBackPressed();
        idle(0);
    }

    @Test
    public void firstStartCreatesAndShowsTheDefaultDatabase() {
        File db = new File(MainApplication.getAppContext().getFilesDir(), "MyTreeNotes.mtnt");
        // No database file exists at first; start() writes the default one and shows its three top
        // rows.
        assertFalse(db.exists());
        start();
        assertTrue(db.exists());
        assertEquals(Arrays.asList("Welcome", "Folder", "Shopping list"), rows());
        // After the first load, the folder shown is the root.
        assertEquals(MainApplication.getCurrentNote(), NoteSelection.nextNote);
    }

    @Test
    public void treeModeTapOpensAndClosesAFolderWithBranchLines() {
        saveTree(null);
        setting("pref_key_folder_mode", "1");
        start();
        assertEquals(Arrays.asList("A", "D"), rows());
        treeTap(0);
        assertEquals(Arrays.asList("A", "B", "C", "D"), rows());
        // A[2,11] B[1,2,12] C[1,3,12] D[3,12]: column 0 is not drawn
        assertEquals("line_0 open line_1", strip(0));
        assertEquals("half_left_1 half_rigth_1 note", strip(1));
        assertEquals("half_rigth_0 half_vert half_rigth_1 note", strip(2));
        assertEquals("note", strip(3));
        treeTap(0);
        assertEquals(Arrays.asList("A", "D"), rows());
        // Back in tree mode does not move: it exits
        setting("pref_key_confirm_exit", false);
        back();
        assertTrue(main.isFinishing());
    }

    // The top strip's first piece, the centre strip, and the bottom strip's last piece.
    private String strip(int position) {
        View item = row(position);
        String[] names = {"line_0", "line_1", "half_left_1", "half_rigth_0", "half_rigth_1", "half_vert", "note", "open"};
        int[] ids = {R.drawable.ic_branch_tree_line_0, R.drawable.ic_branch_tree_line_1, R.drawable.ic_branch_tree_half_left_1,
                R.drawable.ic_branch_tree_half_rigth_0, R.drawable.ic_branch_tree_half_rigth_1, R.drawable.ic_branch_tree_half_vert,
                R.drawable.ic_branch_note, R.drawable.ic_branch_open};
        StringBuilder sb = new StringBuilder();
        ViewGroup center = item.findViewById(R.id.lvMainTree_Left_TreeIcons_Hor_Center);
        List<View> pieces = new ArrayList<>();
        if (position == 0) pieces.add(((ViewGroup) item.findViewById(R.id.lvMainTree_Left_TreeIcons_Hor_Top)).getChildAt(0));
        for (int i = 0; i < center.getChildCount(); i++) pieces.add(center.getChildAt(i));
        if (position == 0) pieces.add(((ViewGroup) item.findViewById(R.id.lvMainTree_Left_TreeIcons_Hor_Bottom)).getChildAt(0));
        for (View piece : pieces) {
            Drawable.ConstantState state = ((ImageView) piece).getDrawable().getConstantState();
            for (int i = 0; i < ids.length; i++)
                if (main.getDrawable(ids[i]).getConstantState() == state) sb.append(sb.length() > 0 ? " " : "").append(names[i]);
        }
        return sb.toString();
    }

    @Test
    public void folderModeEntersAFolderUnderItsHeadingAndBackLeavesIt() {
        saveTree(null);
        start();
        assertEquals(Arrays.asList("A", "D"), rows());
        tap(0);
        assertEquals(Arrays.asList("A", "B", "C"), rows());
        // the heading shows the open folder and is not indented; the notes under it are
        assertEquals(main.getDrawable(R.drawable.ic_folder_open).getConstantState(),
                ((ImageView) row(0).findViewById(R.id.lvMain_Left_ImageView_Icon)).getDrawable().getConstantState());
        // The heading row has no left margin, while the rows inside the folder are indented by 12.
        assertEquals(0, ((LinearLayout.LayoutParams) row(0).findViewById(R.id.lvMain_All_LL).getLayoutParams()).leftMargin);
        assertEquals(12, ((LinearLayout.LayoutParams) row(1).findViewById(R.id.lvMain_All_LL).getLayoutParams()).leftMargin);
        back();
        assertEquals(Arrays.asList("A", "D"), rows());
        assertFalse(main.isFinishing());
        // tapping the heading goes up as well
        tap(0);
        tap(0);
        assertEquals(Arrays.asList("A", "D"), rows());
    }

    @Test
    public void backAtTheRootAsksBeforeExiting() {
        saveTree(null);
        start();
        back();
        assertFalse(main.isFinishing());
        // With the default settings, Back at the root opens the "dialogexit" confirmation instead
        // of finishing.
        DialogFragment confirm = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialogexit");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void draggingARowSavesTheNewOrder() {
        saveTree(null);
        start();
        View first = row(0);
        // Down at row 0's centre, then a long click starts the drag. Four moves of half a row each
        // move the pointer down two rows, and the release is two rows down.
        float x = first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        first.findViewById(R.id.lvMain_All_LL).performLongClick();
        for (int step = 1; step <= 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + first.getHeight() * 0.5f * step, 0));
            idle(20);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x, y + first.getHeight() * 2f, 0));
        // Two seconds let the drop finish before the list and the saved file are read.
        idle(2000);
        assertEquals(Arrays.asList("D", "A"), rows());
        MyNote saved = new MyNote(null);
        // Loading into a fresh tree from disk checks the saved order, not just the one on screen.
        assertEquals(NoteStorage.LoadResult.OK, NoteStorage.getInstance().loadDatabase(saved));
        assertEquals("D", saved.getChildren().get(0).getTile());
        assertEquals("A", saved.getChildren().get(1).getTile());
        assertTrue(NoteSelection.selectedIds.isEmpty());
    }

    @Test
    public void selectingTwoNotesMarksBothAndBackEndsTheSelection() {
        saveTree(null);
        setting("pref_key_folder_mode", "1");
        start();
        // The long press on row 1 selects D and starts selection. The tap on row 0 then adds A, so
        // the ids are D first and then A followed by its children B and C.
        treeLongPress(1);
        treeTap(0);
        MyNote root = MainApplication.getCurrentNote();
        MyNote a = root.getChildren().get(0);
        // A brings its subtree
        assertEquals(Arrays.asList(root.getChildren().get(1).getId(), a.getId(),
                a.getChildren().get(0).getId(), a.getChildren().get(1).getId()), NoteSelection.selectedIds);
        int marked = MainApplication.getStorage().getCopyColor();
        // Both selected rows take the storage's copy color as their background.
        assertEquals(marked, ((ColorDrawable) row(0).getBackground()).getColor());
        assertEquals(marked, ((ColorDrawable) row(1).getBackground()).getColor());
        back();
        assertTrue(NoteSelection.selectedIds.isEmpty());
        assertFalse(main.isFinishing());
    }

    @Test
    public void selectionRules() {
        MyNote root = saveTree(null);
        MyNote a = root.getChildren().get(0), b = a.getChildren().get(0), c = a.getChildren().get(1);
        NoteSelection.addSelected(a);
        assertEquals(Arrays.asList(a.getId(), b.getId(), c.getId()), NoteSelection.selectedIds);
        // dropping a child drops the selected folder above it, but keeps the sibling
        NoteSelection.removeSelected(b);
        assertEquals(Arrays.asList(c.getId()), NoteSelection.selectedIds);
    }

    @Test
    public void linkIconOffersEveryLinkAndANoteLinkMovesThere() {
        MyNote root = new MyNote(null);
        // The Contacts value holds three links, a site, a phone number and a mail address, while
        // Jump holds a note link and Anna a single mail address.
        MyNote contacts = note(root, "Contacts", "example.com\nCall +1 555 123 4567\nMail bob@example.org");
        note(root, "Jump", "mtn:" + contacts.getId());
        note(root, "Anna", "anna@example.org");
        assertTrue(NoteStorage.getInstance().saveDatabase(root, 1));
        start();
        assertEquals(Arrays.asList("Contacts", "Jump", "Anna"), rows());

        ((ViewGroup) row(0).findViewById(R.id.lvMain_Right_LL)).getChildAt(0).performClick();
        idle(0);
        ContactDialogFragment links = (ContactDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialoglinks");
        AlertDialog dialog = (AlertDialog) links.getDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        String offered = dialog.getListView().getAdapter().getItem(0) + " " + dialog.getListView().getAdapter().getItem(1);
        // The phone and mail entries may come in either order among the first two rows, so both
        // are searched in their joined text.
        assertTrue(offered, offered.contains("+1 555 123 4567") && offered.contains("Mail \nbob@example.org"));
        assertEquals("example.com", dialog.getListView().getAdapter().getItem(2));
        // the mail entry goes to a mail app, of which there is none here
        dialog.getListView().performItemClick(null, 1, 1);
        idle(0);
        assertEquals(main.getString(R.string.text_no_email_clients), ShadowToast.getTextOfLatestToast());

        ((ViewGroup) row(1).findViewById(R.id.lvMain_Right_LL)).getChildAt(0).performClick();
        assertEquals("Contacts", NoteSelection.currentNote.getTile());
        // a note's only link, a mail address, is written to
        idle(100);
        ((ViewGroup) row(2).findViewById(R.id.lvMain_Right_LL)).getChildAt(0).performClick();
        assertEquals("mailto:anna@example.org", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void searchListsTheNotesHoldingTheText() {
        MyNote root = saveTree(null);
        root.getChildren().get(1).setValue("buy milk");
        assertTrue(NoteStorage.getInstance().saveDatabase(root, 1));
        start();
        // Matching ignores case: "MILK" finds D, whose value is "buy milk".
        search("MILK");
        assertEquals(Arrays.asList("D"), rows());
        search("nowhere");
        assertEquals(Arrays.asList(), rows());
        // An empty search brings back the full list.
        search("");
        assertEquals(Arrays.asList("A", "D"), rows());
    }

    /**
     * The search dialog's field is the first child of the AlertDialog's custom frame.
     */
    private void search(String text) {
        main.findViewById(R.id.menu_search).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void expandOpensTheWholeBranchAndCollapseClosesIt() {
        MyNote root = saveTree(null);
        note(root.getChildren().get(0).getChildren().get(0), "B1", "");
        assertTrue(NoteStorage.getInstance().saveDatabase(root, 1));
        setting("pref_key_folder_mode", "1");
        start();
        treeTap(0);
        assertEquals(Arrays.asList("A", "B", "C", "D"), rows());
        main.findViewById(R.id.menu_expand).performClick();
        assertEquals(Arrays.asList("A", "B", "B1", "C", "D"), rows());
        // Tapping B1 makes it the current note. Collapse then closes the whole branch and moves
        // the current note up to A.
        treeTap(2);
        main.findViewById(R.id.menu_collapse).performClick();
        assertEquals(Arrays.asList("A", "D"), rows());
        assertEquals("A", NoteSelection.currentNote.getTile());
    }

    @Test
    public void anEncryptedDatabaseOpensOnlyWithItsPassword() {
        saveTree("secret");
        start();
        // Before the password is given, the list has no adapter or no items.
        assertEquals(0, list.getAdapter() == null ? 0 : list.getAdapter().getItemCount());
        enterPassword("wrong");
        assertEquals(main.getString(R.string.toast_text_wrong_password), ShadowToast.getTextOfLatestToast());
        // A wrong password leaves no tree loaded.
        assertNull(MainApplication.getCurrentNote());
        enterPassword("secret");
        assertEquals(Arrays.asList("A", "D"), rows());
        // The right password loads the tree and keeps the secret for later saves.
        assertEquals("secret", MainApplication.getSecret().toString());
    }

    private void enterPassword(String password) {
        DialogFragment ask = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialogenterpassword");
        assertNotNull(ask);
        AlertDialog dialog = (AlertDialog) ask.getDialog();
        ((EditText) dialog.findViewById(R.id.editPassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }
}
