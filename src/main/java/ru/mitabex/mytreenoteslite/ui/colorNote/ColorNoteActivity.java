/*
 * Loads the current note's colour pairs, or a built-in palette when the note stores fewer than two
 * colour strings, and shows them through ColorNoteAdapter, which shares the same colorList
 * instance and keeps the selected index. The selected pair is edited in place with three RGB seek
 * bars or a six-digit hex field, and the two radio buttons choose which side of the pair the
 * editor works on. refreshEditor copies the selected colour into the widgets, and applyColorChange
 * copies widget values back into the colour. Edits live only in colorList until saveColors writes
 * them to the note and its database, which happens only after the user confirms saving or picks a
 * pair with no unsaved changes. The chosen pair goes back to the caller as the hex extras
 * "colorText" and "colorBackground".
 */
package ru.mitabex.mytreenoteslite.ui.colorNote;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;

import ru.mitabex.mytreecommon.ColorScheme;
import ru.mitabex.mytreecommon.NoteStorage;
import ru.mitabex.mytreecommon.components.ScrollableToolbar;
import ru.mitabex.mytreecommon.dialog.ConfirmDialog;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.NoteUtils;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.SecureData;
import ru.mitabex.mytreenoteslite.settings.AppSettings;

/**
 * Lets the user pick, edit, add and delete colour pairs for the current note, then returns the
 * chosen pair to the caller. In every ColorScheme the foreground is the text colour and the
 * background is the row colour.
 */
