/*
 * Tests the quick-note editor, FastNoteActivity, started with the widget's "OnClickWidgetNote"
 * action and an optional "id" extra naming the parent folder. setUp writes a small database
 * through NoteStorage before each test so the id "inbox" resolves. Tests type through each
 * EditText's Editable, use the toolbar's overflow menu for undo, redo and delete, and tap toolbar
 * buttons found by numeric view ids. Results are read from the "fastNote" draft preferences, the
 * reloaded database, and the intents, toasts and dialogs Robolectric records. Draft keys join a
 * field name with the parent id, or "ROOT" when no id is given, as "titleinbox" and "titleROOT"
 * show.
 */
package ru.mitabex.mytreenoteslite.ui.fastNote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import ru.mitabex.mytreenoteslite.AppState;
import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.NoteStorage;
import ru.mitabex.mytreecommon.selection.NoteSelection;
import ru.mitabex.mytreenoteslite.MainActivity;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.R;

@RunWith(RobolectricTestRunner.class)
public class FastNoteActivityTest {
    /**
     * View ids of the editor's toolbar buttons, passed to findViewById by the tests.
     */
    private static final int VOICE = 1080, GOTO = 1030, SAVE = 1010, TEMPLATE = 1090;

    @After
    public void reset() {
        AppState.reset();
    }

    @Before
    public void setUp() {
        // reset is called before the database is written, so the state cleared here cannot touch
        // the fresh data.
        reset();
        // The database: root > "Inbox" (id "inbox") > "Old".
        MyNote root = new MyNote(null);
        MyNote inbox = new MyNote(root);
        inbox.setId("inbox");
        inbox.setTitle("Inbox");
        new MyNote(inbox).setTitle("Old");
        NoteStorage.getInstance().normalizeNote(root);
        // The save result is asserted so a failed write stops the test here, not at a later load
        // or lookup.
        assertTrue(NoteStorage.getInstance().saveDatabase(root, System.currentTimeMillis()));
    }

