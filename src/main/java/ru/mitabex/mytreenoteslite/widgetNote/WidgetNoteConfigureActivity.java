/*
 * Lets the user bind a home-screen widget to one note. It makes sure the note tree is loaded,
 * asking for a password when the database is encrypted, then searches the tree by title and/or
 * content. Hits appear in a list styled with the chosen colors, size and transparency. Picking a
 * hit and pressing add writes the note and style to a shared-preferences file keyed by widget id,
 * redraws the widget and returns RESULT_OK. WidgetNote also uses the static getters and savers
 * over that file to draw widgets, and updateWidgetsForNotes uses them to refresh widgets after
 * notes change.
 */
package ru.mitabex.mytreenoteslite.widgetNote;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.mitabex.mytreecommon.CommonUtils;
import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.NoteStorage;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.settings.AppSettings;
import ru.mitabex.mytreenoteslite.ui.statistics.PasswordDialog;

public class WidgetNoteConfigureActivity extends Activity implements PasswordDialog.PasswordDialogListener
{
    /**
     * All widget data lives in this one preferences file, with each key being a field name, "_"
     * and the widget id, e.g. "title_42" for widget 42.
     */
    static final String widgetNotePreferences = "ru.mitabex.mytreenoteslite.widgets.widgetNote";
    /**
     * Mode value, equal to a position in the mode spinner, that makes a tap open the quick-note
     * screen. It is also the default mode.
     */
    static final int modeWidget = 2;

    private final AppSettings settings = MainApplication.getStorage();
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries a widget id, in which case
     * onCreate closes the screen.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private EditText searchField;
    private String searchText;
    private String textColor;
    private String backgroundColor;
    private String textSize;
    private boolean searchTitle;
    private boolean searchContent;
    /**
     * Index into foundNotes of the tapped hit. -1 means none is chosen, which makes the add button
     * do nothing.
     */
    private int selectedPosition = -1;
    private CheckBox checkBoxTitle;
    private CheckBox checkBoxContent;
    private int mode;
    /**
     * Percent from 0 upward in steps of 10, taken from the transparency spinner position.
     */
    private int transparency;
    private Spinner transparencySpinner;
    private TextView transparentLabel;
    private WidgetNoteAdapter noteAdapter;
    /**
     * Hits of the last search in tree order. This list is passed to the list adapter when it is
     * created, and each search refills it in place.
     */
    private final List<MyNote> foundNotes = new ArrayList<>();

    static void clearWidgetPrefs(Context context, int appWidgetId)
    {
        SharedPreferences widgetNotePrefs = context.getSharedPreferences(widgetNotePreferences, MODE_PRIVATE);
        SharedPreferences.Editor editor = widgetNotePrefs.edit();
        editor.remove("id_" + appWidgetId);
        editor.remove("title_" + appWidgetId);
        editor.apply();
    }

    /**
     * Stores the bound note's id and short title. updateWidgetsForNotes also calls this to refresh
     * the title after a note changes. apply writes in the background, but later reads through the
     * same SharedPreferences see the new values at once.
     */
    public static void saveNote(Context context, int appWidgetId, MyNote note)
    {
        SharedPreferences widgetNotePrefs = context.getSharedPreferences(widgetNotePreferences, MODE_PRIVATE);
        SharedPreferences.Editor editor = widgetNotePrefs.edit();
        editor.putString("id_" + appWidgetId, note.getId());
        editor.putString("title_" + appWidgetId, note.getShortTitle());
        editor.apply();
    }

    private void showPasswordDialog()
    {
        PasswordDialog dialog = new PasswordDialog();
        dialog.show(getFragmentManager(), "dialogenterpassword");
    }

    /**
     * Called by PasswordDialog. The password is placed in CommonUtils.pendingText before loading;
     * on success it becomes the app secret, and on a wrong password it is cleared.
     */
    @Override
    public void onPasswordEntered(String password)
    {
        CommonUtils.pendingText = password;
        handleOpenResult();
    }

    @Override
    public void onCancelled()
    {
        finish();
    }

