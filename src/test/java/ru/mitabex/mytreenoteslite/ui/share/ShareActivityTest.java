/*
 * Robolectric tests of ShareActivity, which turns the current note, or the highlighted notes, into
 * plain text by the saved options and sends it through the system chooser. Each test starts from
 * the same small tree built in setUp, with A as the current note. The activity is reached either
 * from the main screen's Share action or directly through the start helper. The options helper
 * writes checkbox states into the share preferences before the activity is created, so a newly
 * started activity reads them. NoteSelection and the application's current note are static, so
 * setUp rewrites them and tearDown resets AppState after every test.
 */
package ru.mitabex.mytreenoteslite.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import ru.mitabex.mytreenoteslite.AppState;
import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.selection.NoteSelection;
import ru.mitabex.mytreenoteslite.MainActivity;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.R;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * Kept as fields because the tests select these notes, give them keywords or compare against
     * them; the other notes are reached only through their parents.
     */
    private MyNote a, a1, b;

    /**
     * Builds a child of parent with a fresh id, so every note in the tree can be told apart by id
     * in the selection.
     */
    private static MyNote note(MyNote parent, String title, String value) {
        MyNote n = new MyNote(parent);
        n.setId(MyNote.createId());
        n.setTitle(title);
        n.setValue(value);
        return n;
    }

    @Before
    public void setUp() {
        // root > A (A1 > A1a, A2), B
        MyNote root = new MyNote(null);
        a = note(root, "A", "a");
        a1 = note(a, "A1", "a1");
        note(a1, "A1a", "");
        note(a, "A2", "a2");
        b = note(root, "B", "b");
        // The root becomes the application's tree, with A shown and A1 next, so a bare
        // ShareActivity shares A alone, as the first assertion of buildsTheTextByTheOptions shows.
        MainApplication.setCurrentNote(root);
        NoteSelection.currentNote = a;
        NoteSelection.nextNote = a1;
        // selectedIds is static and outlives a test, so without clearing it an earlier selection
        // would change what gets shared.
        NoteSelection.selectedIds.clear();
    }

    @After
    public void tearDown() {
        AppState.reset();
    }

    /**
     * The arguments follow the order of the keys written below; the file name and keys have to
     * match what ShareActivity reads, or the expected texts would not change with them.
     */
    private static void options(boolean title, boolean value, boolean levels, boolean offset,
                                boolean numbering, boolean noFirstNumber, boolean path) {
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("share_settings", Context.MODE_PRIVATE);
        // commit rather than apply writes before returning, so an activity created right after
        // this call already reads these values.
        sp.edit().putBoolean("key_cb_title", title).putBoolean("key_cb_value", value)
                .putBoolean("key_cb_levels", levels).putBoolean("key_cb_offset", offset)
                .putBoolean("key_cb_numeration", numbering)
                .putBoolean("key_cb_disable_first_numeration", noFirstNumber)
                .putBoolean("key_cb_path", path).commit();
    }

    /**
     * Returns the text the activity would share, as shown in its editable preview field.
     */
    private static String preview(ShareActivity activity) {
        return ((EditText) activity.findViewById(R.id.dialogShare_etPreview)).getText().toString();
    }

    private static ShareActivity start() {
        // setup() drives the activity through create, start and resume, so the preview is already
        // built when a test reads it.
        return Robolectric.buildActivity(ShareActivity.class).setup().get();
    }

    @Test
    public void sharesBothSelectedNotesWithTheChosenOptions() {
        // On the main screen: A is the current note, A and B are selected, Share is tapped.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // With both A and B highlighted, A's subtree and B are shared, five notes in all.
        NoteSelection.addSelected(a);
        NoteSelection.addSelected(b);
        main.refresh();
        // The row at adapter position 1 takes the storage's copy color once the list is refreshed
        // with the selection.
        assertEquals(selectedColor(), rowColor(main, 1));
        main.findViewById(R.id.menu_share).performClick();
        // Pausing the main screen mirrors leaving it for the share screen; resuming it later is
        // what lets it redraw its rows.
        mainController.pause();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        // The share screen is built from the intent the main screen actually fired, so its extras
        // reach the activity as they would in the app.
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, started).setup();
        ShareActivity activity = controller.get();
        // Five is A with its three descendants, plus B.
        assertEquals("5", ((TextView) activity.findViewById(110)).getText().toString());
        // On the options tab: numbering for every note, values off, path on.
        TabHost tabs = activity.findViewById(R.id.act_share_tabHost);
        // The checkboxes live on the second tab; the test goes back to the first tab before
        // clicking to send.
        tabs.setCurrentTab(1);
        ((CheckBox) activity.findViewById(R.id.dialogShare_cbNumeration)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.dialogShare_cbDisableFirstNumeration)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.dialogShare_cbValue)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.dialogShare_cbLevels)).setChecked(true);
        tabs.setCurrentTab(0);
        activity.findViewById(130).performClick();

        // The share goes out as a chooser that wraps an ACTION_SEND intent, and both are read back
        // from the started-activity queue.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The subject is the title of the current note A. In the text, numbering that counts the
        // first note gives A 1), its children 1.1) and 1.2), A1a 1.1.1) and B 2). With values off,
        // each title is followed only by the title delimiter.
        assertEquals("A", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The selected children of A come once, under A; B is numbered after A's subtree.
        assertEquals("1) A\n------\n1.1) A1\n------\n1.1.1) A1a\n------\n1.2) A2\n------\n2) B\n------\n",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // Sending empties the selection and finishes the share screen.
        assertTrue(NoteSelection.selectedIds.isEmpty());
        assertTrue(activity.isFinishing());
        // The share screen is torn down completely before the main screen resumes, in the order
        // the system would use.
        controller.pause().stop().destroy();
        // Back on the list, the rows are no longer drawn selected.
        mainController.resume();
        // The same row has lost the copy color because the share cleared the selection.
        assertNotEquals(selectedColor(), rowColor(main, 1));
        // The options are kept for the next time.
        assertTrue(start().<CheckBox>findViewById(R.id.dialogShare_cbNumeration).isChecked());
    }

    private static int selectedColor() {
        // Highlighted rows are painted with the storage's copy color, so the tests compare against
        // it rather than a fixed value.
        return MainApplication.getStorage().getCopyColor();
    }

    private static int rowColor(MainActivity main, int position) {
        // Runs pending layout so the RecyclerView has bound its rows;
        // findViewHolderForAdapterPosition returns null for an unbound position, and the next line
        // would then throw.
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.mainList);
        View row = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.lvMain_All_LL);
        // Assumes the row background is a plain ColorDrawable; any other drawable makes the cast
        // fail.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void buildsTheTextByTheOptions() {
        // Defaults: title and value of the current note, each followed by its delimiter.
        assertEquals("A\n------\na\n======\n", preview(start()));

        // Levels with an indent per level; numbering that leaves out the first note.
        options(true, false, true, true, true, true, false);
        // A stays unnumbered, its children get 1) and 2), and A1a gets 1.1). Each level adds two
        // spaces before both the title and its delimiter.
        assertEquals("A\n------\n  1) A1\n  ------\n    1.1) A1a\n    ------\n  2) A2\n  ------\n",
                preview(start()));

        // Only the value (the title stands in where it is empty); numbering of the first note too;
        // the path above each child; a delimiter typed with a line break; no indent.
        options(false, true, true, false, true, false, true);
        // This activity is kept so the delimiter can be typed into it before the preview is read.
        ShareActivity activity = start();
        EditText delimiter = activity.findViewById(R.id.dialogShare_etValue);
        delimiter.setText("\n*\n");
        // Line breaks typed into the delimiter field are shown there as ↲ marks, yet the preview
        // below uses real line breaks.
        assertEquals("↲*↲", delimiter.getText().toString());
        ((TabHost) activity.findViewById(R.id.act_share_tabHost)).setCurrentTab(1);
        ((TabHost) activity.findViewById(R.id.act_share_tabHost)).setCurrentTab(0);
        // A is numbered 1) and shows its value a with no path line. Each child's path lists its
        // ancestors from A down, each followed by " \", then a line break and the value. A1a's
        // empty value is replaced by its title. The preview is read after a round trip through the
        // options tab.
        assertEquals("1) a\n*\n1.1) A \\\na1\n*\n1.1.1) A \\ A1 \\\nA1a\n*\n1.2) A \\\na2\n*\n", preview(activity));
        // A child highlighted before its parent comes once, under the parent.
        NoteSelection.addSelected(a1);
        NoteSelection.addSelected(a);
        options(true, false, true, false, false, true, false);
        // A1 is not repeated after A's subtree; with numbering and values off, only titles and
        // title delimiters remain.
        assertEquals("A\n------\nA1\n------\nA1a\n------\nA2\n------\n", preview(start()));
    }

    @Test
    public void insertsAKeywordOfTheNoteOrItsParentsAtTheCursor() {
        // The parent's keyword has text after a _>_ marker with a {now:yyyy} field; only that
        // latter part, with the year filled in, reaches the preview.
        a.setKeyword("tag_>_year {now:yyyy}");
        a1.setKeyword("tag");
        // With A1 current, its own keyword and its parent A's are offered, two rows in all.
        NoteSelection.currentNote = a1;
        ShareActivity activity = start();
        EditText preview = activity.findViewById(R.id.dialogShare_etPreview);
        preview.setText("ab");
        // The cursor sits between a and b, and the chosen keyword is inserted there.
        preview.setSelection(1);
        activity.findViewById(140).performClick();
        ShadowLooper.idleMainLooper();
        ListView keywords = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, keywords.getAdapter().getCount());
        // Row 1 is A's keyword, since the inserted text comes from it and not from A1's "tag".
        keywords.performItemClick(null, 1, 1);
        // The year is taken from Calendar, so the expectation holds in whatever year the test
        // runs.
        assertEquals("ayear " + Calendar.getInstance().get(Calendar.YEAR) + "b", preview.getText().toString());
    }

    @Test
    public void statisticsCountThePreview() {
        ShareActivity activity = start();
        ((EditText) activity.findViewById(R.id.dialogShare_etPreview)).setText("one  two\nthree\n");
        // The statistics are computed from the preview text set just above, not from the notes.
        activity.findViewById(120).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // For "one  two\nthree\n" there are three words and eleven non-space characters, thirteen
        // with the two spaces between one and two. There are two lines, and fifteen is the full
        // length with both line breaks.
        assertEquals("Words: 3\nCharacters without spaces: 11\nCharacters with spaces: 13\nLines: 2\n"
                + "Total characters: 15", message);
    }
}
