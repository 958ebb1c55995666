/*
 * Edits the list of keywords for the current tree note: the caller passes them as one string
 * joined by "_>_" in the "keyword" extra, the activity splits it into a list shown through
 * KeywordListAdapter, and saving joins the list again and returns it as the "keyword" result with
 * RESULT_OK. Toolbar buttons, list taps and dialogs all act on the shared keywords list and
 * selectedPosition, then call notifyDataSetChanged. oldKeywords keeps the starting string so back
 * navigation can detect changes and ask whether to save; both strings and the list are carried
 * across recreation in the instance state Bundle.
 */
package ru.mitabex.mytreenoteslite.ui.keyword;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.Calendar;

import ru.mitabex.mytreecommon.util.DateTemplates;
import ru.mitabex.mytreecommon.components.ScrollableToolbar;
import ru.mitabex.mytreecommon.dialog.ConfirmDialog;
import ru.mitabex.mytreecommon.selection.NoteSelection;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.NoteUtils;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.settings.AppSettings;

public class KeywordActivity extends AppCompatActivity implements ConfirmDialog.ActionResultListener {
    private final AppSettings settings = MainApplication.getStorage();
    private String keyword = "";
    /**
     * The same list instance is handed to KeywordListAdapter, so changes made here show after
     * notifyDataSetChanged.
     */
    private final ArrayList<String> keywords = new ArrayList<>();
    private ListView listView;
    /**
     * Index of the highlighted row, -1 for none; it is public because KeywordListAdapter reads it
     * to color the selected row.
     */
    public int selectedPosition = -1;
    /**
     * The keyword string as received; compared with joinKeywords() on back press to decide whether
     * to ask about saving.
     */
    private String oldKeywords = "";
    private KeywordListAdapter adapter;

    /**
     * Dialog ids come back through onConfirmed. Menu ids come back through menuItemListener.
     */
    private final int deleteDialogId = 1;
    private final int saveDialogId = 2;
    /**
     * Toolbar button ids passed to addImageButton and matched in menuItemListener; setButtonGlowId
     * uses saveMenuId.
     */
    private final int closeMenuId = 1000;
    private final int addMenuId = 1020;
    private final int editMenuId = 1030;
    private final int saveMenuId = 1040;
    private final int deleteMenuId = 1050;
    private final int templateMenuId = 1060;

