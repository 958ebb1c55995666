/*
 * Robolectric tests of the note widget. Its configure screen loads the saved database, searches it
 * for a note, and stores the chosen note and style; when tapped, the widget then opens that note
 * in one of three ways. Each test writes the tree from setUp to the database file and drops the
 * loaded tree, so the screen under test must read the file back and ask for the password when it
 * is encrypted. Widgets are created through Robolectric's AppWidgetManager shadow, whose rendered
 * views the tests inspect. The main looper is idled after each step, so posted work has run before
 * anything is asserted.
 */
package ru.mitabex.mytreenoteslite.widgetNote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.mitabex.mytreenoteslite.AppState;
import ru.mitabex.mytreecommon.CommonUtils;
import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.MyTreeApp;
import ru.mitabex.mytreecommon.NoteStorage;
import ru.mitabex.mytreecommon.selection.NoteSelection;
import ru.mitabex.mytreenoteslite.MainActivity;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.ui.fastNote.FastNoteActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetNoteTest {

    private Application app;
    /**
     * Shadow of the platform widget manager, used to create widgets and to read the views they
     * render.
     */
    private ShadowAppWidgetManager widgets;
    /**
     * The tree written by saveDatabase: Work with a child Call whose value mentions the shop, and
     * Shopping with the value milk.
     */
    private MyNote root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        root = new MyNote(null);
        // Fixed ids let assertions name notes, such as id-shop for the tapped note and id-work for
        // Call's folder.
        MyNote work = note(root, "id-work", "Work", "");
        note(work, "id-call", "Call", "ask the shop");
        note(root, "id-shop", "Shopping", "milk");
    }

    @After
    public void tearDown() {
        // Runs after every test so that static application state from one test does not reach the
        // next.
        AppState.reset();
    }

    private static MyNote note(MyNote parent, String id, String title, String value) {
        MyNote n = new MyNote(parent);
        n.setId(id);
        n.setTitle(title);
        n.setValue(value);
        return n;
    }

    /** Writes the tree as the database file (encrypted when password != null) and forgets the loaded tree. */
    private void saveDatabase(String password) {
        // The secret set here is what makes the save encrypted; it is cleared afterward, so the
        // screen under test has no password to reuse.
        MainApplication.setSecret(password);
        assertTrue(NoteStorage.getInstance().saveDatabase(root, 1L));
        MainApplication.setSecret(null);
        // With no tree in memory, the screen under test has to load the file.
        MainApplication.setCurrentNote(null);
    }

    private ActivityController<WidgetNoteConfigureActivity> startConfigure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<WidgetNoteConfigureActivity> c =
                Robolectric.buildActivity(WidgetNoteConfigureActivity.class, intent).setup();
        // Idling lets work posted during start-up, such as showing the password dialog, run before
        // the caller looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static void select(Activity a, int spinnerId, int position) {
        Spinner s = a.findViewById(spinnerId);
        s.setSelection(position);
        // The spinner's selection is delivered through the main looper, so the looper is idled
        // before the choice is relied on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void search(Activity a, String text) {
        EditText find = a.findViewById(R.id.editTextFind);
        find.setText(text);
        // Fires the keyboard's search action, as pressing search on the keyboard would.
        find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Places a widget and configures it for the first note found by "shop" in the given tap mode. */
    private int placeWidget(int mode) {
        // Saving drops the loaded tree, so each placed widget is configured against a freshly
        // loaded copy.
        saveDatabase(null);
        int widgetId = widgets.createWidget(WidgetNote.class, R.layout.widget_note);
        Activity a = startConfigure(widgetId).get();
        // Searching titles only, "shop" matches Shopping alone, so row 0 is id-shop.
        search(a, "shop");
        ListView list = a.findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);
        // Mode 0 opens the note for viewing, 1 for editing and 2 as a quick note, as
        // tapOpensNoteForViewingOrEditingOrQuickNote checks.
        select(a, R.id.spinnerMode, mode);
        ((Button) a.findViewById(R.id.buttonAdd)).performClick();
        assertTrue(a.isFinishing());
        return widgetId;
    }

    private TextView widgetText(int widgetId) {
        // The widget layout's text view uses the id editTextFind, the same id as the configure
        // screen's search field.
        return widgets.getViewFor(widgetId).findViewById(R.id.editTextFind);
    }

    @Test
    public void configureScreenFindsNoteAndDrawsWidgetInChosenStyle() {
        saveDatabase(null);
        int widgetId = widgets.createWidget(WidgetNote.class, R.layout.widget_note);
        ActivityController<WidgetNoteConfigureActivity> c = startConfigure(widgetId);
        WidgetNoteConfigureActivity a = c.get();
        // Starting the screen loaded the unencrypted file without asking for a password.
        assertNotNull("the database is loaded", MainApplication.getCurrentNote());

        // title only: one hit; with content as well: the note whose text holds the word too
        ListView list = a.findViewById(R.id.listView);
        // Uppercase SHOP still finds Shopping, so title matching ignores case; there is one hit
        // because Call mentions the shop only in its value.
        search(a, "SHOP");
        assertEquals(1, list.getAdapter().getCount());
        ((CheckBox) a.findViewById(R.id.checkBoxContent)).setChecked(true);
        search(a, "shop");
        // Including content adds Call, whose value is "ask the shop", and it is listed first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Call", ((MyNote) list.getAdapter().getItem(0)).getShortTitle());
        search(a, "nothing like it");
        assertEquals(0, list.getAdapter().getCount());
        // An empty result also shows the not-found toast.
        assertEquals(app.getString(R.string.toast_text_not_found), ShadowToast.getTextOfLatestToast());

        // Add does nothing before a row is tapped
        search(a, "shop");
        Button add = a.findViewById(R.id.buttonAdd);
        add.performClick();
        // Without a tapped row, the click leaves the screen open.
        assertFalse(a.isFinishing());

        list.performItemClick(null, 0, 0);
        select(a, R.id.spinnerTextColor, 68);   // #ff0000
        select(a, R.id.spinnerBackground, 31);  // #0000ff
        // the background defaults to transparent, the transparency default is 20 %
        assertEquals(View.VISIBLE, a.findViewById(R.id.spinnerTransparent).getVisibility());
        select(a, R.id.spinnerTextSize, 0);     // "12"
        add.performClick();

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(widgetId, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        TextView text = widgetText(widgetId);
        assertEquals("Call", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        // Size 12 is in sp, so the widget text in pixels is 12 times the scaled density.
        assertEquals(12f * app.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01f);
        ColorDrawable bg = (ColorDrawable) widgets.getViewFor(widgetId).findViewById(R.id.appwidget_note).getBackground();
        // 20 % transparency leaves 80 % opacity, and 0.8 × 255 = 204 = 0xCC, the alpha over blue
        // 0x0000FF.
        assertEquals(0xCC0000FF, bg.getColor());
    }

    @Test
    public void configureScreenAsksPasswordForEncryptedDatabase() {
        saveDatabase("secret");
        // pendingText is cleared so the null check after the failed attempt shows that the attempt
        // did not set it.
        CommonUtils.pendingText = null;
        int widgetId = widgets.createWidget(WidgetNote.class, R.layout.widget_note);

        // a wrong password: a toast, the screen closes and the password is forgotten
        WidgetNoteConfigureActivity a = startConfigure(widgetId).get();
        // The encrypted file makes the screen open a password dialog at once.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editPassword)).setText("wrong");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.toast_text_wrong_password), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // After a wrong password, pendingText stays null and no tree is loaded.
        assertNull(CommonUtils.pendingText);
        assertNull(MainApplication.getCurrentNote());

        // cancelling closes the screen
        a = startConfigure(widgetId).get();
        // Cancelling the dialog instead of confirming it also finishes the screen.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        // the right one loads the tree and keeps the password for saving
        a = startConfigure(widgetId).get();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editPassword)).setText("secret");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        // The correct password stays as the application secret, for use when the tree is saved.
        assertEquals("secret", MainApplication.getSecret().toString());
        // Finding id-call shows that the decrypted tree is in memory.
        assertNotNull(MyNote.findById(MainApplication.getCurrentNote(), "id-call"));
    }

    @Test
    public void tapOpensNoteForViewingOrEditingOrQuickNote() {
        // Each pass places a fresh widget in the given mode, and placeWidget saves and reloads the
        // tree each time.
        for (int mode = 0; mode <= 2; mode++) {
            int widgetId = placeWidget(mode);
            widgets.getViewFor(widgetId).findViewById(R.id.appwidget_note).performClick();
            // The started intent is taken from the application's queue, since the widget's click
            // does not come from an activity.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals("OnClickWidgetNote", started.getAction());
            assertEquals("id-shop", started.getStringExtra("id"));
            assertEquals(mode == 2 ? FastNoteActivity.class.getName() : MainActivity.class.getName(),
                    started.getComponent().getClassName());
            if (mode == 2) continue;
            // The default passed is the opposite of the expected value, so the check passes only
            // if the intent carries the edit extra: false for mode 0 and true for mode 1.
            assertEquals(mode == 1, started.getBooleanExtra("edit", mode != 1));
            // the main screen moves to the note
            NoteSelection.currentNote = null;
            Robolectric.buildActivity(MainActivity.class, started).setup();
            assertEquals("id-shop", NoteSelection.currentNote.getId());
        }
    }

    @Test
    public void tappedNoteIsShownInItsFolderOnceThePasswordOpensTheDatabase() {
        saveDatabase("secret");
        CommonUtils.pendingText = null;
        // The same intent a widget tap sends, aimed at Call, which sits inside Work.
        Intent tap = new Intent(app, MainActivity.class).setAction("OnClickWidgetNote").putExtra("id", "id-call");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Because the database is encrypted, the main screen asks for the password before it can
        // find the note.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editPassword)).setText("secret");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // a plain note: current inside its folder, as a note link shows it
        assertEquals("id-call", NoteSelection.currentNote.getId());
        // The next note is Call's parent Work, so the list shows Work's contents with Call as the
        // current note.
        assertEquals("id-work", NoteSelection.nextNote.getId());
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.mainList)).getAdapter().getItemCount());
    }

    @Test
    public void changedNoteTitleRefreshesWidget() {
        int widgetId = placeWidget(0);
        // The main screen works on the tree already loaded by the configure screen in placeWidget.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyNote.findById(MainApplication.getCurrentNote(), "id-shop").setTitle("Groceries");
        // Saving is what updates the widget, so after the looper runs its text shows the new
        // title.
        main.saveDatabase();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Groceries", widgetText(widgetId).getText().toString());
    }

    @Test
    public void deletingWidgetForgetsItsNote() {
        int widgetId = placeWidget(0);
        // The deletion broadcast goes straight to WidgetNote, as when the widget is removed.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, WidgetNote.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the widget is deleted, its stored id and title both read back as empty strings.
        assertEquals("", WidgetNoteConfigureActivity.getSavedId(app, widgetId));
        assertEquals("", WidgetNoteConfigureActivity.getSavedTitle(app, widgetId));
    }
}
