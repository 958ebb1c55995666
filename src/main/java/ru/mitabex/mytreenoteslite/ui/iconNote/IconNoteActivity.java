/*
 * Lets the user choose an icon from a grid filtered by category and pick or edit its color from a
 * palette, then returns the icon name and color to the caller. Every color change goes through
 * applyColor. It keeps the palette entry, the RGB sliders, the hex field and the preview in step,
 * and skips whichever control started the change. The palette is stored on the current note's root
 * and written to the database through saveNote only when its de-duplicated form differs from what
 * is stored. The filter, tab, icon and color are kept in SharedPreferences in onPause and read
 * back in onCreate. The instance-state bundle carries the selection and the palette across
 * recreation, and it takes priority over the intent and the preferences.
 */
package ru.mitabex.mytreenoteslite.ui.iconNote;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.NoteStorage;
import ru.mitabex.mytreecommon.components.ScrollableToolbar;
import ru.mitabex.mytreecommon.dialog.ConfirmDialog;
import ru.mitabex.mytreenoteslite.IconHelper;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.SecureData;
import ru.mitabex.mytreenoteslite.NoteUtils;
import ru.mitabex.mytreenoteslite.settings.AppSettings;

public class IconNoteActivity extends AppCompatActivity implements ConfirmDialog.ActionResultListener {
    /**
     * Bundle keys used by onSaveInstanceState and read back at the start of onCreate.
     */
    private final String listKey = "listIconColors";
    private final String currentColorKey = "currentColor";
    private final String currentIconKey = "currentIcon";
    /**
     * Passed to ConfirmDialog in onBackPressed and checked in onConfirmed, so only that dialog's
     * answer is handled there.
     */
    private final int dialogRequestCode = 1;

    private final AppSettings settings = MainApplication.getStorage();
    private ScrollableToolbar toolbar;

    private GridView colorGrid;
    private ColorBoxAdapter colorAdapter;

    private ImageView iconPreview;
    private SeekBar redSeekBar, greenSeekBar, blueSeekBar;
    private TextView redValueView, greenValueView, blueValueView;
    private EditText hexCodeEdit;

    private ArrayList<String> colorList;
    private IconGridAdapter iconAdapter;
    private TabHost tabHost;

    /**
     * Set while code itself checks or clears the radio groups, so that the groups' listeners
     * return early instead of filtering again or clearing the other group.
     */
    private boolean updatingFilter = false;
    /**
     * Read from the intent under NoteUtils.keyOne, defaulting to "CE". When it equals "IS", the
     * add and delete buttons, the color and edit tabs and the row icon are hidden, and Back leaves
     * without the save prompt.
     */
    private String mode;

    /**
     * Идентификаторе меню в панели задач
     */
    private final int menuClose = 1000;
    /**
     * These ids are constant ints, which lets them serve as case labels in the toolbar listener's
     * switch.
     */
    private final int menuAdd = 1020;
    private final int menuDelete = 1030;
    private final int menuSave = 1040;
    private final int menuShowTabs = 1050;
    /**
     * Скрыть вкладки
     */
    private final int menuHideTabs = 1060;

