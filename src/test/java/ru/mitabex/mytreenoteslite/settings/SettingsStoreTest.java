/*
 * Checks the AppSettings object that MainApplication.getStorage() returns. The first test reads
 * the defaults from an empty preference store. The second writes raw values into the default
 * SharedPreferences and shows the object keeps its cached values until reload(). It also shows
 * that values stored through setters are read back by the next reload. Expected colours are
 * resolved from resources through color(), so the checks follow the resource palette.
 */
package ru.mitabex.mytreenoteslite.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.mitabex.mytreecommon.MyTreeApp;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    /**
     * Turns a colour resource id into the ARGB int the settings getters return.
     */
    private static int color(int id) {
        return ContextCompat.getColor(MainApplication.getAppContext(), id);
    }

    @Test
    public void readsTheDefaults() {
        AppSettings s = MainApplication.getStorage();
        // General
        assertTrue(s.isLightTheme());
        // The shared library's settings report the same theme and folder flags.
        assertTrue(MyTreeApp.getSettings().isLightTheme());
        assertTrue(s.isFolderMode());
        assertTrue(MyTreeApp.getSettings().isClassicFoldersEnabled());
        assertTrue(s.isConfirmExit());
        assertEquals(0, s.getActionLinkNote());
        // List view and sizes
        assertEquals("BOTTOM", s.getNewNotePosition());
        assertEquals(3, s.getTitleMaxLines());
        assertEquals(3, s.getValueMaxLines());
        assertTrue(s.isShowPath());
        assertEquals(22, s.getBigFontSize());
        assertEquals(20, s.getTitleFontSize());
        assertEquals(12, s.getValueFontSize());
        assertEquals(20, s.getSmallFontSize());
        assertFalse(s.isMonospaceFont());
        // Colors: light palette, alternating rows
        assertEquals(color(R.color.lv_BackgroungColor_Alternating1), s.getAlternatingColor1());
        assertEquals(color(R.color.lv_BackgroungColor_Alternating2), s.getAlternatingColor2());
        assertEquals(color(R.color.lv_TextColor_Note), s.getNoteTextColor());
        assertEquals(color(R.color.lv_BackgroungColor_SelectedNote), s.getSelectedColor());
        assertEquals(color(R.color.lv_BackgroungColor_CopyNote), s.getCopyColor());
        // Toolbar: top, small icons
        assertFalse(s.isToolbarAtBottom());
        assertFalse(s.isLargeIcons());
        // Archives, editing, security, scheduler
        assertEquals(2, s.getArchiveLocation());
        assertTrue(s.isArchiveDailyEnabled());
        assertFalse(s.isArchiveBeginDayEnabled());
        assertEquals("", s.getCustomPath());
        assertTrue(s.isCapSentences());
        assertTrue(s.isCursorAtStart());
        assertEquals(20, s.getLockTime());
        // Stays -1 until a calendar id is stored, as the reload test shows with "3".
        assertEquals(-1, s.getCalendarId());
    }

    @Test
    public void followsChangedPreferencesAfterReload() {
        Context context = MainApplication.getAppContext();
        AppSettings s = MainApplication.getStorage();
        // commit() writes synchronously, so the reload below already sees these values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_key_theme", "1")
                .putString("pref_key_folder_mode", "1")
                .putString("pref_key_new_note_position", "TOP")
                .putString("pref_key_listview_title_maxlines", "42")
                .putString("pref_key_listview_value_maxlines", "7")
                .putBoolean("pref_key_listview_alternation_colors", false)
                .putBoolean("pref_key_toolbar_position", true)
                .putBoolean("pref_key_toolbar_big_icon", true)
                .putString("pref_key_archives_location", "4")
                .putString("pref_key_archives_path_custom", "/sdcard/my")
                .putBoolean("pref_key_archives_daily", false)
                .putString("pref_key_cursor_position", "1")
                .putString("pref_key_lock_time", "5")
                .putString("pref_key_scheduler_select_calendar_id", "3")
                .commit();
        // The object still holds its cached values until reload() is called.
        assertTrue(s.isLightTheme());
        s.reload();

        // Theme "1" selects the dark theme, and folder mode "1" turns folder mode off.
        assertFalse(s.isLightTheme());
        assertFalse(s.isFolderMode());
        assertEquals("TOP", s.getNewNotePosition());
        // A value outside list_num_1_to_9 falls back to the default
        assertEquals(3, s.getTitleMaxLines());
        assertEquals(7, s.getValueMaxLines());
        // Dark palette; with alternation off odd rows take the even color
        assertEquals(color(R.color.lv_BackgroungColor_Alternating1_Dark), s.getAlternatingColor1());
        // With alternation off, the second row colour equals the first.
        assertEquals(s.getAlternatingColor1(), s.getAlternatingColor2());
        // The dark palette gives a note text colour that differs from the light one.
        assertNotEquals(color(R.color.lv_TextColor_Note), s.getNoteTextColor());
        assertTrue(s.isToolbarAtBottom());
        assertTrue(s.isLargeIcons());
        assertEquals(4, s.getArchiveLocation());
        assertEquals("/sdcard/my", s.getCustomPath());
        assertFalse(s.isArchiveDailyEnabled());
        // Numeric preferences are stored as strings and parsed on reload: cursor "1" means not at
        // start, lock time "5" gives 5.
        assertFalse(s.isCursorAtStart());
        assertEquals(5, s.getLockTime());
        assertEquals(3, s.getCalendarId());

        // Written-through values are read back by the next reload
        s.setArchiveLocation(3);
        s.setLockTime(30);
        s.reload();
        // The setters replaced the earlier values: archive location goes from 4 to 3, and lock
        // time from 5 to 30.
        assertEquals(3, s.getArchiveLocation());
        assertEquals(30, s.getLockTime());
    }
}
