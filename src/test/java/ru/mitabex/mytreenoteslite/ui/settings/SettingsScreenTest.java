/*
 * Tests the settings screen, FragmentPreferences with its SettingsFragment, opened for a result
 * from a MainActivity that setUp builds before each test. A setting is changed through its
 * Preference object and the main looper is idled so its listeners run. The settings result code
 * and intent are handed back with receiveResult, after which MainActivity rebuilds for theme,
 * folder-mode and toolbar changes. Password tests drive the PreferenceChangePassword dialog and
 * check the outcome by toast text, MainApplication.getSecret() and by loading the database with
 * CommonUtils.pendingText as the password. reset clears AppState, NoteUtils.idleTimeout and
 * MyPassword.isShowing both before and after each test.
 */
package ru.mitabex.mytreenoteslite.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ru.mitabex.mytreenoteslite.AppState;
import ru.mitabex.mytreecommon.CommonUtils;
import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.NoteStorage;
import ru.mitabex.mytreenoteslite.MainActivity;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.NoteUtils;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.ui.myPassword.MyPassword;
import ru.mitabex.mytreenoteslite.ui.tree.FlatNoteAdapter;
import ru.mitabex.mytreenoteslite.ui.tree.TreeNoteAdapter;

/**
 * The settings screen opened from the main screen, what the main screen does on return, the
 * password dialog's rules and the password asked again after the lock time.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Kept so main can be fetched again after a theme or toolbar change recreates the activity.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * Kept for the same reason: a theme change recreates the settings screen, and the new instance
     * is fetched from this controller.
     */
    private ActivityController<FragmentPreferences> screenController;
    private FragmentPreferences screen;
    private SettingsFragment fragment;

    @Before
    public void setUp() {
        // The same cleanup the @After method runs, applied before this test's main screen is
        // built.
        reset();
        // About's news would open first on a fresh start
        MainApplication.getAppContext().getSharedPreferences("about_settings", 0)
                .edit().putBoolean("key_cb_show_news", false).commit();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
    }

    @After
    public void reset() {
        AppState.reset();
        NoteUtils.idleTimeout = 0;
        MyPassword.isShowing = false;
    }

    private void openSettings() {
        main.findViewById(R.id.menu_settings).performClick();
        // peek leaves the intent queued; closeSettings later takes it with getNext to deliver the
        // settings result.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(FragmentPreferences.class.getName(), intent.getComponent().getClassName());
        screenController = Robolectric.buildActivity(FragmentPreferences.class, intent).setup();
        // Idling lets the fragment attach, so findFragmentById on the next lines finds it.
        ShadowLooper.idleMainLooper();
        screen = screenController.get();
        fragment = (SettingsFragment) screen.getFragmentManager().findFragmentById(R.id.pref_content);
    }

    // Close on the settings toolbar, and the result handed to the main screen.
    private void closeSettings() {
        screen.findViewById(1000).performClick();
        assertTrue(screen.isFinishing());
        // receiveResult matches the result to the request main started and delivers the code and
        // extras that settings set.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private void choose(String key, String value) {
        ((ListPreference) fragment.findPreference(key)).setValue(value);
        // Idling runs the work the change posts, such as recreating a screen, before the test
        // looks again.
        ShadowLooper.idleMainLooper();
    }

    private boolean lightTheme(Activity activity) {
        // Reads isLightTheme from the activity's current theme; 0 is the index in the
        // one-attribute array, false is used if it is unset, and the array is recycled after use.
        TypedArray a = activity.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.isLightTheme});
        boolean light = a.getBoolean(0, false);
        a.recycle();
        return light;
    }

    private RecyclerView.Adapter<?> mainAdapter() {
        return ((RecyclerView) main.findViewById(R.id.mainList)).getAdapter();
    }

    @Test
    public void themeSwitchesToDarkAndBack() {
        assertTrue(lightTheme(main));
        openSettings();
        choose("pref_key_theme", "1");
        // The settings screen was recreated dark; it still reports the change.
        screen = screenController.get();
        assertFalse(lightTheme(screen));
        screen.onBackPressed();
        // themeChange must be true in the result, so main knows to restyle on return.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("themeChange", false));
        // The default here is true, so this passes only if folderModeChange is present and false.
        assertFalse(shadowOf(screen).getResultIntent().getBooleanExtra("folderModeChange", true));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
        // main is fetched again because it was recreated in the new theme.
        main = mainController.get();
        assertFalse(lightTheme(main));

        openSettings();
        choose("pref_key_theme", "0");
        closeSettings();
        main = mainController.get();
        assertTrue(lightTheme(main));
    }

    @Test
    public void folderModeSwitchChangesTheMainListMode() {
        // The flat adapter is used by default; folder mode "1" switches to the tree adapter.
        assertTrue(mainAdapter() instanceof FlatNoteAdapter);
        openSettings();
        choose("pref_key_folder_mode", "1");
        closeSettings();
        assertTrue(mainAdapter() instanceof TreeNoteAdapter);
        openSettings();
        choose("pref_key_folder_mode", "0");
        closeSettings();
        assertTrue(mainAdapter() instanceof FlatNoteAdapter);
    }

    @Test
    public void toolbarPlaceAndIconSizeRebuildTheMainScreen() {
        openSettings();
        ((CheckBoxPreference) fragment.findPreference("pref_key_toolbar_position")).setChecked(true);
        closeSettings();
        main = mainController.get();
        LinearLayout layout = main.findViewById(R.id.mainLayout);
        // With the toolbar placed at the bottom, the Toolbar becomes the last child of mainLayout.
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof Toolbar);
        // The small-icon height is kept so the big-icon change can be compared against it.
        int smallHeight = layout.getChildAt(layout.getChildCount() - 1).getLayoutParams().height;
        openSettings();
        ((CheckBoxPreference) fragment.findPreference("pref_key_toolbar_big_icon")).setChecked(true);
        closeSettings();
        main = mainController.get();
        layout = main.findViewById(R.id.mainLayout);
        assertTrue(layout.getChildAt(layout.getChildCount() - 1).getLayoutParams().height > smallHeight);
    }

    private PreferenceChangePassword passwordPreference() {
        return (PreferenceChangePassword) fragment.findPreference("pref_key_password");
    }

    // Types into the password dialog and taps Save; returns the dialog.
    private Dialog save(Dialog dialog, String current, String password, String confirm) {
        ((EditText) dialog.findViewById(R.id.editTextCurrentPassword)).setText(current);
        ((EditText) dialog.findViewById(R.id.editTextNewPassword)).setText(password);
        ((EditText) dialog.findViewById(R.id.editTextConfirmPassword)).setText(confirm);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private Dialog changePasswordDialog() {
        // showDialog(null) opens the preference's dialog directly, with no click on the list row.
        passwordPreference().showDialog(null);
        return passwordPreference().getDialog();
    }

    private static void assertToast(int text) {
        assertEquals(MainApplication.getAppContext().getString(text), ShadowToast.getTextOfLatestToast());
    }

    // The database file opens with this password only (null: it is not encrypted).
    private static void assertDatabaseOpensWith(String password) {
        assertEquals(password != null, NoteStorage.getInstance().hasEncryptedDatabase());
        // "not-" + password is always a different string; e.g. "not-secret" must give
        // WRONG_PASSWORD. For null the wrong-password load is skipped.
        CommonUtils.pendingText = "not-" + password;
        if (password != null)
            assertEquals(NoteStorage.LoadResult.WRONG_PASSWORD, NoteStorage.getInstance().loadDatabase(new MyNote(null)));
        CommonUtils.pendingText = password;
        assertEquals(NoteStorage.LoadResult.OK, NoteStorage.getInstance().loadDatabase(new MyNote(null)));
        // Puts the app's current secret back, so later loads in the test use the real password.
        CommonUtils.pendingText = MainApplication.getSecret();
    }

    @Test
    public void passwordIsSetChangedAndRemoved() {
        openSettings();
        CheckBoxPreference protect = (CheckBoxPreference) fragment.findPreference("pref_key_base_protect");
        assertTrue(protect.isEnabled());
        // Before any password exists, protect can be ticked but the change-password entry is
        // disabled.
        assertFalse(passwordPreference().isEnabled());
        // Ticking "protect" asks a new password; with none set, the current field is hidden.
        protect.setChecked(true);
        ShadowLooper.idleMainLooper();
        Dialog dialog = passwordPreference().getDialog();
        assertNotNull(dialog);
        assertFalse(dialog.findViewById(R.id.editTextCurrentPassword).isShown());
        // All fields empty only shows "enter password" and sets nothing.
        save(dialog, "", "", "");
        assertToast(R.string.word_enter_password);
        assertFalse(save(dialog, "", "secret", "secret").isShowing());
        assertToast(R.string.toast_text_new_password_set);
        assertEquals("secret", MainApplication.getSecret().toString());
        assertDatabaseOpensWith("secret");
        // Once a password is set, protect is locked, and the change-password and lock-time entries
        // are enabled.
        assertFalse(protect.isEnabled());
        assertTrue(passwordPreference().isEnabled());
        assertTrue(fragment.findPreference("pref_key_lock_time").isEnabled());

        save(changePasswordDialog(), "secret", "other", "other");
        assertToast(R.string.toast_text_new_password_set);
        assertDatabaseOpensWith("other");

        // An empty new password removes the protection.
        save(changePasswordDialog(), "other", "", "");
        assertToast(R.string.toast_text_password_disable);
        assertNull(MainApplication.getSecret());
        // Removing the password also puts the idle timeout back to 0.
        assertEquals(0, NoteUtils.idleTimeout);
        assertDatabaseOpensWith(null);
        assertFalse(protect.isChecked());
        assertTrue(protect.isEnabled());
    }

    @Test
    public void passwordRules() {
        MainApplication.setSecret("secret");
        // A password is set and the database saved encrypted with it, so the dialog has a current
        // password to check.
        NoteStorage.getInstance().saveDatabase(MainApplication.getCurrentNote(), 1L);
        openSettings();
        // A wrong current password closes the dialog and changes nothing.
        assertFalse(save(changePasswordDialog(), "wrong", "new", "new").isShowing());
        assertToast(R.string.toast_text_wrong_password);
        // A mismatched confirmation and the same password keep the dialog open.
        Dialog dialog = save(changePasswordDialog(), "secret", "new", "nwe");
        assertToast(R.string.toast_text_passwords_do_not_match);
        assertTrue(dialog.isShowing());
        save(dialog, "secret", "secret", "secret");
        assertToast(R.string.toast_text_current_and_new_password_are_the_same);
        assertTrue(dialog.isShowing());
        // After all three failed attempts, the secret and the database password are unchanged.
        assertEquals("secret", MainApplication.getSecret().toString());
        assertDatabaseOpensWith("secret");
    }

    @Test
    public void passwordIsAskedAgainAfterTheLockTime() {
        openSettings();
        ((CheckBoxPreference) fragment.findPreference("pref_key_base_protect")).setChecked(true);
        ShadowLooper.idleMainLooper();
        save(passwordPreference().getDialog(), "", "secret", "secret");
        ((EditTextPreference) fragment.findPreference("pref_key_lock_time")).setText("1");
        ShadowLooper.idleMainLooper();
        assertEquals(String.format(main.getString(R.string.pref_summary_lock_time_2), 1),
                fragment.findPreference("pref_key_lock_time").getSummary().toString());
        closeSettings();

        mainController.pause().stop();
        // Moving lastActivityTime back stands in for time spent away, so the test does not wait.
        NoteUtils.lastActivityTime -= 30 * 1000L; // half a minute away: nothing asked
        mainController.restart().start().resume();
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        mainController.pause().stop();
        NoteUtils.lastActivityTime -= 61 * 1000L;
        mainController.restart().start().resume();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MyPassword.class.getName(), intent.getComponent().getClassName());
        // MyPassword.isShowing is set while the password screen is up and cleared when it is
        // destroyed.
        assertTrue(MyPassword.isShowing);

        ActivityController<MyPassword> controller = Robolectric.buildActivity(MyPassword.class, intent).setup();
        MyPassword password = controller.get();
        EditText field = password.findViewById(R.id.myPasswordEdit);
        assertEquals(main.getString(R.string.word_enter_password), field.getHint().toString());
        field.setText("wrong");
        password.findViewById(R.id.myPasswordButtonOk).performClick();
        assertToast(R.string.toast_text_wrong_password);
        // A wrong entry keeps the password screen open.
        assertFalse(password.isFinishing());
        field.setText("secret");
        password.findViewById(R.id.myPasswordButtonOk).performClick();
        assertTrue(password.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(password).getResultCode());
        controller.pause().stop().destroy();
        assertFalse(MyPassword.isShowing);
        // With the right password entered, a new pause and resume cycle asks for nothing.
        mainController.pause().stop().restart().start().resume();
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
    }

    @Test
    public void archivesGoToACustomFolder() {
        openSettings();
        EditTextPreference path = (EditTextPreference) fragment.findPreference("pref_key_archives_path_custom");
        // The custom path stays disabled until location "4" is chosen.
        assertFalse(path.isEnabled());
        // The default location 2, the app's own folder, is there with shared storage unmounted.
        assertEquals(main.getString(R.string.text_path) + ":", path.getTitle().toString());
        choose("pref_key_archives_location", "4");
        assertTrue(path.isEnabled());
        File folder = new File(MainApplication.getAppContext().getCacheDir(), "my/archives");
        // The trailing "//" is dropped from the stored path, and the folder is created.
        path.setText(folder.getPath() + "//");
        ShadowLooper.idleMainLooper();
        assertTrue(folder.isDirectory());
        assertEquals(folder.getPath(), path.getText());
        assertEquals(folder.getPath(), path.getSummary().toString());
        assertEquals(main.getString(R.string.text_path) + ":", path.getTitle().toString());
        // Storage now reports location 4 as the archive location.
        assertEquals(4, MainApplication.getStorage().getArchiveLocation());
    }
}