    private final ScrollableToolbar.OnMenuItemClickListener menuItemListener = new ScrollableToolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case closeMenuId:
                    onBackPressed();
                    return true;
                case addMenuId:
                    showAddDialog();
                    return true;
                case editMenuId:
                    showEditDialog();
                    return true;
                case saveMenuId:
                    saveAndFinish();
                    return true;
                case deleteMenuId:
                    // Delete only asks for confirmation when a row is selected. onConfirmed
                    // relies on this and removes at selectedPosition without checking it.
                    if (keywords.size() > 0 && selectedPosition >= 0) {
                        new ConfirmDialog(deleteDialogId, R.string.word_delete, R.string.confirm_delete_keyword)
                                .show(getFragmentManager(), "keywordDelete");
                    }
                    return true;
                case templateMenuId:
                    showTemplateDialog();
                    return true;
                default:
                    return false;
            }
        }
    };

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (NoteUtils.finishIfRequested(this)) return;
        // The theme is applied before setContentView so the inflated layout picks up its
        // attributes.
        setTheme(settings.isLightTheme() ? R.style.MyThemeLight : R.style.MyThemeDark);
        setContentView(R.layout.activity_keyword);
        ScrollableToolbar toolbar = new ScrollableToolbar(this);
        toolbar.setLargeIcon(settings.isLargeIcons());
        toolbar.setButtonGlowId(saveMenuId);
        toolbar.setOnMenuItemClickListener(menuItemListener);
        // The close button is inserted at index 0, ahead of the buttons added after it.
        toolbar.addImageButtonAt(closeMenuId, R.drawable.icon_arrow_left, R.string.word_close, 0);
        toolbar.addImageButton(addMenuId, R.drawable.icon_add_plus, R.string.word_add);
        toolbar.addImageButton(editMenuId, R.drawable.icon_lead_pencil, R.string.word_edit);
        toolbar.addImageButton(deleteMenuId, R.drawable.icon_delete, R.string.word_delete);
        toolbar.addImageButton(templateMenuId, R.drawable.icon_template, R.string.word_add_template);
        toolbar.addImageButton(saveMenuId, R.drawable.icon_content_save, R.string.word_save);

        toolbar.attachToolbar(this, (LinearLayout) findViewById(R.id.LinearLayoutMain),
                settings.isToolbarAtBottom());

        TextView textViewParentName = findViewById(R.id.textViewParentName);
        textViewParentName.setText(String.format(getResources().
                getString(R.string.text_for), NoteSelection.TreeRoot.getCurrentName()));

        listView = findViewById(R.id.listViewKeyword);
        adapter = new KeywordListAdapter(this, keywords);
        listView.setAdapter(adapter);
        listView.setDivider(settings.isLightTheme() ? AppCompatResources.getDrawable(this, R.color.lv_DividerColor) :
                AppCompatResources.getDrawable(this, R.color.lv_DividerColor_Dark));
        listView.setDividerHeight(1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // isDoubleTap must see the old selection, so it runs before selectedPosition
                // changes: tapping row 2 twice within 600 ms opens the editor on the second tap.
                boolean isDoubleTap = isDoubleTap(position);
                selectedPosition = position;
                if (isDoubleTap) showEditDialog();
                // Redraws so the adapter moves the highlight to the new row.
                adapter.notifyDataSetChanged();
            }
        });
        // After recreation the list comes from the Bundle and the intent is not read again, so
        // edits made before recreation survive; with no saved array (it is only stored when
        // non-empty) the list stays empty.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("lvArray")) {
                ArrayList<String> array = savedInstanceState.getStringArrayList("lvArray");
                if (array != null) {
                    keywords.addAll(array);
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle data = getIntent().getExtras();
                if (data != null) {
                    keyword = data.getString("keyword");
                    if (keyword != null) {
                        // oldKeywords is set only from a non-empty string; a null or empty extra
                        // leaves it at its initial value.
                        if (keyword.length() > 0) {
                            oldKeywords = keyword;
                            splitKeywords(oldKeywords);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate; a missing key leaves selectedPosition at -1, since it is only saved
        // when a row was selected.
        if (savedInstanceState.containsKey("lvSelectedPosition")) {
            selectedPosition = savedInstanceState.getInt("lvSelectedPosition");
        }
        // Restoring the original string keeps the back-press change check comparing against what
        // the caller sent, not against what was on screen at recreation.
        if (savedInstanceState.containsKey("oldDataKeywords")) {
            oldKeywords = savedInstanceState.getString("oldDataKeywords");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if (selectedPosition >= 0) savedInstanceState.putInt("lvSelectedPosition", selectedPosition);
        if (keywords.size() > 0) savedInstanceState.putStringArrayList("lvArray", keywords);
        savedInstanceState.putString("oldDataKeywords", oldKeywords);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Handles results from both ConfirmDialogs, matched by the id each was created with.
     */
    @Override
    public void onConfirmed(int dialogId, int result) {
        switch (dialogId) {
            case deleteDialogId:
                if (result == DialogInterface.BUTTON_POSITIVE) {
                    keywords.remove(selectedPosition);
                    // Clears the selection because the removed index may now point at another row
                    // or past the end.
                    selectedPosition = -1;
                    adapter.notifyDataSetChanged();
                }
                break;
            case saveDialogId:
                // For the save prompt, any result other than the positive or negative button, such
                // as the cancel button, leaves the activity open.
                if (result == DialogInterface.BUTTON_POSITIVE) saveAndFinish();
                if (result == DialogInterface.BUTTON_NEGATIVE) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
        }
    }

    /**
     * Called by EditKeywordDialog's OK button. Control characters are stripped first; if nothing
     * remains, the list is left unchanged but still refreshed and scrolled. A negative position
     * adds a new keyword at the place named by settings, and a non-negative one replaces that row;
     * either way the result becomes the selection.
     */
    public void saveKeyword(String text, int position) {
        String newKeyword = NoteUtils.stripControlChars(text);
        if (newKeyword.length() > 0) {
            if (position < 0) {
                String place = settings.getNewNotePosition();
                // AFTER needs a selected row, so with none it falls back to BOTTOM. Example: with
                // row 1 selected, AFTER inserts at 2 and selects 2; any other setting value
                // appends at the end.
                if (selectedPosition < 0 && place.equals("AFTER")) {
                    place = "BOTTOM";
                }
                switch (place) {
                    case "TOP":
                        keywords.add(0, newKeyword);
                        position = 0;
                        break;
                    case "AFTER":
                        keywords.add(selectedPosition + 1, newKeyword);
                        position = selectedPosition + 1;
                        break;
                    default:
                        keywords.add(newKeyword);
                        position = keywords.size() - 1;
                }
            } else {
                keywords.set(position, newKeyword);
            }
            selectedPosition = position;
        }
        adapter.notifyDataSetChanged();
        scrollToSelected();
    }

    public static class TemplateSelectDialog extends DialogFragment {
        private String[] items;

        /**
         * Items travel in the fragment arguments so the dialog can rebuild its list when the
         * system recreates it.
         */
        public static TemplateSelectDialog newInstance(String[] items) {
            TemplateSelectDialog f = new TemplateSelectDialog();
            Bundle args = new Bundle();
            args.putStringArray("items", items);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            items = getArguments().getStringArray("items");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // which is the tapped index; the host maps it into DateTemplates.templates because
            // showTemplateDialog builds items in that same order. The cast requires a
            // KeywordActivity host.
            builder.setTitle(R.string.dialog_title_select_template)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((KeywordActivity) getActivity()).insertTemplate(which);
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Uses the static NoteUtils.lastTapTime, so the previous tap time lives outside this activity;
     * the current time is stored on every tap, double or not.
     */
    private boolean isDoubleTap(int position) {
        long curTime = System.currentTimeMillis();
        boolean doubleTap = (curTime - NoteUtils.lastTapTime) < 600 && position == selectedPosition;
        NoteUtils.lastTapTime = curTime;
        return doubleTap;
    }

    /**
     * Inserts the raw template text, not the preview shown in the dialog, using the same TOP,
     * AFTER or bottom placement rules as saveKeyword.
     */
    private void insertTemplate(int template) {
        String sPosition = settings.getNewNotePosition();
        if (selectedPosition < 0 && sPosition.equals("AFTER")) sPosition = "BOTTOM";
        switch (sPosition) {
            case "TOP":
                keywords.add(0, DateTemplates.templates[template]);
                selectedPosition = 0;
                break;
            case "AFTER":
                // Increment first, then insert: with row 3 selected, the template goes to index 4
                // and becomes the selection.
                selectedPosition++;
                keywords.add(selectedPosition, DateTemplates.templates[template]);
                break;
            default:
                keywords.add(DateTemplates.templates[template]);
                selectedPosition = keywords.size() - 1;
        }
        adapter.notifyDataSetChanged();
        scrollToSelected();
    }

    /**
     * Splits on the literal "_>_" separator and skips segments that are blank after trimming,
     * though kept segments are stored untrimmed: "a_>_ _>_b" gives [a, b]. The parameter shadows
     * the field, hence this.keywords.
     */
    private void splitKeywords(String keywords) {
        if (keywords.equals("")) return;
        String[] arr = keywords.split("_>_");
        for (String s : arr) {
            if (s.trim().length() > 0) this.keywords.add(s);
        }
    }

    /**
     * Inverse of splitKeywords: [a, b] becomes "a_>_b", and an empty list gives "".
     */
    private String joinKeywords() {
        if (keywords.size() == 0) return "";
        StringBuilder result = new StringBuilder(keywords.get(0));
        for (int i = 1; i < keywords.size(); i++) {
            result.append("_>_").append(keywords.get(i));
        }
        return result.toString();
    }

    private void showAddDialog() {
        DialogFragment editKeyword = new EditKeywordDialog();
        Bundle args = new Bundle();
        args.putString("title", getResources().getString(R.string.word_add));
        args.putString("keyword", "");
        // Position -1 tells saveKeyword to insert rather than replace.
        args.putInt("position", -1);
        editKeyword.setArguments(args);
        editKeyword.show(getFragmentManager(), "newkeyword");
    }

    private void saveAndFinish() {
        keyword = joinKeywords();
        Intent intent = new Intent();
        intent.putExtra("keyword", keyword);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Does nothing when the list is empty or no row is selected; otherwise it opens
     * EditKeywordDialog with the selected text and its index, so saving replaces that row.
     */
    private void showEditDialog() {
        if (keywords.size() <= 0) return;
        if (selectedPosition < 0) return;
        DialogFragment editKeyword = new EditKeywordDialog();
        Bundle args = new Bundle();
        args.putString("title", getResources().getString(R.string.word_edit));
        args.putString("keyword", keywords.get(selectedPosition));
        args.putInt("position", selectedPosition);
        editKeyword.setArguments(args);
        editKeyword.show(getFragmentManager(), "editkeyword");
    }

    /**
     * Scrolling is posted so it runs after the list has processed the data change; the index is
     * checked again because the selection may have been cleared by then.
     */
    private void scrollToSelected() {
        if (keywords.size() > 0 && selectedPosition >= 0) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (selectedPosition >=0)  listView.setSelection(selectedPosition);
                }
            });
        }
    }

    private void showTemplateDialog(){
        String[] items = new String[DateTemplates.templates.length];
        for(int i = 0; i < DateTemplates.templates.length; i++){
            // Each template is previewed against the current time with argument 2, while the list
            // adapter renders rows with argument 1.
            items[i] = DateTemplates.applyTemplate(
                    DateTemplates.templates[i], 2, Calendar.getInstance().getTime());
        }
        TemplateSelectDialog.newInstance(items).show(getFragmentManager(), "templateSelect");
    }

    @Override
    public void onBackPressed() {
        // A prompt appears only when the joined list differs from the original string; otherwise
        // normal back handling closes the activity without setting a result. The Yes, No and
        // Cancel answers arrive in onConfirmed under saveDialogId.
        if (!oldKeywords.equals(joinKeywords())) {
            new ConfirmDialog(saveDialogId, R.drawable.ic_warning,
                    R.string.dialog_title_save_modified_data,
                    0, R.string.word_yes, R.string.word_no, R.string.word_cancel)
                    .show(getFragmentManager(), "keywordSave");
        }
        else super.onBackPressed();
    }
}