public class ColorNoteActivity extends AppCompatActivity
        implements ConfirmDialog.ActionResultListener {

    /**
     * Bundle key for the whole working list, so edits that are not yet saved survive recreation of
     * the activity.
     */
    private static final String colorsListKey = "listColors";

    /**
     * Read for the theme, the icon size, the toolbar position and nothing else in this class.
     */
    private final AppSettings settings = MainApplication.getStorage();
    /**
     * Time in ms of the previous list tap, read and updated only by isDoubleTap; the initial 0
     * makes the first tap's delta far above 600 ms.
     */
    private long lastClickTime = 0;
    /**
     * Working copy of the pairs; the adapter keeps this very instance, so changes here show after
     * notifyDataSetChanged, and hasUnsavedChanges compares it with the note's stored list.
     */
    private ArrayList<ColorScheme> colorList;
    private ColorNoteAdapter adapter;
    private RadioButton radioTextColor;
    private RadioButton radioBackground;
    private SeekBar seekRed;
    private SeekBar seekGreen;
    private SeekBar seekBlue;
    private TextView textRed;
    private TextView textGreen;
    private TextView textBlue;
    private EditText editCode;

    /**
     * Toolbar button ids, matched by menuClickListener; menuIdSelect is also the glowing button.
     */
    private final int menuIdClose = 1000;
    private final int menuIdAdd = 1020;
    private final int menuIdDelete = 1030;
    private final int menuIdSelect = 1040;

    /**
     * Request codes passed to ConfirmDialog and handed back to onConfirmed, which uses them to
     * tell the select action from the back action.
     */
    private final int requestSelect = 1;
    private final int requestBack = 2;

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When NoteUtils.finishIfRequested returns true, no layout or listener is set up, so
        // nothing below may be relied on in that case.
        if (NoteUtils.finishIfRequested(this))
            return;

        // The theme is set before setContentView so the layout is inflated with it.
        setTheme(settings.isLightTheme() ? R.style.MyThemeLight : R.style.MyThemeDark);

        setContentView(R.layout.activity_color_note);
        ScrollableToolbar toolbar = new ScrollableToolbar(this);
        toolbar.setLargeIcon(settings.isLargeIcons());
        toolbar.setButtonGlowId(menuIdSelect);
        toolbar.setOnMenuItemClickListener(menuClickListener);

        // The close button goes at index 0, ahead of the buttons added after it.
        toolbar.addImageButtonAt(menuIdClose, R.drawable.icon_arrow_left, R.string.word_close, 0);
        toolbar.addImageButton(menuIdAdd, R.drawable.icon_add_plus, R.string.word_add);
        toolbar.addImageButton(menuIdDelete, R.drawable.icon_delete, R.string.word_delete);

        toolbar.addImageButton(menuIdSelect, R.drawable.icon_check,
                R.string.text_color_note_select_color);

        toolbar.attachToolbar(this, (LinearLayout) findViewById(R.id.LinearLayoutMain),
                settings.isToolbarAtBottom());

        // список цветов
        if (savedInstanceState != null) {
            // A restored list is used instead of the note's stored colours, which keeps unsaved
            // edits across rotation.
            colorList = (ArrayList<ColorScheme>) savedInstanceState.getSerializable(colorsListKey);
        } else {
            loadColors();
        }

        ListView listNote = (ListView) findViewById(R.id.listViewColorNote);
        // colorList must already be set here because the adapter holds this list itself; getView
        // inflates its own row layout.
        adapter = new ColorNoteAdapter(this, android.R.id.list, colorList);
        listNote.setAdapter(adapter);

        int idLvDivider = !settings.isLightTheme() ?
                R.color.lv_DividerColor_Dark : R.color.lv_DividerColor;
        listNote.setDivider(AppCompatResources.getDrawable(this, idLvDivider));
        listNote.setDividerHeight(1);

        listNote.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A second tap on the row that is already selected, within 600 ms, acts like the
                // select button.
                if (isDoubleTap(position)) {
                    confirmAndFinish();
                } else {
                    // A plain tap only moves the selection; refreshEditor then loads that pair's
                    // checked side into the editor.
                    adapter.setSelectedPosition(position);

                    refreshEditor();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // редактор контейнера цветов
        radioTextColor = (RadioButton) findViewById(R.id.rbTextColor);
        // Switching sides changes no colour; it only reloads the bars and the hex field from the
        // other side of the pair.
        radioTextColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshEditor();
            }
        });

        radioBackground = (RadioButton) findViewById(R.id.rbBackground);
        radioBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshEditor();
            }
        });

        seekRed = (SeekBar) findViewById(R.id.seekBarR);
        seekGreen = (SeekBar) findViewById(R.id.seekBarG);
        seekBlue = (SeekBar) findViewById(R.id.seekBarB);

        textRed = (TextView) findViewById(R.id.tvColorR);
        textGreen = (TextView) findViewById(R.id.tvColorG);
        textBlue = (TextView) findViewById(R.id.tvColorB);

        editCode = (EditText) findViewById(R.id.etTextCode);
        editCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                int position = adapter.getSelectedPosition();

                // Only exactly six characters (after trimming) are applied, so a partly typed code
                // changes nothing: "ff00" is ignored, while "ff0080" becomes "#ff0080".
                if (s.toString().trim().length() == 6 && position >= 0) {
                    ColorScheme color = colorList.get(position);

                    // The text-colour radio writes the foreground. The "#" prefix is added here.
                    if (radioTextColor.isChecked())
                        color.setForegroundColor("#" + editCode.getText());
                    else if (radioBackground.isChecked())
                        color.setBackgroundColor("#" + editCode.getText());

                    // Id -1 sends applyColorChange to its hex branch, which takes the colour from
                    // the field on the checked side.
                    applyColorChange(-1, 0);

                    // refreshEditor moves the bars to the new components; it rewrites the field
                    // only when the stored hex differs from it, so this watcher is not entered
                    // again for matching text.
                    refreshEditor();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // One listener serves all three bars and tells them apart by view id.
        seekRed.setOnSeekBarChangeListener(seekBarListener);
        seekGreen.setOnSeekBarChangeListener(seekBarListener);
        seekBlue.setOnSeekBarChangeListener(seekBarListener);

        // выбрать цвет из списка по цветам, переданным в запросе
        // Only on the first start: a restored list already holds the pair, and its selection is
        // restored in onRestoreInstanceState.
        if (savedInstanceState == null && getIntent() != null) {
            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {

                // Empty defaults make a missing extra fail the length-7 test, so no search or
                // insert happens.
                String cCode = "";
                String cBackground = "";

                if (bundle.containsKey("colorText")) {
                    cCode = bundle.getString("colorText", "");
                }

                if (bundle.containsKey("colorBackground")) {
                    cBackground = bundle.getString("colorBackground", "");
                }

                // index starts at -1 and is increased before each comparison, so on a match it
                // holds that item's position; for example a match on the third item leaves 2.
                int index = -1;
                boolean colorIsFound = false;

                // Seven characters means "#" plus six hex digits; otherwise index stays -1, and
                // the default selection of row 0 below applies.
                if (cCode.length() == 7 && cBackground.length() == 7) {
                    for (ColorScheme item : colorList) {

                        index++;

                        // This is exact string equality, so the letter case of the hex digits
                        // matters.
                        if (item.getForegroundHex().equals(cCode)
                                && item.getBackgroundHex().equals(cBackground)) {
                            colorIsFound = true;
                            break;
                        }
                    }

                    // A pair that is not in the list is put at the top and selected, so the list
                    // then differs from the stored one and hasUnsavedChanges reports true.
                    if (!colorIsFound) {
                        ColorScheme colorScheme = new ColorScheme(cCode, cBackground);
                        colorList.add(0, colorScheme);
                        index = 0;
                    } else {
                        // Scrolls the list to the matching row.
                        listNote.setSelection(index);
                    }
                }

                // setSelectedPosition turns an index at or past the list size into -1.
                adapter.setSelectedPosition(index);
            }
        }

        // редактора цветов активен, если список непуст
        if (colorList.size() > 0) {
            setEditorVisibility(View.VISIBLE);

            // выбрать первый элемент в списке по-умолчанию
            if (adapter.getSelectedPosition() < 0) {
                adapter.setSelectedPosition(0);
            }
        }

        // Fills the bars and the hex field; each setProgress it makes reaches seekBarListener with
        // fromUser false.
        refreshEditor();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so a saved selection replaces the default chosen there.
        if (savedInstanceState.containsKey("lvSelectedPosition")) {
            // Restores the selection saved in onSaveInstanceState.
            adapter.setSelectedPosition(savedInstanceState.getInt("lvSelectedPosition"));
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // список выделен?
        int lvSelectedItem = adapter.getSelectedPosition();
        // No selection (-1) is not saved, so after restore the default picked in onCreate stays.
        if (lvSelectedItem >= 0) {
            outState.putInt("lvSelectedPosition", lvSelectedItem);
        }

        outState.putSerializable(colorsListKey, colorList);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // The dialog offers yes, no and cancel; the answer arrives in onConfirmed with
        // requestBack.
        if (hasUnsavedChanges()) {
            new ConfirmDialog(requestBack, R.drawable.ic_warning,
                            R.string.dialog_title_save_modified_data, 0,
                            R.string.word_yes, R.string.word_no, R.string.word_cancel)
                    .show(getFragmentManager(), "colorNoteSave");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfirmed(int requestCode, int decision) {
        // Yes: selecting saves and returns the pair, while back saves and finishes without calling
        // setResult.
        if (decision == DialogInterface.BUTTON_POSITIVE) {
            switch (requestCode) {
                case requestSelect:
                    finishWithResult(true);
                    break;

                case requestBack:
                    saveColors();
                    finish();
                    break;
            }
        }

        // No: selecting returns the pair without saving, and back discards the edits and cancels;
        // any other decision, such as cancel, leaves the activity open.
        if (decision == DialogInterface.BUTTON_NEGATIVE) {
            switch (requestCode) {
                case requestSelect:
                    finishWithResult(false);
                    break;

                case requestBack:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }
        }
    }

    /**
     * Used by the select button and by a double tap; asks whether to save only when the list
     * differs from the stored one.
     */
    private void confirmAndFinish() {
        if (hasUnsavedChanges()) {
            new ConfirmDialog(requestSelect, R.drawable.ic_warning,
                            R.string.dialog_title_save_modified_data, 0,
                            R.string.word_yes, R.string.word_no, R.string.word_cancel)
                    .show(getFragmentManager(), "colorNoteSelect");
        } else {
            finishWithResult(true);
        }
    }

    /**
     * With saveChanges true the list is written to the note first; a selected pair is returned as
     * hex extras with RESULT_OK, and with no selection the result is RESULT_CANCELED, although
     * saving still happens.
     */
    private void finishWithResult(boolean saveChanges) {
        boolean colorChoosed = false;

        int selectedItem = adapter.getSelectedPosition();

        // выделен цвет в списке?
        if (selectedItem >= 0 && colorList.size() > 0) {

            if (saveChanges)
                saveColors();

            ColorScheme color = colorList.get(selectedItem);

            Intent result = new Intent();
            result.putExtra("colorText", color.getForegroundHex());
            result.putExtra("colorBackground", color.getBackgroundHex());
            setResult(RESULT_OK, result);

            colorChoosed = true;
        }

        if (!colorChoosed) {
            if (saveChanges)
                saveColors();

            setResult(RESULT_CANCELED);
        }

        finish();
    }

    // выбор клавиши панели
    private final ScrollableToolbar.OnMenuItemClickListener menuClickListener =
            new ScrollableToolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
                        case menuIdClose:
                            // Closing goes through the same unsaved-changes check as the back key.
                            onBackPressed();
                            return true;

                        case menuIdAdd:
                            addColor();
                            return true;

                        case menuIdDelete:
                            deleteColor();
                            return true;

                        case menuIdSelect:
                            confirmAndFinish();
                            return true;
                    }

                    // Any other id is reported as not handled.
                    return false;
                }
            };

    /**
     * Runs both for user drags and for refreshEditor's setProgress calls, which pass the colour's
     * own component values.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    switch (seekBar.getId()) {
                        case R.id.seekBarR:
                            textRed.setText(String.valueOf(progress));
                            break;

                        case R.id.seekBarG:
                            textGreen.setText(String.valueOf(progress));
                            break;

                        case R.id.seekBarB:
                            textBlue.setText(String.valueOf(progress));
                            break;
                    }

                    // A value set by refreshEditor equals the component already stored, so the
                    // colour stays the same; a drag replaces that one channel.
                    applyColorChange(seekBar.getId(), progress);

                    // After a drag, refreshEditor updates the hex field and the other bars; it is
                    // skipped when refreshEditor itself caused the call.
                    if (fromUser)
                        refreshEditor();

                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }
            };

    /**
     * Replaces one channel of the checked side of the selected pair, or with id -1 copies "#" plus
     * the hex field; any other id, no selection, or no checked radio changes nothing. Example:
     * foreground #102030 with red moved to 255 gives Color.rgb(255, 0x20, 0x30), that is #ff2030,
     * and Color.rgb always sets alpha to 255.
     */
    private void applyColorChange(int idComponent, int progress) {
        int position = adapter.getSelectedPosition();
        if (colorList != null) {
            if (position < 0 || colorList.size() == 0) {
                return;
            }
        } else {
            return;
        }

        ColorScheme color = colorList.get(position);

        if (radioTextColor.isChecked()) {
            int colorText = color.getForegroundColor();
            // BLACK is only a starting value; each case that reaches the setter overwrites it.
            int colorNew = Color.BLACK;

            switch (idComponent) {
                case R.id.seekBarR:
                    colorNew = Color.rgb(progress, Color.green(colorText), Color.blue(colorText));

                    break;

                case R.id.seekBarG:
                    colorNew = Color.rgb(Color.red(colorText), progress, Color.blue(colorText));
                    break;

                case R.id.seekBarB:
                    colorNew = Color.rgb(Color.red(colorText), Color.green(colorText), progress);
                    break;

                case -1:
                    color.setForegroundColor("#" + editCode.getText());
                    return;

                default:
                    return;
            }

            color.setForegroundColor(colorNew);
        } else if (radioBackground.isChecked()) {
            int colorBackground = color.getBackgroundColor();
            int colorNew = Color.BLACK;

            switch (idComponent) {
                case R.id.seekBarR:
                    colorNew = Color.rgb(progress, Color.green(colorBackground), Color.blue(colorBackground));
                    break;

                case R.id.seekBarG:
                    colorNew = Color.rgb(Color.red(colorBackground), progress, Color.blue(colorBackground));
                    break;

                case R.id.seekBarB:
                    colorNew = Color.rgb(Color.red(colorBackground), Color.green(colorBackground), progress);
                    break;

                case -1:
                    color.setBackgroundColor("#" + editCode.getText());
                    return;

                default:
                    return;
            }

            color.setBackgroundColor(colorNew);
        }
    }

    /**
     * Returns true when less than 600 ms have passed since the last tap and the tapped row is
     * already selected; the time is recorded on every call. Example: a tap on row 3 at 1000 ms
     * selects it, and a tap on row 3 at 1400 ms gives 400 < 600 and returns true, while row 4 at
     * 1400 ms returns false.
     */
    private boolean isDoubleTap(int position) {
        long currentTime = System.currentTimeMillis();
        long timeDelta = currentTime - lastClickTime;

        boolean result = (timeDelta < 600) && (position == adapter.getSelectedPosition());
        lastClickTime = currentTime;

        return result;
    }

    /**
     * Shows or hides all editor widgets together, so they are never partly visible.
     */
    private void setEditorVisibility(int status) {
        radioTextColor.setVisibility(status);
        radioBackground.setVisibility(status);

        seekRed.setVisibility(status);
        seekGreen.setVisibility(status);
        seekBlue.setVisibility(status);

        textRed.setVisibility(status);
        textGreen.setVisibility(status);
        textBlue.setVisibility(status);

        editCode.setVisibility(status);
    }

    /**
     * Copies the checked side of the selected pair into the hex field and the bars, and hides the
     * editor when the list is null or empty or nothing is selected.
     */
    private void refreshEditor() {
        int position = adapter.getSelectedPosition();
        if (colorList != null) {
            if (position < 0 || colorList.size() == 0) {
                setEditorVisibility(View.INVISIBLE);
                return;
            }
        } else {
            setEditorVisibility(View.INVISIBLE);
            return;
        }

        ColorScheme color = colorList.get(position);
        int currentColor;

        if (radioTextColor.isChecked()) {
            currentColor = color.getForegroundColor();

            // The caret is saved because setText moves it; it is put back after the new text is
            // set.
            int caretPos = editCode.getSelectionStart();
            // "#" is removed so the field holds just the six digits that the text watcher expects.
            String foregroundHex = color.getForegroundHex().replace("#", "");
            String editText = editCode.getText().toString();

            // Text that already matches is not set again, which would re-fire the watcher and move
            // the caret.
            if (!foregroundHex.equals(editText)) {
                editCode.setText(foregroundHex);
                editCode.setSelection(caretPos);
            }
        } else if (radioBackground.isChecked()) {
            currentColor = color.getBackgroundColor();

            int caretPos = editCode.getSelectionStart();
            String backgroundHex = color.getBackgroundHex().replace("#", "");
            String editText = editCode.getText().toString();

            if (!backgroundHex.equals(editText)) {
                editCode.setText(backgroundHex);
                editCode.setSelection(caretPos);
            }
        } else {
            // With neither radio checked the bars and field are left as they are.
            return;
        }

        // Only channels that differ are set; each setProgress fires seekBarListener, which also
        // updates the label.
        if (Color.red(currentColor) != seekRed.getProgress()) {
            seekRed.setProgress(Color.red(currentColor));
            textRed.setText(String.valueOf(Color.red(currentColor)));
        }

        if (Color.green(currentColor) != seekGreen.getProgress()) {
            seekGreen.setProgress(Color.green(currentColor));
            textGreen.setText(String.valueOf(Color.green(currentColor)));
        }

        if (Color.blue(currentColor) != seekBlue.getProgress()) {
            seekBlue.setProgress(Color.blue(currentColor));
            textBlue.setText(String.valueOf(Color.blue(currentColor)));
        }
    }

    // загрузить список цветов
    private void loadColors() {
        // Stored colours are a flat list alternating text and row colour; for example ["#000000",
        // "#ffffff", "#ff0000", "#00ff00"] gives two pairs.
        colorList = new ArrayList<>();
        ArrayList<String> list = MainApplication.getCurrentNote().getRoot().getColors();
        ColorScheme color;

        // With fewer than two stored strings the built-in palette is used, and because it differs
        // from the stored list hasUnsavedChanges reports true.
        if (list.size() >= 2) {
            // The condition i + 2 <= size keeps only complete pairs; with five strings, i takes 0
            // and 2, and the fifth string is dropped.
            for (int i = 0; list.size() >= i + 2; i += 2) {
                color = new ColorScheme();
                color.setForegroundColor(list.get(i));
                color.setBackgroundColor(list.get(i + 1));

                colorList.add(color);
            }
        } else {
            // сделать цвета по умолчанию
            colorList.add(new ColorScheme("#ffffff", "#006064"));
            colorList.add(new ColorScheme("#ffffff", "#00838f"));
            colorList.add(new ColorScheme("#000000", "#00bcd4"));
            colorList.add(new ColorScheme("#000000", "#00ffff"));
            colorList.add(new ColorScheme("#000000", "#80deea"));

            colorList.add(new ColorScheme("#ffffff", "#004D40"));
            colorList.add(new ColorScheme("#ffffff", "#00695c"));
            colorList.add(new ColorScheme("#ffffff", "#008B8B"));
            colorList.add(new ColorScheme("#ffffff", "#009688"));
            colorList.add(new ColorScheme("#000000", "#00BFA5"));
            colorList.add(new ColorScheme("#000000", "#80cbc4"));

            colorList.add(new ColorScheme("#ffffff", "#1B5E20"));
            colorList.add(new ColorScheme("#ffffff", "#008000"));
            colorList.add(new ColorScheme("#ffffff", "#2e7d32"));
            colorList.add(new ColorScheme("#000000", "#4caf50"));
            colorList.add(new ColorScheme("#000000", "#00C853"));
            colorList.add(new ColorScheme("#000000", "#00ff00"));
            colorList.add(new ColorScheme("#000000", "#a5d6a7"));

            colorList.add(new ColorScheme("#ffffff", "#33691E"));
            colorList.add(new ColorScheme("#ffffff", "#558b2f"));
            colorList.add(new ColorScheme("#000000", "#8bc34a"));
            colorList.add(new ColorScheme("#000000", "#64DD17"));
            colorList.add(new ColorScheme("#000000", "#c5e1a5"));

            colorList.add(new ColorScheme("#ffffff", "#304FFE"));
            colorList.add(new ColorScheme("#ffffff", "#1A237E"));
            colorList.add(new ColorScheme("#ffffff", "#283593"));
            colorList.add(new ColorScheme("#ffffff", "#3f51b5"));
            colorList.add(new ColorScheme("#000000", "#9fa8da"));

            colorList.add(new ColorScheme("#ffffff", "#000080"));
            colorList.add(new ColorScheme("#ffffff", "#0000ff"));
            colorList.add(new ColorScheme("#ffffff", "#2962FF"));
            colorList.add(new ColorScheme("#ffffff", "#0D47A1"));
            colorList.add(new ColorScheme("#ffffff", "#1565c0"));
            colorList.add(new ColorScheme("#ffffff", "#2196f3"));
            colorList.add(new ColorScheme("#000000", "#90caf9"));

            colorList.add(new ColorScheme("#ffffff", "#01579B"));
            colorList.add(new ColorScheme("#ffffff", "#0277bd"));
            colorList.add(new ColorScheme("#000000", "#03a9f4"));
            colorList.add(new ColorScheme("#000000", "#81d4fa"));

            colorList.add(new ColorScheme("#000000", "#827717"));
            colorList.add(new ColorScheme("#000000", "#9e9d24"));
            colorList.add(new ColorScheme("#000000", "#cddc39"));
            colorList.add(new ColorScheme("#000000", "#AEEA00"));
            colorList.add(new ColorScheme("#000000", "#e6ee9c"));

            colorList.add(new ColorScheme("#000000", "#F57F17"));
            colorList.add(new ColorScheme("#000000", "#f9a825"));
            colorList.add(new ColorScheme("#000000", "#FFD600"));
            colorList.add(new ColorScheme("#000000", "#ffeb3b"));
            colorList.add(new ColorScheme("#000000", "#fff59d"));
            colorList.add(new ColorScheme("#000000", "#ffff00"));

            colorList.add(new ColorScheme("#ffffff", "#FF6F00"));
            colorList.add(new ColorScheme("#ffffff", "#ff8f00"));
            colorList.add(new ColorScheme("#000000", "#ffc107"));
            colorList.add(new ColorScheme("#000000", "#ffe082"));

            colorList.add(new ColorScheme("#ffffff", "#E65100"));
            colorList.add(new ColorScheme("#ffffff", "#ef6c00"));
            colorList.add(new ColorScheme("#000000", "#ff9800"));
            colorList.add(new ColorScheme("#000000", "#ffcc80"));

            colorList.add(new ColorScheme("#ffffff", "#BF360C"));
            colorList.add(new ColorScheme("#ffffff", "#DD2C00"));
            colorList.add(new ColorScheme("#ffffff", "#d84315"));
            colorList.add(new ColorScheme("#ffffff", "#ff5722"));
            colorList.add(new ColorScheme("#000000", "#ffab91"));

            colorList.add(new ColorScheme("#ffffff", "#800000"));
            colorList.add(new ColorScheme("#ffffff", "#B71C1C"));
            colorList.add(new ColorScheme("#ffffff", "#D50000"));
            colorList.add(new ColorScheme("#ffffff", "#ff0000"));
            colorList.add(new ColorScheme("#ffffff", "#c62828"));
            colorList.add(new ColorScheme("#ffffff", "#f44336"));
            colorList.add(new ColorScheme("#000000", "#ef9a9a"));

            colorList.add(new ColorScheme("#ffffff", "#880E4F"));
            colorList.add(new ColorScheme("#ffffff", "#ad1457"));
            colorList.add(new ColorScheme("#ffffff", "#C51162"));
            colorList.add(new ColorScheme("#ffffff", "#e91e63"));
            colorList.add(new ColorScheme("#000000", "#f48fb1"));

            colorList.add(new ColorScheme("#ffffff", "#ff00ff"));
            colorList.add(new ColorScheme("#ffffff", "#AA00FF"));
            colorList.add(new ColorScheme("#ffffff", "#4A148C"));
            colorList.add(new ColorScheme("#ffffff", "#6a1b9a"));
            colorList.add(new ColorScheme("#ffffff", "#800080"));
            colorList.add(new ColorScheme("#ffffff", "#9c27b0"));
            colorList.add(new ColorScheme("#000000", "#ce93d8"));

            colorList.add(new ColorScheme("#ffffff", "#6200EA"));
            colorList.add(new ColorScheme("#ffffff", "#311B92"));
            colorList.add(new ColorScheme("#ffffff", "#4527a0"));
            colorList.add(new ColorScheme("#ffffff", "#673ab7"));
            colorList.add(new ColorScheme("#000000", "#b39ddb"));

            colorList.add(new ColorScheme("#ffffff", "#3E2723"));
            colorList.add(new ColorScheme("#ffffff", "#4e342e"));
            colorList.add(new ColorScheme("#ffffff", "#795548"));
            colorList.add(new ColorScheme("#000000", "#bcaaa4"));

            colorList.add(new ColorScheme("#ffffff", "#212121"));
            colorList.add(new ColorScheme("#ffffff", "#424242"));
            colorList.add(new ColorScheme("#ffffff", "#808080"));
            colorList.add(new ColorScheme("#000000", "#9e9e9e"));
            colorList.add(new ColorScheme("#000000", "#c0c0c0"));
            colorList.add(new ColorScheme("#000000", "#eeeeee"));

            colorList.add(new ColorScheme("#ffffff", "#263238"));
            colorList.add(new ColorScheme("#ffffff", "#37474f"));
            colorList.add(new ColorScheme("#ffffff", "#607d8b"));
            colorList.add(new ColorScheme("#000000", "#b0bec5"));
        }
    }

    // сохранить список цветов
    private void saveColors() {
        // Writes the same alternating layout that loadColors reads; an empty list is stored as
        // null.
        ArrayList<String> colorsText = new ArrayList<>();
        if (colorList.size() > 0) {
            for (ColorScheme item : colorList) {
                colorsText.add(item.getForegroundHex());
                colorsText.add(item.getBackgroundHex());
            }
        } else {
            colorsText = null;
        }

        MainApplication.getCurrentNote().getRoot().setColors(colorsText);
        // Saves the whole current note, passing the time from SecureData.
        NoteStorage.getInstance().saveDatabase(MainApplication.getCurrentNote(), SecureData.getInstance().currentTimeMillis());
    }

    /**
     * Inserts a copy of the selected pair just after it and selects the copy; when the list is
     * empty or nothing is selected, a default pair is appended and row 0 is selected, which is the
     * new pair only when the list was empty.
     */
    private void addColor() {
        ColorScheme colorScheme;

        int position = adapter.getSelectedPosition();
        if (colorList.size() > 0 && position >= 0) {
            ColorScheme sourceColor = colorList.get(position);
            colorScheme = new ColorScheme(sourceColor.getForegroundHex(), sourceColor.getBackgroundHex());
            position++;
            colorList.add(position, colorScheme);
        } else {
            colorList.add(new ColorScheme("#000000", "#80deea"));
            // The editor is shown again, since removing the last pair hid it.
            setEditorVisibility(View.VISIBLE);
            position = 0;
        }

        adapter.setSelectedPosition(position);

        refreshEditor();
        adapter.notifyDataSetChanged();
    }

    /**
     * Compares the working list with the stored flat list pair by pair; it returns true on a size
     * mismatch, on the first differing string, for an empty working list, or when any exception is
     * thrown. Example: stored ["#000000", "#80deea"] and one pair #000000/#80deea give false.
     */
    private boolean hasUnsavedChanges() {
        boolean hasChanges = false;

        try {
            ArrayList<String> savedList = MainApplication
                    .getCurrentNote().getRoot().getColors();

            if (colorList.size() > 0) {
                // проверить размеры массивов
                if (savedList.size() != colorList.size() * 2) {
                    return true;
                }

                // The loop stops at the first pair that differs.
                for (int i = 0; i < colorList.size(); i++) {
                    String bufColor = colorList.get(i).getForegroundHex();

                    if (!bufColor.equals(savedList.get(i * 2))) {
                        hasChanges = true;
                    } else {
                        bufColor = colorList.get(i).getBackgroundHex();

                        if (bufColor.equals(savedList.get(i * 2 + 1))) {
                            hasChanges = false;
                        } else {
                            hasChanges = true;
                        }
                    }

                    if (hasChanges)
                        break;
                }

                return hasChanges;
            }
        } catch (Exception e) {
            // при ошибке список считается изменённым
        }

        // Reached only for an empty working list or after an exception, so both count as changed.
        return true;
    }

    /**
     * Removes the selected pair; the selection stays on the same index, which now holds the next
     * pair, moves to the last row when the last one was removed, or becomes -1 when the list is
     * empty. Example: with 3 pairs, deleting index 2 leaves 2 pairs with index 1 selected.
     */
    private void deleteColor() {
        int position = adapter.getSelectedPosition();
        if (position < 0 || colorList.size() == 0) {
            return;
        }

        colorList.remove(position);

        if (colorList.size() > 0) {
            if (position >= colorList.size()) {
                position = colorList.size() - 1;
            }
        } else {
            position = -1;
        }

        adapter.setSelectedPosition(position);

        // With position -1, refreshEditor hides the editor.
        refreshEditor();
        adapter.notifyDataSetChanged();
    }
}