    /**
     * Loads the note database into a fresh root note. Only OK stores the secret and makes the tree
     * available through MainApplication, which performSearch needs. Every other result shows its
     * toast and closes the screen.
     */
    private void handleOpenResult()
    {
        MyNote currentNote = new MyNote(null);
        NoteStorage.LoadResult result = NoteStorage.getInstance().loadDatabase(currentNote);

        switch (result)
        {
            case OK:
                MainApplication.setSecret(CommonUtils.pendingText);
                MainApplication.setCurrentNote(currentNote);
                break;

            case WRONG_PASSWORD:
                // With the pending password cleared, the next launch on an encrypted database
                // shows the dialog again.
                CommonUtils.pendingText = null;
                Toast.makeText(this, R.string.toast_text_wrong_password, Toast.LENGTH_SHORT).show();
                break;

            case FILE_NOT_FOUND:
                Toast.makeText(this, R.string.toast_text_file_not_found, Toast.LENGTH_SHORT).show();
                break;

            case DECRYPT_ERROR:
                Toast.makeText(this, R.string.toast_text_database_decrypt_error, Toast.LENGTH_SHORT).show();
                break;

            case DATABASE_VERSION_NEWER:
                Toast.makeText(this, R.string.dialog_install_new_version, Toast.LENGTH_SHORT).show();
                break;

            // Any result not listed above is reported as a corrupted database.
            default:
                Toast.makeText(this, R.string.toast_text_database_corrupted, Toast.LENGTH_SHORT).show();
                break;
        }
        if (result != NoteStorage.LoadResult.OK)
        {
            finish();
        }
    }

    /**
     * Depth-first walk that adds a note before its children, so hits come in tree order. && binds
     * tighter than ||, so a note matches when title search is on and its lowercase short title
     * contains searchText, or when content search is on and its lowercase value does. searchText
     * must already be lowercase.
     */
    private void searchNote(MyNote note)
    {
        if (searchTitle && note.getShortTitle().toLowerCase().contains(searchText) || searchContent && note.getValue().toLowerCase().contains(searchText))
        {
            foundNotes.add(note);
        }

        for (MyNote childNote : note.getChildren())
        {
            searchNote(childNote);
        }
    }

    static String getSavedId(Context context, int appWidgetId)
    {
        SharedPreferences widgetNotePrefs = context.getSharedPreferences(widgetNotePreferences, MODE_PRIVATE);
        return widgetNotePrefs.getString("id_" + appWidgetId, "");
    }

    /**
     * Gives "" when no note id is saved, otherwise the saved title, falling back to the id when no
     * title was stored. It never returns null.
     */
    static String getSavedTitle(Context context, int appWidgetId)
    {
        SharedPreferences widgetNotePrefs = context.getSharedPreferences(widgetNotePreferences, MODE_PRIVATE);
        String id = "id_" + appWidgetId;
        String valueId = widgetNotePrefs.getString(id, null);
        String valueTitle = widgetNotePrefs.getString("title_" + appWidgetId, null);
        return ((valueId == null) ? "" : ((valueTitle != null) ? valueTitle : valueId));
    }

    static int getSavedMode(Context context, int appWidgetId)
    {
        SharedPreferences widgetNotePrefs = context.getSharedPreferences(widgetNotePreferences, MODE_PRIVATE);
        // Defaults to 0 when this widget's settings were never saved.
        return widgetNotePrefs.getInt("mode_" + appWidgetId, 0);
    }

    static String getSavedTextColor(Context context, int appWidgetId)
    {
        SharedPreferences widgetNotePrefs = context.getSharedPreferences(widgetNotePreferences, MODE_PRIVATE);
        return widgetNotePrefs.getString("text_color_" + appWidgetId, "#000000");
    }
    static String getSavedBackgroundColor(Context context, int appWidgetId)
    {
        SharedPreferences widgetNotePrefs = context.getSharedPreferences(widgetNotePreferences, MODE_PRIVATE);
        // The default is the same fully transparent value as the last palette entry.
        return widgetNotePrefs.getString("background_color_" + appWidgetId, "#00000000");
    }
    static String getSavedTextSize(Context context, int appWidgetId)
    {
        SharedPreferences widgetNotePrefs = context.getSharedPreferences(widgetNotePreferences, MODE_PRIVATE);
        return widgetNotePrefs.getString("text_size_" + appWidgetId, "10");
    }
    static boolean getSavedEditFlag(Context context, int appWidgetId)
    {
        SharedPreferences widgetNotePrefs = context.getSharedPreferences(widgetNotePreferences, MODE_PRIVATE);
        return widgetNotePrefs.getBoolean("edit_note_" + appWidgetId, false);
    }