    /** Started the way the widget's quick-note tap starts it. */
    private static ActivityController<FastNoteActivity> start(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FastNoteActivity.class);
        intent.setAction("OnClickWidgetNote");
        // Without an id the editor works on its ROOT draft keys, as the draft tests check.
        if (id != null) intent.putExtra("id", id);
        return Robolectric.buildActivity(FastNoteActivity.class, intent).setup();
    }

    private static void type(EditText edit, String text) {
        edit.requestFocus();
        // Inserting at the selection end keeps what was already typed and reaches the editor as
        // one edit per call; the tests rely on undo removing one call's text at a time, e.g.
        // "milk" then " bread" undoes back to "milk".
        edit.getText().insert(edit.getSelectionEnd(), text);
    }

    /** Opens the toolbar's overflow menu and taps the item with this title. */
    private static void overflow(Activity activity, int titleResId) {
        // Takes the last child of the first row in the custom action bar view as the overflow
        // button.
        ViewGroup row = (ViewGroup) ((ViewGroup) ((FastNoteActivity) activity).getSupportActionBar().getCustomView()).getChildAt(0);
        row.getChildAt(row.getChildCount() - 1).performClick();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(android.R.id.list);
        // When the popup's content has no android.R.id.list view, findList searches it depth-first
        // for the first ListView.
        if (list == null) list = findList((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by their shown title rather than by position, so a reordered menu
            // still finds the right one.
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(activity.getString(titleResId))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Falling through means no item had that title, and the error fails the test instead of
        // silently doing nothing.
        throw new AssertionError("no overflow item " + activity.getString(titleResId));
    }

    private static ListView findList(ViewGroup group) {
        // A ListView is itself a ViewGroup, so it is checked before its children; a subtree
        // without one returns null and the search moves to the next child.
        if (group instanceof ListView) return (ListView) group;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ViewGroup) {
                ListView l = findList((ViewGroup) group.getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private static SharedPreferences drafts() {
        // The editor keeps its drafts in this private "fastNote" file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("fastNote", Context.MODE_PRIVATE);
    }

    @Test
    public void quickNoteIsSavedIntoItsFolder() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity is set up and paused so it sits behind the editor, as when the list was
        // open before the widget tap.
        main.pause();
        FastNoteActivity activity = start("inbox").get();
        EditText title = activity.findViewById(R.id.editTitle);
        EditText value = activity.findViewById(R.id.editValue);
        type(title, "Shopping");
        type(value, "milk");
        type(value, " bread");
        // Undo drops only the last insert, " bread", and redo puts it back.
        overflow(activity, R.string.word_undo);
        assertEquals("milk", value.getText().toString());
        overflow(activity, R.string.word_redo);
        assertEquals("milk bread", value.getText().toString());
        activity.findViewById(SAVE).performClick();
        assertTrue(activity.isFinishing());
        // Saving finishes the editor and starts an intent whose first category is HOME.
        assertEquals(Intent.CATEGORY_HOME, shadowOf(activity).getNextStartedActivity().getCategories().iterator().next());
        // The saved folder's draft title key is gone once the note is stored.
        assertFalse(drafts().contains("titleinbox"));
        // Back in the list, which was open before: its next save keeps the quick note.
        main.resume();
        // The paused main screen is resumed and made to save, and the new note must survive that
        // save.
        assertTrue(main.get().saveDatabase());

        // Read back as the app reads it after a restart.
        MyNote root = new MyNote(null);
        assertEquals(NoteStorage.LoadResult.OK, NoteStorage.getInstance().loadDatabase(root));
        ArrayList<MyNote> children = MyNote.findById(root, "inbox").getChildren();
        // Inbox held one child, "Old", so the quick note is appended after it at index 1.
        assertEquals(2, children.size());
        assertEquals("Shopping", children.get(1).getTile());
        assertEquals("milk bread", children.get(1).getValue());
        assertEquals(36, children.get(1).getId().length());
    }

    @Test
    public void draftIsKeptUntilDiscardedAndDiscardAsksFirst() {
        ActivityController<FastNoteActivity> controller = start(null);
        FastNoteActivity activity = controller.get();
        type(activity.findViewById(R.id.editTitle), "Idea");
        EditText value = activity.findViewById(R.id.editValue);
        type(value, "one");
        type(value, " two");
        // Taking the activity down to destroy with text typed leaves the draft under the ROOT
        // keys, since no id was given.
        controller.pause().stop().destroy();
        assertEquals("Idea", drafts().getString("titleROOT", null));

        // Reopened: text, cursor and undo history come back.
        activity = start(null).get();
        value = activity.findViewById(R.id.editValue);
        assertEquals("Idea", ((EditText) activity.findViewById(R.id.editTitle)).getText().toString());
        assertEquals("one two", value.getText().toString());
        // The value field gets focus back, with the cursor after its text, so typing can continue.
        assertTrue(value.isFocused());
        // Undo history survives the restart too: one step takes " two" off.
        overflow(activity, R.string.word_undo);
        assertEquals("one", value.getText().toString());

        overflow(activity, R.string.word_delete);
        // Idling the main looper runs posted work so the confirmation dialog exists before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // Only the positive button finishes the editor; until then the activity stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertFalse(drafts().contains("titleROOT"));
        // Confirming removes the parent-id key as well as the title, so nothing of the ROOT draft
        // is left.
        assertFalse(drafts().contains("parentIdROOT"));
    }

    @Test
    public void voiceInputInsertsTheChosenPhraseAtTheCursor() {
        FastNoteActivity activity = start("inbox").get();
        EditText value = activity.findViewById(R.id.editValue);
        type(value, "Note: ");
        activity.findViewById(VOICE).performClick();
        // With no speech recognizer registered, the voice button only shows this toast.
        assertEquals("Voice input - not supported", ShadowToast.getTextOfLatestToast());

        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "speech.app";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        activity.findViewById(VOICE).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        // The request asks for at most 3 results.
        assertEquals(3, request.intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));

        Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("buy milk", "buy milk", "by milk")));
        // receiveResult delivers the answer to the editor as the result of the request it started.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        ShadowLooper.idleMainLooper();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, choices.getAdapter().getCount());
        choices.performItemClick(null, 1, 1);
        // The chosen phrase goes in at the cursor, after the typed "Note: ".
        assertEquals("Note: by milk", value.getText().toString());
    }

    @Test
    public void dateTemplateIsInsertedAtTheCursorAsTyped() {
        ActivityController<FastNoteActivity> controller = start(null);
        FastNoteActivity activity = controller.get();
        EditText value = activity.findViewById(R.id.editValue);
        type(value, "Due ");
        activity.findViewById(TEMPLATE).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        String today = "Due " + new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        assertEquals(today, value.getText().toString());
        // Pausing writes the draft, so valueROOT already holds the text with the date in it.
        controller.pause();
        assertEquals(today, drafts().getString("valueROOT", null));
        // One undo removes the whole date, since it was inserted as a single edit.
        overflow(activity, R.string.word_undo);
        assertEquals("Due ", value.getText().toString());
    }

    @Test
    public void goToFolderHandsItToTheMainScreen() {
        SharedPreferences edit = RuntimeEnvironment.getApplication().getSharedPreferences("editUUID", Context.MODE_PRIVATE);
        // While "editUUID" holds a keyCMD value, the go-to button leaves the editor open; once
        // cleared, the same click finishes it and starts MainActivity.
        edit.edit().putString("keyCMD", "x").commit();
        FastNoteActivity activity = start("inbox").get();
        activity.findViewById(GOTO).performClick();
        assertFalse(activity.isFinishing());
        edit.edit().clear().commit();

        activity.findViewById(GOTO).performClick();
        assertTrue(activity.isFinishing());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        SharedPreferences handed = RuntimeEnvironment.getApplication().getSharedPreferences("new_intent_data", Context.MODE_PRIVATE);
        // The folder reaches the main screen through "new_intent_data": its id, and
        // keyWidgetEditNote set to false, which the default true would not pass.
        assertEquals("inbox", handed.getString("keyWidgetNoteId", null));
        assertFalse(handed.getBoolean("keyWidgetEditNote", true));

        // The main screen opens with that folder shown.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("inbox", NoteSelection.nextNote.getId());
        assertEquals("inbox", NoteSelection.currentNote.getId());
        // MainActivity selects that folder as both next and current note and removes the
        // handed-over id.
        assertFalse(handed.contains("keyWidgetNoteId"));
        // Inbox is opened: its row and the row of its note.
        assertEquals(2, ((RecyclerView) mainActivity.findViewById(R.id.mainList)).getAdapter().getItemCount());
    }
}
