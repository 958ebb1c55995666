/*
 * Hosts the settings screen in an activity. It themes itself from the stored settings, builds a
 * toolbar with a back-arrow button and a title, and places that toolbar at the top or bottom of
 * the main layout. It then loads SettingsFragment into the preference container. It records the
 * theme and folder-mode values when first created and carries them across recreation through the
 * saved state. On leaving by the toolbar arrow or the back key, the result Intent reports whether
 * either value changed. On resume, unless told to finish, it checks whether the session has
 * expired and opens the password screen if so.
 */
package ru.mitabex.mytreenoteslite.ui.settings;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.mitabex.mytreecommon.components.ScrollableToolbar;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.NoteUtils;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.settings.AppSettings;
import ru.mitabex.mytreenoteslite.ui.myPassword.MyPassword;

/**
 * Настройки
 */

public class FragmentPreferences extends AppCompatActivity {
    /**
     * Read once when the activity object is built; every theme, folder-mode and toolbar-position
     * check below goes through this storage object.
     */
    private final AppSettings settings = MainApplication.getStorage();

    private final int defaultFlag = 1;
    /**
     * Used as a switch case label in the click listener, so it must stay a compile-time constant;
     * the value is 1000.
     */
    private final int closeItemId = 1 * 1000;
    /**
     * Works out to 1000 + 1 * 10 = 1010, so the title view and the close button never share an
     * item id.
     */
    private final int settingsItemId = closeItemId + defaultFlag * 10;

    /**
     * Values as they were when the screen first opened; finishWithResult compares them with the
     * current settings.
     */
    private boolean initialTheme;
    private boolean initialFolderMode;

    /**
     * Each extra is true only when the current value differs from the recorded one. For example,
     * opening in the light theme and switching to dark gives isLightTheme() false against
     * initialTheme true, so "themeChange" is true.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("themeChange", settings.isLightTheme() != initialTheme);
        intent.putExtra("folderModeChange", settings.isFolderMode() != initialFolderMode);
        setResult(RESULT_OK, intent);
        finish();
    }

    private final ScrollableToolbar.OnMenuItemClickListener menuClickListener = new ScrollableToolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean result = true;
            // Only the close button is handled; any other id returns false so the click is not
            // reported as consumed.
            switch (item.getItemId()) {
                case closeItemId:
                    finishWithResult();
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }
    };

    /**
     * Returns whether the session has expired even when nothing is requested. The password screen
     * opens only when a prompt is requested, the session has expired and the static
     * MyPassword.isShowing flag is clear; setting that flag right after starting it stops a second
     * copy from being stacked.
     */
    private boolean requirePasswordIfNeeded(boolean requested) {
        boolean mustRequest = NoteUtils.isSessionExpired();

        if (requested && mustRequest && !MyPassword.isShowing) {
            Intent intent = new Intent(this, MyPassword.class);
            intent.putExtra("passwordVariant", MyPassword.variantEnterPassword);
            intent.putExtra("passwordHintResId", R.string.word_enter_password);
            startActivityForResult(intent, 1);
            MyPassword.isShowing = true;
        }
        return mustRequest;
    }

    @Override
    public void onBackPressed() {
        // The back key takes the same route as the toolbar arrow, so the caller always gets the
        // change flags.
        finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops before theming or inflating anything when the app has asked this activity to
        // close.
        if (NoteUtils.finishIfRequested(this)) return;

        // The theme must be set before setContentView so the layout inflates with the chosen
        // style.
        setTheme(settings.isLightTheme() ? R.style.MyThemeLight : R.style.MyThemeDark);

        setContentView(R.layout.activity_fragment_preferences);

        // On recreation, for example after SettingsFragment recreates the activity on a theme
        // change, the saved originals are kept. Re-reading the settings here would record the new
        // theme as the original, and the change would then be reported as false.
        if (savedInstanceState != null) {
            initialTheme = savedInstanceState.getBoolean("oldTheme");
            initialFolderMode = savedInstanceState.getBoolean("oldFolderMode");
        } else {
            initialTheme = settings.isLightTheme();
            initialFolderMode = settings.isFolderMode();
        }

        ScrollableToolbar scrollableToolbar = new ScrollableToolbar(this);
        scrollableToolbar.setOnMenuItemClickListener(menuClickListener);
        scrollableToolbar.addImageButtonAt(closeItemId, R.drawable.icon_arrow_left, R.string.word_close, 0);
        scrollableToolbar.addTextView(settingsItemId, getString(R.string.action_settings), 1);

        // The toolbar is created in code rather than taken from the layout, so it can be inserted
        // at either end of the main layout.
        Toolbar toolbar = new Toolbar(this);
        // This is a 56dp height (an icon and its word) converted to pixels. For example, at 480 dpi
        // it is 480 / 160 * 56 = 168 px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(getResources().getDisplayMetrics().densityDpi/160.f * 56.f));
        toolbar.setLayoutParams(lp);
        LinearLayout ll = (LinearLayout) this.findViewById(R.id.LinearLayoutMain);

        // At the bottom the toolbar is appended after the content; otherwise it is inserted at
        // index 0, above the content.
        if (settings.isToolbarAtBottom())
            ll.addView(toolbar);
        else
            ll.addView(toolbar, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(scrollableToolbar);
            scrollableToolbar.setLayoutParams(new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT));
            // The custom view's parent is the Toolbar itself; clearing its padding and content
            // insets lets the scrollable toolbar span the full width.
            Toolbar p = (Toolbar) actionBar.getCustomView().getParent();
            p.setPadding(0, 0, 0, 0);
            p.setContentInsetsAbsolute(0, 0);
        }

        SettingsFragment settingsFragment;

        android.app.FragmentManager fm = this.getFragmentManager();

        // replace removes any fragment already in the container, such as one restored after
        // recreation, so only one settings list is shown.
        settingsFragment = new SettingsFragment();

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.pref_content, settingsFragment);
        ft.commit();

    }

    @Override
    protected void onPause() {
        // Passing false only checks expiry and never opens the password screen while the activity
        // is pausing.
        requirePasswordIfNeeded(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (NoteUtils.finishIfRequested(this)) {
            finish();
            return;
        }

        // Passing true opens the password screen if the session expired while the activity was
        // away.
        requirePasswordIfNeeded(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putBoolean("oldTheme", initialTheme);
        outState.putBoolean("oldFolderMode", initialFolderMode);
    }

}