    private final ScrollableToolbar.OnMenuItemClickListener toolbarListener = new ScrollableToolbar.OnMenuItemClickListener() {
        /**
         * Обработчик нажатия на пунк меню
         *
         * @param menuItem пункт меню
         * @return true если обработка прошла успешно
         */
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case menuClose:
                    onBackPressed();
                    return true;
                case menuSave:
                    // Because of the short-circuit, saveNote runs only when the palette differs
                    // from the stored one. A failed save returns true without finishing, leaving
                    // the user on the screen after saveNote's toast.
                    if (hasColorsChanged() && !saveNote()) {
                        return true;
                    }
                    //передаем ответ, если изменений нет или сохранение прошло успешно
                    Intent intent = new Intent();
                    // The caller reads the result under these two extra names; selectedColor is in
                    // "#RRGGBB" form.
                    intent.putExtra("iconName", selectedIcon);
                    intent.putExtra("iconColor", selectedColor);
                    setResult(RESULT_OK, intent);
                    finish();
                    return true;
                case menuDelete:
                    //Удаляем из списка выбранный цвет
                    if (colorAdapter.getSelectedPosition() > -1) {
                        colorList.remove(colorAdapter.getSelectedPosition());
                        //устанавливаем первый цвет выделенным или цвет по умолчанию
                        String color;
                        // After removal the first entry becomes selected. For example, palette [A,
                        // B, C] with B selected becomes [A, C], and A is selected and applied. An
                        // emptied palette has no selection and falls back to the default color.
                        if (colorList.size() > 0) {
                            colorAdapter.setSelectedPosition(0);
                            colorAdapter.notifyDataSetChanged();
                            scrollColorTo(0);
                            color = colorList.get(0);
                        } else {
                            colorAdapter.setSelectedPosition(-1);
                            colorAdapter.notifyDataSetChanged();
                            color = "#008B8B";
                        }
                        // Passing 1 leaves the palette untouched, so the fallback color is not
                        // written into any entry.
                        applyColor(color, 1);
                    }
                    return true;
                case menuAdd:
                    // A new entry always starts as the default color and is appended. With three
                    // entries, position becomes 3, and that new entry is selected, scrolled to and
                    // applied.
                    colorList.add("#008B8B");
                    int position = colorList.size() - 1;
                    colorAdapter.setSelectedPosition(position);
                    colorAdapter.notifyDataSetChanged();
                    scrollColorTo(position);
                    applyColor(colorList.get(position), 1);

                    return true;
                case menuShowTabs:
                    // This item shows the tab host and swaps itself for menuHideTabs. Add and delete
                    // appear only on the color tab.
                    tabHost.setVisibility(View.VISIBLE);
                    toolbar.setItemVisible(menuShowTabs, false);
                    toolbar.setItemVisible(menuHideTabs, true);

                    try {
                        // Add and delete are shown only when the current tab is the color tab; any
                        // exception while reading the tag hides both.
                        if (tabHost.getCurrentTabTag().equals(getResources().getString(R.string.word_color))) {
                            toolbar.setItemVisible(menuAdd, true);
                            toolbar.setItemVisible(menuDelete, true);
                        } else {
                            toolbar.setItemVisible(menuAdd, false);
                            toolbar.setItemVisible(menuDelete, false);
                        }
                    } catch (Exception e) {
                        toolbar.setItemVisible(menuAdd, false);
                        toolbar.setItemVisible(menuDelete, false);
                    }

                    return true;
                case menuHideTabs:
                    resetToolbar();
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Обработчик, для отслеживания движения ползунков
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // The value label is refreshed for every progress change, including those made by
        // applyColor through setProgress.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            //Сначала установим значения
            switch (seekBar.getId()) {
                case R.id.seekBarR:
                    redValueView.setText(String.valueOf(progress));
                    break;
                case R.id.seekBarG:
                    greenValueView.setText(String.valueOf(progress));
                    break;
                case R.id.seekBarB:
                    blueValueView.setText(String.valueOf(progress));
                    break;
            }
            //а потом назначим цвет, если он изменен пользователем
            if (fromUser) {
                // The color is rebuilt only for user drags, so the setProgress calls inside
                // applyColor do not loop back. For example, with "#102030" and the red bar moved
                // to 255, Color.rgb gives red FF with 20 and 30 kept, and the result is formatted
                // as "#FF2030".
                int color = Color.parseColor(selectedColor);
                switch (seekBar.getId()) {
                    case R.id.seekBarR:
                        color = Color.rgb(progress, Color.green(color), Color.blue(color));
                        break;
                    case R.id.seekBarG:
                        color = Color.rgb(Color.red(color), progress, Color.blue(color));
                        break;
                    case R.id.seekBarB:
                        color = Color.rgb(Color.red(color), Color.green(color), progress);
                        break;
                }
                // The mask drops the alpha byte and %06X pads to six upper-case hex digits.
                // Passing 2 keeps the bar being dragged from being reset.
                applyColor(String.format("#%06X", (0xFFFFFF & color)), 2);
            }
        }