    /**
     * Callers pass a background that already carries its alpha, as built by buildBackgroundColor.
     */
    private static void saveWidgetSettings(Context context, int appWidgetId, String textSize, String textColor, String backgroundColor, int mode)
    {
        SharedPreferences widgetNotePrefs = context.getSharedPreferences(widgetNotePreferences, MODE_PRIVATE);
        SharedPreferences.Editor editor = widgetNotePrefs.edit();
        editor.putString("text_size_" + appWidgetId, textSize);
        editor.putString("text_color_" + appWidgetId, textColor);
        editor.putString("background_color_" + appWidgetId, backgroundColor);
        editor.putInt("mode_" + appWidgetId, mode);
        editor.apply();
    }

    /**
     * Called after notes change. For each placed WidgetNote widget whose saved id equals the id of
     * a note in the list, it rewrites the stored id and title. It then sends one
     * ACTION_APPWIDGET_UPDATE broadcast naming those widgets, so WidgetNote.onUpdate redraws them.
     * Nothing is sent when no widget matches.
     */
    public static void updateWidgetsForNotes(Context context, List<MyNote> notes)
    {
        List<Integer> appWidgetIdsNeedUpdate = new ArrayList<>();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetNote.class));
        if (appWidgetIds.length > 0)
        {
            for (int appWidgetId : appWidgetIds)
            {
                String id = getSavedId(context, appWidgetId);
                for (MyNote note : notes)
                {
                    if (note.getId().equals(id))
                    {
                        saveNote(context, appWidgetId, note);
                        // A widget is listed once, even if its note occurs in the list more than
                        // once.
                        if (!appWidgetIdsNeedUpdate.contains(appWidgetId))
                        {
                            appWidgetIdsNeedUpdate.add(appWidgetId);
                        }
                    }
                }
            }

            if (appWidgetIdsNeedUpdate.size() > 0)
            {
                // The update extra needs an int[], so the boxed list is copied into one.
                int[] appWidgetIdsUpdate = new int[appWidgetIdsNeedUpdate.size()];
                for (int i = 0; i < appWidgetIdsNeedUpdate.size(); i++)
                {
                    appWidgetIdsUpdate[i] = appWidgetIdsNeedUpdate.get(i);
                }

                Intent intent = new Intent(context, WidgetNote.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIdsUpdate);
                context.sendBroadcast(intent);
            }
        }
    }

    private final View.OnClickListener searchClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            performSearch();
        }
    };

    /**
     * A search needs a loaded tree, at least one checked box and non-empty text. Without these it
     * returns and leaves the previous results untouched.
     */
    private void performSearch()
    {
        MyNote tree = MainApplication.getCurrentNote();
        if (tree == null)
        {
            return;
        }

        searchTitle = checkBoxTitle.isChecked();
        searchContent = checkBoxContent.isChecked();
        if (!searchTitle && !searchContent)
        {
            return;
        }

        searchText = searchField.getText().toString().toLowerCase();
        if (searchText.isEmpty())
        {
            return;
        }

        // Resetting the selection before refilling stops the old index from pointing at a
        // different or missing note when add is pressed.
        selectedPosition = -1;
        foundNotes.clear();

        searchNote(tree);

        if (foundNotes.size() == 0)
        {
            Toast.makeText(WidgetNoteConfigureActivity.this, R.string.toast_text_not_found, Toast.LENGTH_LONG).show();
        }

        noteAdapter.setSelectedPosition(-1);
        noteAdapter.notifyDataSetChanged();
    }

    /**
     * Puts an alpha byte derived from transparency in front of the RGB color. For transparency 20:
     * 20*255/100 = 51, alpha 255-51 = 204 = "cc", so "#006064" becomes "#CC006064". Transparency 0
     * gives "#FF…". The transparent "#00000000" is returned as is, and any exception leaves the
     * color unshifted.
     */
    private String buildBackgroundColor()
    {
        String shiftBackgroundColor = backgroundColor;
        if (!backgroundColor.equals("#00000000"))
        {
            try
            {
                int alpha = 255 - transparency * 255 / 100;
                String sPrefix = "#";
                // At transparency 100 the alpha is 0, and the pad makes the prefix "#00" rather
                // than "#0".
                if (alpha < 10)
                {
                    sPrefix += "0";
                }
                sPrefix += Integer.toHexString(alpha);
                shiftBackgroundColor = backgroundColor.replace("#", sPrefix).toUpperCase();
            }
            catch (Exception ignored)
            {
                // fall back to the unshifted color
            }
        }

        return shiftBackgroundColor;
    }

    /**
     * Add does nothing until a search has hits and one is tapped. Then it stores the note and
     * style, redraws the widget at once, and returns RESULT_OK with the widget id, which the
     * widget host needs to keep the new widget placed.
     */
    private final View.OnClickListener addClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final WidgetNoteConfigureActivity activity = WidgetNoteConfigureActivity.this;
            if (activity.foundNotes.size() == 0)
            {
                return;
            }

            if (selectedPosition >= 0)
            {
                WidgetNoteConfigureActivity.saveNote(activity, widgetId, foundNotes.get(selectedPosition));
                WidgetNoteConfigureActivity.saveWidgetSettings(activity, widgetId, textSize, textColor, buildBackgroundColor(), mode);
                WidgetNote.updateWidget(activity, AppWidgetManager.getInstance(activity), widgetId);

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                activity.setResult(RESULT_OK, resultValue);
                activity.finish();
            }
        }
    };

    /**
     * Builds the form, sets the defaults that the spinner start positions encode, reads the widget
     * id, and loads the note tree if it is not loaded yet.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // The theme must be set before setContentView so that the inflated views use it.
        setTheme(settings.isLightTheme() ? R.style.MyThemeLight : R.style.MyThemeDark);
        // на случай, если передумает и вернет кнопкой Back
        setResult(RESULT_CANCELED);

        // the last entry stands for a transparent background
        final String[] colors = {
        "#000000", "#FFFFFF",
        "#006064", "#00838f", "#00bcd4", "#00ffff", "#80deea", // * 1 *
        "#004D40", "#00695c", "#008B8B", "#009688", "#00BFA5", "#80cbc4", // * 2 *
        "#1B5E20", "#008000", "#2e7d32", "#4caf50", "#00C853", "#00ff00", "#a5d6a7", // * 3 *
        "#33691E", "#558b2f", "#8bc34a", "#64DD17", "#c5e1a5", // * 4 *
        "#304FFE", "#1A237E", "#283593", "#3f51b5", "#9fa8da", // * 5 *
        "#000080", "#0000ff", "#2962FF", "#0D47A1", "#1565c0", "#2196f3", "#90caf9", // * 6 *
        "#01579B", "#0277bd", "#03a9f4", "#81d4fa", // * 7 *
        "#827717", "#9e9d24", "#cddc39", "#AEEA00", "#e6ee9c", // * 8 *
        "#F57F17", "#f9a825", "#FFD600", "#ffeb3b", "#fff59d", "#ffff00", // * 9 *
        "#FF6F00", "#ff8f00", "#ffc107", "#ffe082", // * 10 *
        "#E65100", "#ef6c00", "#ff9800", "#ffcc80", // * 11 *
        "#BF360C", "#DD2C00", "#d84315", "#ff5722", "#ffab91", // * 12 *
        "#800000", "#B71C1C", "#D50000", "#ff0000", "#c62828", "#f44336", "#ef9a9a", // * 13 *
        "#880E4F", "#ad1457", "#C51162", "#e91e63", "#f48fb1", "#ff00ff", // * 14 *
        "#AA00FF", "#4A148C", "#6a1b9a", "#800080", "#9c27b0", "#ce93d8", // * 15 *
        "#6200EA", "#311B92", "#4527a0", "#673ab7", "#b39ddb", // * 16 *
        "#3E2723", "#4e342e", "#795548", "#bcaaa4", // * 17 *
        "#212121", "#424242", "#808080", "#9e9e9e", "#c0c0c0", "#eeeeee", // * 18 *
        "#263238", "#37474f", "#607d8b", "#b0bec5", // * 19 *
        "#00000000"
        };

        setContentView(R.layout.widget_note_configure);

        searchField = (EditText) findViewById(R.id.editTextFind);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the search action is consumed; other editor actions get their default
                // handling.
                boolean enter = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    enter = true;
                    performSearch();
                }
                return enter;
            }
        });

        checkBoxTitle = (CheckBox) findViewById(R.id.checkBoxTitle);
        checkBoxContent = (CheckBox) findViewById(R.id.checkBoxContent);

        transparentLabel = (TextView) findViewById(R.id.textViewSpinnerTransparent);
        transparencySpinner = (Spinner) findViewById(R.id.spinnerTransparent);

        Spinner spinnerTextColor = (Spinner) findViewById(R.id.spinnerTextColor);
        spinnerTextColor.setAdapter(new ColorSpinnerAdapter(this, colors));
        // Position 1 is "#FFFFFF", matching the default textColor set below.
        spinnerTextColor.setSelection(1);
        spinnerTextColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition,
                                       long selectedId)
            {
                textColor = parent.getItemAtPosition(selectedItemPosition).toString();
                noteAdapter.setSelectedTextColor(textColor);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        Spinner spinnerBackground = (Spinner) findViewById(R.id.spinnerBackground);
        spinnerBackground.setAdapter(new ColorSpinnerAdapter(this, colors));
        // Starts on the last palette entry, the transparent background, matching the default
        // backgroundColor.
        spinnerBackground.setSelection(spinnerBackground.getCount() - 1);
        spinnerBackground.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition,
                                       long selectedId)
            {
                int visible = View.VISIBLE;
                // For the transparent entry the transparency controls are hidden, because
                // buildBackgroundColor leaves that color unchanged.
                if (selectedItemPosition == colors.length - 1)
                {
                    visible = View.INVISIBLE;
                }
                transparentLabel.setVisibility(visible);
                transparencySpinner.setVisibility(visible);
                backgroundColor = parent.getItemAtPosition(selectedItemPosition).toString();
                noteAdapter.setSelectedBackgroundColor(buildBackgroundColor());
                noteAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        Spinner spinnerTextSize = (Spinner) findViewById(R.id.spinnerTextSize);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.listValues));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTextSize.setAdapter(adapter);
        // The starting textSize is read back from this spinner below, so the default follows
        // position 6 of listValues.
        spinnerTextSize.setSelection(6);
        spinnerTextSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId)
            {
                textSize = parent.getItemAtPosition(selectedItemPosition).toString();
                noteAdapter.setSelectedTextSize(textSize);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        ArrayAdapter<CharSequence> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.PercentStep10_Names));
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        transparencySpinner.setAdapter(spinnerArrayAdapter);
        // Position 2 is 20 percent, the default transparency set below.
        transparencySpinner.setSelection(2);
        transparencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition,
                                       long selectedId)
            {
                // Each position adds 10 percent, e.g. position 3 gives 30.
                transparency = selectedItemPosition * 10;
                noteAdapter.setSelectedBackgroundColor(buildBackgroundColor());
                noteAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        Spinner spinnerMode = (Spinner) findViewById(R.id.spinnerMode);
        ArrayAdapter<CharSequence> adapterMode = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.modeNames));
        adapterMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMode.setAdapter(adapterMode);
        // The spinner position is used directly as the mode value, so modeWidget (2) preselects
        // the third entry.
        spinnerMode.setSelection(modeWidget);
        spinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId)
            {
                mode = selectedItemPosition;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // по умолчанию белый цвет, без фона
        textColor = "#FFFFFF";
        backgroundColor = "#00000000";
        textSize = spinnerTextSize.getSelectedItem().toString();
        mode = modeWidget;
        transparency = 20;

        ListView listView = (ListView) findViewById(R.id.listView);

        // Seeded with the same defaults the spinners start on, so the list preview matches them
        // before any spinner reports a selection.
        noteAdapter = new WidgetNoteAdapter(this, foundNotes);
        noteAdapter.setSelectedTextColor(textColor);
        noteAdapter.setSelectedBackgroundColor(buildBackgroundColor());
        noteAdapter.setSelectedTextSize(textSize);

        listView.setAdapter(noteAdapter);
        // Tapping a hit only records and highlights it; the add button commits it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId)
            {
                selectedPosition = selectedItemPosition;
                noteAdapter.setSelectedPosition(selectedItemPosition);
                noteAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.imageButtonFind).setOnClickListener(searchClickListener);
        findViewById(R.id.buttonAdd).setOnClickListener(addClickListener);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a valid widget id nothing can be configured, so the screen closes with the
        // canceled result already set.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            finish();
            return;
        }

        // Prefills the search with the title already bound to this widget, so reconfiguring can
        // start by finding the current note.
        String title = WidgetNoteConfigureActivity.getSavedTitle(this, widgetId);
        if (title != null)
        {
            searchField.setText(title);
        }

        // If the tree is not loaded yet, an unencrypted database or an already pending password is
        // loaded at once. Otherwise the password dialog asks first, and its callbacks either load
        // the database or close the screen.
        if (MainApplication.getCurrentNote() == null)
        {
            if (CommonUtils.pendingText != null || !NoteStorage.getInstance().hasEncryptedDatabase())
            {
                handleOpenResult();
            }
            else
            {
                showPasswordDialog();
            }
        }
    }
}
