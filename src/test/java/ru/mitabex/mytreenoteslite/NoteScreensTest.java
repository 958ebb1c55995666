/*
 * Runs the note icon, colour and keyword screens under Robolectric, following the route the main
 * screen uses. A toolbar click starts the screen for a result, and open() builds that screen from
 * the captured intent. The test then taps the screen's views, and returnResult() hands the
 * screen's result code and data back to the main screen. Each check is made on the note's own
 * fields, and then again after restart(), which resets AppState, builds a new main screen and
 * looks the note up by id. templateRules calls DateTemplates directly without any screen.
 */
package ru.mitabex.mytreenoteslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.selection.NoteSelection;
import ru.mitabex.mytreecommon.util.DateTemplates;
import ru.mitabex.mytreenoteslite.ui.colorNote.ColorNoteActivity;
import ru.mitabex.mytreenoteslite.ui.iconNote.IconNoteActivity;
import ru.mitabex.mytreenoteslite.ui.keyword.KeywordActivity;

/**
 * The note icon, colours and keywords screens, started from the main screen's toolbar for the
 * current note; what they return is stored on the note, saved and still there after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteScreensTest {
    /**
     * Replaced by restart(), so the helpers always read this field rather than keeping their own
     * reference.
     */
    private MainActivity main;
    /**
     * Keeps the object loaded at setUp even after a restart; only its id is used afterwards, and
     * restart() returns the freshly loaded copy.
     */
    private MyNote note;

    @Before
    public void setUp() {
        // Resetting before the build keeps state left by an earlier test away from the new main
        // screen.
        reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Requires the loaded tree's current note to have at least one child.
        note = MainApplication.getCurrentNote().getChildren().get(0);
        // Each screen's result is applied to NoteSelection.currentNote, so it must point at the
        // note the assertions read.
        NoteSelection.currentNote = note;
    }

    /**
     * The same method also runs after each test, so the shared state is cleared on both sides of
     * it.
     */
    @After
    public void reset() {
        AppState.reset();
    }

    // Taps the toolbar item, runs the screen it starts with that intent, and returns the result.
    private <T extends Activity> T open(int itemId, Class<T> screen) {
        // The click only records the start; peek leaves the intent pending so returnResult() can
        // take it later, which pairs each open() with one returnResult().
        main.findViewById(itemId).performClick();
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The intent the main screen built is passed on, so the screen sees the same extras it
        // would on a device.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private void returnResult(Activity screen) {
        // The screen must already have called finish(), or no result has been set.
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    // A new main screen that reads the database file again; the note is looked up in it.
    private MyNote restart() {
        // The id is read before reset(), because the new tree holds different objects that can
        // only be matched by id.
        String id = note.getId();
        reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return MyNote.findById(MainApplication.getCurrentNote(), id);
    }

    // As the keyboard does: through the field's input filters.
    private static void type(EditText field, String text) {
        // Replacing the range from 0 to length() swaps out the whole content; with a hex-only
        // filter, "zz12xy" leaves "12".
        field.getText().replace(0, field.length(), text);
    }

    private static AlertDialog dialog() {
        // A dialog may be shown from posted work, so the looper is drained before the latest
        // dialog is fetched.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Lets the button's handler and any work it posts finish before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void iconFromACategoryWithAChosenColourIsKept() {
        IconNoteActivity screen = open(R.id.menu_note_icon, IconNoteActivity.class);
        ((RadioButton) screen.findViewById(R.id.radioButtonFood)).performClick();
        AdapterView<?> icons = screen.findViewById(R.id.gridViewIconNote);
        // Choosing the Food category narrows the grid to one icon, at position 0.
        assertEquals(1, icons.getAdapter().getCount());
        icons.performItemClick(null, 0, 0);
        EditText hex = screen.findViewById(R.id.iconNote_etTextCode);
        // Typed letters that are no hex digit are not taken.
        type(hex, "zz12xy");
        assertEquals("12", hex.getText().toString());
        type(hex, "C0FFEE");
        // 1040 is the Select button, as in the colour test.
        screen.findViewById(1040).performClick();
        returnResult(screen);

        // The stored icon is the category name followed by the typed colour with a leading "#".
        assertEquals(Arrays.asList("food", "#C0FFEE"), note.getIcons());
        MyNote kept = restart();
        assertEquals(Arrays.asList("food", "#C0FFEE"), kept.getIcons());
        // The edited palette lives on the root note and comes back unchanged: Close asks nothing.
        NoteSelection.currentNote = kept;
        screen = open(R.id.menu_note_icon, IconNoteActivity.class);
        screen.findViewById(1000).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void addedColourPairIsKeptAndApplied() {
        ColorNoteActivity screen = open(R.id.menu_note_colors, ColorNoteActivity.class);
        ListView pairs = screen.findViewById(R.id.listViewColorNote);
        // The count before Add, so after the restart a saved copy shows as count + 1.
        int count = pairs.getAdapter().getCount();
        // Add copies the selected first pair after it; its background is then edited.
        screen.findViewById(1020).performClick();
        ((RadioButton) screen.findViewById(R.id.rbBackground)).performClick();
        // With the background radio chosen, the code field edits the background of the copied
        // pair.
        type(screen.findViewById(R.id.etTextCode), "123456");
        // Close asks to save the palette: Yes saves it and returns no colour.
        screen.findViewById(1000).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        returnResult(screen);
        // Yes saves the palette without selecting, so the note's colours stay empty.
        assertTrue(note.getColors().isEmpty());

        NoteSelection.currentNote = restart();
        screen = open(R.id.menu_note_colors, ColorNoteActivity.class);
        pairs = screen.findViewById(R.id.listViewColorNote);
        assertEquals(count + 1, pairs.getAdapter().getCount());
        // Position 1 is the copy made after the first pair, whose background is now #123456.
        pairs.performItemClick(null, 1, 1);
        // The palette is unchanged, so Select returns the pair at once.
        screen.findViewById(1040).performClick();
        returnResult(screen);
        // The copy keeps the first pair's text colour, so the expected value is read from the
        // result instead of being written out.
        String text = NoteSelection.currentNote.getColors().get(0);
        assertEquals(Arrays.asList(text, "#123456"), NoteSelection.currentNote.getColors());
        NoteSelection.currentNote = restart();
        assertEquals(Arrays.asList(text, "#123456"), NoteSelection.currentNote.getColors());

        // A pair of the note's that the palette lacks is put on top; its edit outlives a turn.
        NoteSelection.currentNote.setColors(new ArrayList<>(Arrays.asList("#010203", "#040506")));
        // This bypasses open() because a controller is needed for recreate(); getNext below takes
        // the pending start, since no returnResult() follows.
        main.findViewById(R.id.menu_note_colors).performClick();
        ActivityController<ColorNoteActivity> turning = Robolectric.buildActivity(ColorNoteActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        int shown = ((ListView) turning.get().findViewById(R.id.listViewColorNote)).getAdapter().getCount();
        ((RadioButton) turning.get().findViewById(R.id.rbBackground)).performClick();
        type(turning.get().findViewById(R.id.etTextCode), "123456");
        // recreate() stands in for a screen rotation; an equal count shows the note's pair is not
        // put on top a second time.
        pairs = turning.recreate().get().findViewById(R.id.listViewColorNote);
        assertEquals(shown, pairs.getAdapter().getCount());
    }

    @Test
    public void keywordsAreAddedEditedDeletedAndATemplateInserted() {
        // Keywords are joined by "_>_", so the list opens with alpha and beta.
        note.setKeyword("alpha_>_beta");
        KeywordActivity screen = open(R.id.menu_note_keywords, KeywordActivity.class);
        assertEquals("For: " + note.getShortTitle(),
                ((TextView) screen.findViewById(R.id.textViewParentName)).getText().toString());
        ListView list = screen.findViewById(R.id.listViewKeyword);
        // Add
        screen.findViewById(1020).performClick();
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.editKeyword)).setText("gamma");
        click(edit, DialogInterface.BUTTON_POSITIVE);
        // Edit the first one
        list.performItemClick(null, 0, 0);
        screen.findViewById(1030).performClick();
        edit = dialog();
        ((EditText) edit.findViewById(R.id.editKeyword)).setText("ALPHA");
        click(edit, DialogInterface.BUTTON_POSITIVE);
        // Delete the second one
        list.performItemClick(null, 1, 1);
        screen.findViewById(1050).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Insert the first template: its row shows today's date
        screen.findViewById(1060).performClick();
        AlertDialog templates = dialog();
        // The chosen template is appended as row 2; its row renders today's date in dd.MM.yyyy.
        templates.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        String today = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date());
        TextView row = list.getAdapter().getView(2, null, list).findViewById(R.id.keyword_lv_tvRow);
        assertEquals(today, row.getText().toString());
        screen.findViewById(1040).performClick();
        returnResult(screen);

        // The saved keyword keeps the raw template, not the date it showed, so it reads
        // "ALPHA_>_gamma_>_" followed by templates[0].
        String expected = "ALPHA_>_gamma_>_" + DateTemplates.templates[0];
        assertEquals(expected, note.getKeyword());
        assertEquals(expected, restart().getKeyword());
    }

    @Test
    public void templateRules() {
        Calendar c = Calendar.getInstance();
        // A fixed moment makes the expected strings exact, for example HH:mm gives 09:07.
        c.set(2026, Calendar.MARCH, 5, 9, 7, 0);
        Date d = c.getTime();
        // With no braces, extractTemplate returns "", and an empty template has an empty type.
        assertEquals("", DateTemplates.extractTemplate("no template"));
        assertEquals("", DateTemplates.getTemplateType(""));
        assertEquals("{time:HH:mm}", DateTemplates.extractTemplate("at {time:HH:mm} sharp"));
        // TEMPLATE_TYPES is indexed now, date, time for the now:, date: and time: prefixes.
        assertEquals(DateTemplates.TEMPLATE_TYPES[0], DateTemplates.getTemplateType("{now:dd.MM.yyyy}"));
        assertEquals(DateTemplates.TEMPLATE_TYPES[1], DateTemplates.getTemplateType("{date:d}"));
        assertEquals(DateTemplates.TEMPLATE_TYPES[2], DateTemplates.getTemplateType("{time:HH:mm}"));
        assertEquals("at 09:07 sharp", DateTemplates.applyTemplate("at {time:HH:mm} sharp", 1, d));
        // Only the braced part is replaced; the quoted 'x' after it stays as written.
        assertEquals("05.03.2026 'x'", DateTemplates.applyTemplate("{now:dd.MM.yyyy} 'x'", 2, d));
        // Bad syntax: unknown type, no pattern, unknown pattern letter. The text stays as it is.
        for (String bad : new String[]{"{day:dd}", "{date}", "{now:}", "{now:qq}"}) {
            String type = DateTemplates.getTemplateType(bad);
            // Broken syntax gives a non-empty type that is none of the known ones, which tells it
            // apart from plain text.
            assertFalse(bad, type.isEmpty() || Arrays.asList(DateTemplates.TEMPLATE_TYPES).contains(type));
            assertEquals(bad, DateTemplates.applyTemplate(bad, 1, d));
        }
        // Every built-in template is valid.
        for (String t : DateTemplates.templates)
            assertFalse(t, DateTemplates.applyTemplate(t, 1, d).equals(t));
    }
}