        @SuppressWarnings("unused")
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            //Путо.
        }

        @SuppressWarnings("unused")
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            //Путо.
        }
    };

    /**
     * Обработчик группы радиокнопок
     */
    private final RadioGroup.OnCheckedChangeListener filterListener = new RadioGroup.OnCheckedChangeListener() {
        // The two groups act as one set of category buttons: checking one clears the other.
        // clearCheck fires the other group's listener, and the flag makes that listener return at
        // once instead of filtering with -1 and clearing this group back.
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            //Иначе это будет вызываться многократно и тормозить все, если выделение устанавливается выше в коде
            if (updatingFilter)
                return;

            updatingFilter = true;
            filterByCategory(checkedId);
            filterGroup2.clearCheck();
            updatingFilter = false;
        }
    };

    /**
     * Both groups hold category radio buttons; filterByCategory accepts ids from either one.
     */
    private RadioGroup filterGroup, filterGroup2;

    private final RadioGroup.OnCheckedChangeListener filterListener2 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            //Иначе это будет вызываться многократно и тормозить все, если выделение устанавливается выше в коде
            if (updatingFilter)
                return;

            updatingFilter = true;
            filterByCategory(checkedId);
            filterGroup.clearCheck();
            updatingFilter = false;
        }
    };
    /**
     * The current choice returned to the caller; selectedColor must be a "#RRGGBB" string, because
     * applyColor parses it and strips its first character.
     */
    private String selectedIcon, selectedColor;

    /**
     * Применяет цвет к нужным элементам интерфейса, которые не были изменены
     *
     * @param color    цвет в формате #FFFFFF
     * @param notApply идентификатор контрола, который не должен быть затронут
     */
    private void applyColor(String color, int notApply) {
        // notApply names the control that started the change: 1 for the palette, 2 for the sliders
        // and 3 for the hex field. selectedColor is assigned first, so the hex watcher finds the
        // text equal to it and does not apply it again.
        selectedColor = color;

        // The selected palette entry is overwritten in place, so editing with the sliders or the
        // hex field changes that palette color. With no selection, the palette stays as it is.
        if (notApply != 1) {
            //установим цвет в списке
            int position = colorAdapter.getSelectedPosition();
            if (position >= 0) {
                colorList.set(position, selectedColor);
                colorAdapter.notifyDataSetChanged();
            }
        }

        // setProgress here reaches onProgressChanged with fromUser false, which updates only the
        // number labels.
        if (notApply != 2) {
            int selectedColorInt = Color.parseColor(selectedColor);
            //установим цвет на ползунках
            redSeekBar.setProgress(Color.red(selectedColorInt));
            greenSeekBar.setProgress(Color.green(selectedColorInt));
            blueSeekBar.setProgress(Color.blue(selectedColorInt));
        }

        //установим цвет HTML койда
        if (notApply != 3)
            hexCodeEdit.setText(selectedColor.substring(1));

        //нужно не забыть пересоздать изображение
        updateIconPreview();
    }

    /**
     * Скролит список цветов к нужной позиции
     *
     * @param position позиция
     */
    private void scrollColorTo(final int position) {
        // The selection is deferred to the grid's message queue so it runs after the current work,
        // such as the adapter refresh that was just requested.
        colorGrid.post(new Runnable() {
            @Override
            public void run() {
                colorGrid.setSelection(position);
            }
        });
    }

    /**
     * Фильтрация по категории
     *
     * @param checkedId id радиокнопки
     */
    private void filterByCategory(int checkedId) {
        // Radio button ids map to adapter categories 0 to 13; any other id, including -1 from a
        // cleared group, leaves the category unchanged.
        switch (checkedId) {
            case R.id.radioButtonAll:
                iconAdapter.setCategory(0);
                break;
            case R.id.radioButtonBuilding:
                iconAdapter.setCategory(1);
                break;
            case R.id.radioButtonBusiness:
                iconAdapter.setCategory(2);
                break;
            case R.id.radioButtonCreature:
                iconAdapter.setCategory(3);
                break;
            case R.id.radioButtonFood:
                iconAdapter.setCategory(4);
                break;
            case R.id.radioButtonIT:
                iconAdapter.setCategory(5);
                break;
            case R.id.radioButtonNature:
                iconAdapter.setCategory(6);
                break;
            case R.id.radioButtonPeople:
                iconAdapter.setCategory(7);
                break;
            case R.id.radioButtonSport:
                iconAdapter.setCategory(8);
                break;
            case R.id.radioButtonSymbol:
                iconAdapter.setCategory(9);
                break;
            case R.id.radioButtonTechnic:
                iconAdapter.setCategory(10);
                break;
            case R.id.radioButtonTools:
                iconAdapter.setCategory(11);
                break;
            case R.id.radioButtonTransport:
                iconAdapter.setCategory(12);
                break;
            case R.id.radioButtonUsed:
                iconAdapter.setCategory(13);
                break;
        }
    }

    /**
     * Обновляет изображение значка
     */
    private void updateIconPreview() {
        // Redrawn from both selectedIcon and selectedColor, so it is called after either one
        // changes.
        iconPreview.setImageDrawable(IconHelper.getIconDrawable(this, selectedIcon, selectedColor));
    }

    /**
     * Загружает список цветов, пустой список заполняет стандартными цветами
     */
    private void loadDefaultColors() {
        // The palette comes from the current note's root. The built-in palette is used only when
        // that list is empty.
        colorList = MainApplication.getCurrentNote().getRoot().getIcons();
        if (colorList.size() == 0) {
            colorList.add("#006064");
            colorList.add("#00838f");
            colorList.add("#00BCD4");
            colorList.add("#00ffff");
            colorList.add("#80DEEA");
            colorList.add("#004D40");
            colorList.add("#00695c");
            colorList.add("#008B8B");
            colorList.add("#009688");
            colorList.add("#00BFA5");
            colorList.add("#80CBC4");
            colorList.add("#1B5E20");
            colorList.add("#008000");
            colorList.add("#2e7d32");
            colorList.add("#4CAF50");
            colorList.add("#00C853");
            colorList.add("#00ff00");
            colorList.add("#A5D6A7");
            colorList.add("#33691E");
            colorList.add("#558b2f");
            colorList.add("#8BC34A");
            colorList.add("#64DD17");
            colorList.add("#C5E1A5");
            colorList.add("#827717");
            colorList.add("#9e9d24");
            colorList.add("#CDDC39");
            colorList.add("#AEEA00");
            colorList.add("#E6EE9C");
            colorList.add("#F57F17");
            colorList.add("#f9a825");
            colorList.add("#FFD600");
            colorList.add("#FFEB3B");
            colorList.add("#FFF59D");
            colorList.add("#ffff00");
            colorList.add("#FF6F00");
            colorList.add("#ff8f00");
            colorList.add("#FFC107");
            colorList.add("#FFE082");
            colorList.add("#E65100");
            colorList.add("#ef6c00");
            colorList.add("#FF9800");
            colorList.add("#FFCC80");
            colorList.add("#BF360C");
            colorList.add("#DD2C00");
            colorList.add("#d84315");
            colorList.add("#FF5722");
            colorList.add("#FFAB91");
            colorList.add("#800000");
            colorList.add("#B71C1C");
            colorList.add("#D50000");
            colorList.add("#ff0000");
            colorList.add("#c62828");
            colorList.add("#F44336");
            colorList.add("#EF9A9A");
            colorList.add("#880E4F");
            colorList.add("#ad1457");
            colorList.add("#C51162");
            colorList.add("#E91E63");
            colorList.add("#F48FB1");
            colorList.add("#ff00ff");
            colorList.add("#AA00FF");
            colorList.add("#4A148C");
            colorList.add("#6a1b9a");
            colorList.add("#800080");
            colorList.add("#9C27B0");
            colorList.add("#CE93D8");
            colorList.add("#6200EA");
            colorList.add("#311B92");
            colorList.add("#4527a0");
            colorList.add("#673AB7");
            colorList.add("#B39DDB");
            colorList.add("#304FFE");
            colorList.add("#1A237E");
            colorList.add("#283593");
            colorList.add("#3F51B5");
            colorList.add("#9FA8DA");
            colorList.add("#000080");
            colorList.add("#0000ff");
            colorList.add("#2962FF");
            colorList.add("#0D47A1");
            colorList.add("#1565c0");
            colorList.add("#2196F3");
            colorList.add("#90CAF9");
            colorList.add("#01579B");
            colorList.add("#0277bd");
            colorList.add("#03A9F4");
            colorList.add("#81D4FA");
            colorList.add("#4e342e");
            colorList.add("#795548");
            colorList.add("#BCAAA4");
            colorList.add("#424242");
            colorList.add("#808080");
            colorList.add("#9E9E9E");
            colorList.add("#c0c0c0");
            colorList.add("#EEEEEE");
            colorList.add("#37474f");
            colorList.add("#607D8B");
            colorList.add("#B0BEC5");
        }
    }

    /**
     * Проверяет не изменились ли цвета по пути
     *
     * @return ture если изменились
     */
    private boolean hasColorsChanged() {
        // The result starts as true and becomes false only when the de-duplicated palette is not
        // empty, has the stored size, and matches the stored list element by element in order. For
        // example, stored [A, B] against palette [A, B, A] is unchanged, while an empty palette or
        // any exception counts as changed.
        boolean changed = true;
        try {
            ArrayList<String> oldColors = MainApplication.getCurrentNote().getRoot().getIcons();
            ArrayList<String> newColors = uniqueColors();
            if (newColors.size() > 0) {
                if (oldColors.size() == newColors.size()) {
                    for (int i = 0; i < newColors.size(); i++) {
                        changed = !newColors.get(i).equals(oldColors.get(i));
                        if (changed) break;
                    }
                }
            }
        } catch (Exception e) {
            changed = true;
        }
        return changed;
    }

    /**
     * Сохранение заметки
     */
    private boolean saveNote() {
        // A copy of the root is taken before the icons are replaced, so a failed database save can
        // put the old state back.
        final MyNote note = MainApplication.getCurrentNote().getRoot();
        MyNote oldNote = MyNote.copyNote(note);
        // Only the de-duplicated palette is stored on the note.
        note.setIcons(uniqueColors());

        // The whole current note is saved, stamped with the time from SecureData.
        boolean result = NoteStorage.getInstance()
                .saveDatabase(MainApplication.getCurrentNote(), SecureData.getInstance().currentTimeMillis());

        if (!result) {
            if (oldNote != null) {
                MyNote.restoreCopy(note, oldNote);
            }
            Toast.makeText(this, R.string.text_save_error, Toast.LENGTH_LONG).show();
        }
        // The snapshot is deleted whether or not the save succeeded.
        if (oldNote != null) {
            oldNote.delete();
        }
        return result;
    }

    /**
     * Удаляет повторяющиеся цвета
     *
     * @return список цветов
     */
    private ArrayList<String> uniqueColors() {
        // Keeps the first occurrence of each color in order. Strings are compared exactly, so
        // "#00ffff" and "#00FFFF" both stay.
        ArrayList<String> newColors = new ArrayList<>();
        for (String color : colorList) {
            if (newColors.indexOf(color) == -1) {
                newColors.add(color);
            }
        }
        return newColors;
    }

    /**
     * Обработчик кнопки Назад
     */
    @Override
    public void onBackPressed() {
        //Нажата кнопка назад, проверим не было ли изменений
        if (hasColorsChanged() && !mode.equals("IS")) {
            new ConfirmDialog(
                    dialogRequestCode,
                    R.drawable.ic_warning,
                    R.string.dialog_title_save_modified_data,
                    0,
                    R.string.word_yes,
                    R.string.word_no,
                    R.string.word_cancel)
                    .show(getFragmentManager(), "iconNoteSave");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfirmed(int requestCode, int resultCode) {
        // Positive saves and finishes, negative finishes with RESULT_CANCELED, and any other
        // button keeps the activity open. A failed save keeps it open too, after saveNote's toast.
        if (requestCode == dialogRequestCode) {
            if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                if (saveNote()) finish();
            }
            if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Сброс панели задач
     */
    void resetToolbar() {
        // Hides the tabs along with add and delete, and offers menuShowTabs again.
        tabHost.setVisibility(View.GONE);
        toolbar.setItemVisible(menuShowTabs, true);
        toolbar.setItemVisible(menuHideTabs, false);
        toolbar.setItemVisible(menuAdd, false);
        toolbar.setItemVisible(menuDelete, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated layout uses it.
        setTheme(settings.isLightTheme() ? R.style.MyThemeLight : R.style.MyThemeDark);

        setContentView(R.layout.activity_icon_note);

        // After recreation the saved palette and selection are used; otherwise the palette is
        // loaded from the note.
        if (savedInstanceState != null) {
            selectedColor = savedInstanceState.getString(currentColorKey);
            selectedIcon = savedInstanceState.getString(currentIconKey);

            //noinspection unchecked
            colorList = (ArrayList<String>) savedInstanceState.getSerializable(listKey);
        } else {
            loadDefaultColors();
        }

        GridView iconGrid = findViewById(R.id.gridViewIconNote);
        // The icon grid gets the default color string, separate from the user's current color.
        iconAdapter = new IconGridAdapter(this, "#008B8B");
        iconGrid.setAdapter(iconAdapter);
        iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
                // Choosing an icon changes only the icon and the preview; the color stays as it
                // is.
                selectedIcon = iconAdapter.getKeyword(position);
                updateIconPreview();
            }
        });

        colorGrid = findViewById(R.id.gridViewIconColor);
        colorAdapter = new ColorBoxAdapter(this, colorList);
        colorGrid.setAdapter(colorAdapter);
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
                //выделяем выбранный цвет и перепишем в список
                colorAdapter.setSelectedPosition(position);
                colorAdapter.notifyDataSetChanged();
                applyColor(colorList.get(position), 1);
            }
        });

        LinearLayout cvRow = findViewById(R.id.rowBackground);
        TextView rowName = findViewById(R.id.rowName);

        iconPreview = findViewById(R.id.rowIco2);
        redSeekBar = findViewById(R.id.seekBarR);
        greenSeekBar = findViewById(R.id.seekBarG);
        blueSeekBar = findViewById(R.id.seekBarB);
        redValueView = findViewById(R.id.tvColorR);
        greenValueView = findViewById(R.id.tvColorG);
        blueValueView = findViewById(R.id.tvColorB);

        redSeekBar.setOnSeekBarChangeListener(seekBarListener);
        greenSeekBar.setOnSeekBarChangeListener(seekBarListener);
        blueSeekBar.setOnSeekBarChangeListener(seekBarListener);

        hexCodeEdit = findViewById(R.id.iconNote_etTextCode);
        hexCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //None.
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //None.
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only exactly six characters after trimming are taken as a color; shorter input
                // while typing is ignored.
                if (editable.toString().trim().length() == 6) {
                    //меняем цвет на введенный
                    String color = "#" + editable.toString().trim();
                    if (!selectedColor.equals(color))
                        applyColor(color, 3);
                }
            }
        });

        filterGroup = findViewById(R.id.radioGroupFilter);
        filterGroup.setOnCheckedChangeListener(filterListener);
        filterGroup2 = findViewById(R.id.radioGroupFilter2);
        filterGroup2.setOnCheckedChangeListener(filterListener2);

        //теперь разберемся с тем, куда был вызов
        if (getIntent() != null) {
            //если есть пакет параметров
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // Mode must be set here, because the toolbar and tab setup below read it.
                mode = bundle.getString(NoteUtils.keyOne, "CE");

                String color = bundle.getString("colorText", "");
                int backgroundColor;
                // The intent's text and background colors are used only when both are present;
                // otherwise both come from the settings.
                if (!color.isEmpty()
                        && !bundle.getString("colorBackground", "").isEmpty()) {
                    rowName.setTextColor(Color.parseColor(color));
                    backgroundColor = Color.parseColor(
                            bundle.getString("colorBackground", ""));
                } else {
                    rowName.setTextColor(settings.getNoteTextColor());
                    //Получим цвета из настроек
                    backgroundColor = settings.getTransparentColor();
                }
                cvRow.setBackgroundColor(backgroundColor);
                rowName.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getBigFontSize());
                rowName.setText(bundle.getString("noteTitle",
                        getResources().getString(R.string.word_select_the_icon) + ":"));

                // Intent values fill only what instance state did not restore.
                if (selectedIcon == null) {
                    selectedIcon = bundle.getString("iconName");
                }

                if (selectedColor == null) {
                    selectedColor = bundle.getString("iconColor");
                }
            }
        }

        // Создаем объект тулбара
        toolbar = new ScrollableToolbar(this);
        toolbar.setLargeIcon(settings.isLargeIcons());
        toolbar.setButtonGlowId(menuSave);
        toolbar.setOnMenuItemClickListener(toolbarListener);

        //Добавляем кнопки
        toolbar.addImageButtonAt(menuClose, R.drawable.icon_arrow_left, R.string.word_close, 0);
        toolbar.addImageButton(menuShowTabs, R.drawable.icon_eye, R.string.text_hide_toolbar);
        toolbar.addImageButton(menuHideTabs, R.drawable.icon_eye_off, R.string.text_hide_toolbar);

        // Add and delete buttons exist only outside "IS" mode, so the tab listener's visibility
        // calls only matter in that case.
        if (!mode.equals("IS")) {
            toolbar.addImageButton(menuAdd, R.drawable.icon_add_plus, R.string.word_add);
            toolbar.addImageButton(menuDelete, R.drawable.icon_delete, R.string.word_delete);
        }
        toolbar.addImageButton(menuSave, R.drawable.icon_check, R.string.word_save);

        //определяем основной контейнер
        LinearLayout mainLayout = findViewById(R.id.LinearLayoutMain);

        //Прячем кнопку показа вкладок
        toolbar.setItemVisible(menuShowTabs, false);

        //Устанавливаем панель задач
        toolbar.attachToolbar(this, mainLayout, settings.isToolbarAtBottom());

        // setup is required before tabs can be added to a TabHost found by id.
        tabHost = findViewById(R.id.tabHost);
        tabHost.setup();
        // Switching to the color tab shows add and delete; every other tab hides them.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                boolean isColorTab = tabId.equals(getResources().getString(R.string.word_color));
                toolbar.setItemVisible(menuAdd, isColorTab);
                toolbar.setItemVisible(menuDelete, isColorTab);
            }
        });

        // In "IS" mode the color and edit tab contents are hidden and only the filter tab is
        // added.
        if (mode.equals("IS")) {
            findViewById(R.id.tab1).setVisibility(View.GONE);
            findViewById(R.id.tab2).setVisibility(View.GONE);
        } else {
            String tabId = getResources().getString(R.string.word_color);
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabId);
            tabSpec.setContent(R.id.tab1);
            tabSpec.setIndicator(tabId);
            tabHost.addTab(tabSpec);

            tabId = getResources().getString(R.string.word_edit);
            tabSpec = tabHost.newTabSpec(tabId);
            tabSpec.setContent(R.id.tab2);
            tabSpec.setIndicator(tabId);
            tabHost.addTab(tabSpec);
        }

        String tabId = getResources().getString(R.string.word_filter);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabId);
        tabSpec.setContent(R.id.tab3);
        tabSpec.setIndicator(tabId);
        tabHost.addTab(tabSpec);

        tabHost.setCurrentTab(0);

        //Пробуем восстановить, то что пользователь уже выбирал раньше, тут могут быть исключения
        SharedPreferences sp = getSharedPreferences("icon_note_settings", MODE_PRIVATE);

        // Values written in onPause. A filter of -1 is what getCheckedRadioButtonId reports when
        // nothing in that group was checked.
        int curFilter1 = sp.getInt("key_filter1_icon", -1);
        int curFilter2 = sp.getInt("key_filter2_icon", -1);
        String curIcon = sp.getString("key_cur_icon", "");
        String curColor = sp.getString("key_cur_color", "#008B8B");

        if (curIcon == null) curIcon = "";
        if (curColor == null) curColor = "#008B8B";
        //Индекс активной таблицы
        int curTab = sp.getInt("key_cur_tab", 0);

        // The saved icon and color fill only the gaps left after instance state and the intent.
        try {
            //Если еще ничего не выбрано (впервые etc), то установим сохраненный ранее значок
            if (!curIcon.isEmpty() && selectedIcon == null) {
                selectedIcon = curIcon;
            }
            //Если еще ничего не выбрано (впервые etc), то установим сохраненный ранее цвет
            if (!curColor.isEmpty() && selectedColor == null) {
                selectedColor = curColor;
            }

            //пробуем восстановить то что было открыто
            tabHost.setCurrentTab(curTab);
            //повысим флажок изменения
            updatingFilter = true;
            filterGroup.check(curFilter1);
            filterGroup2.check(curFilter2);
            updatingFilter = false;

            // The first group's saved filter wins over the second; with neither, the "All" button
            // is checked and applied.
            if (curFilter1 != -1) {
                filterByCategory(curFilter1);
            } else if (curFilter2 != -1) {
                filterByCategory(curFilter2);
            } else {
                //ничего не выбрано, выделяем все (защита от дурака)
                filterGroup2.clearCheck();
                filterGroup.check(R.id.radioButtonAll);
                filterByCategory(R.id.radioButtonAll);
            }

        } catch (Exception e) {
            //ошибка, значит предыдущего состояния нет, покажем все и очистим
            filterGroup2.clearCheck();
            filterGroup.check(R.id.radioButtonAll);
            filterByCategory(R.id.radioButtonAll);
            sp.edit().clear().apply();
        }

        //еще раз поверим, что необходимые значения установлены
        if (selectedIcon == null) {
            selectedIcon = iconAdapter.getKeyword(0);//первый значок в списке
        }

        // Uses the palette's copy of the default color when it has one, otherwise the default
        // string itself.
        if (selectedColor == null) {
            int position = colorList.indexOf("#008B8B");
            if (position >= 0) {
                selectedColor = colorList.get(position);
            } else {
                selectedColor = "#008B8B";
            }
        }

        //найдем в колор листе
        int position = colorList.indexOf(selectedColor);
        if (position == -1) {
            colorList.add(0, selectedColor);
            position = 0;
        }

        //установим его выделенным
        colorAdapter.setSelectedPosition(position);
        scrollColorTo(position);

        //вызываем обновление
        applyColor(selectedColor, 1);

        //в режиме IS прячем значок строки
        if (mode.equals("IS")) {
            ImageView rowIco = findViewById(R.id.rowIco);
            rowIco.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unused")
    @Override
    protected void onPause() {
        // сохраняем текущие настройки в Preferences
        SharedPreferences sp = getSharedPreferences("icon_note_settings", MODE_PRIVATE);
        // If anything throws, clear is called on the editor. The clear is applied before any
        // values already put, so those are still written and every other stored key is removed.
        SharedPreferences.Editor ed = sp.edit();
        try {
            ed.putInt("key_filter1_icon", filterGroup.getCheckedRadioButtonId());
            ed.putInt("key_filter2_icon", filterGroup2.getCheckedRadioButtonId());
            ed.putString("key_cur_icon", selectedIcon);
            ed.putString("key_cur_color", selectedColor);
            ed.putInt("key_cur_tab", tabHost.getCurrentTab());
        } catch (Exception e) {
            ed.clear();
        }
        // apply writes in the background, and onCreate reads these keys back the next time the
        // screen opens.
        ed.apply();

        super.onPause();
    }

    /**
     * Сохраняем состояние
     * @param outState пакет состояния
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The palette is stored as a Serializable ArrayList and cast back to that type in
        // onCreate.
        outState.putString(currentColorKey, selectedColor);
        outState.putString(currentIconKey, selectedIcon);
        outState.putSerializable(listKey, colorList);
        super.onSaveInstanceState(outState);
    }
}
