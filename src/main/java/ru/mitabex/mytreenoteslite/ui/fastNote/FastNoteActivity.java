/*
 * An activity for writing a quick note outside the main note list. It edits a title and a body in
 * two text fields. While canSave is true, each pause writes the draft, the undo histories and the
 * focused cursor to the "fastNote" preferences under keys suffixed with the parent id, and the
 * next create reads them back. A toolbar handles paste, voice input, date templates, undo/redo,
 * the jump to MainActivity, save and discard. Save and discard clear the stored draft and set
 * canSave to false first, so the pause that follows does not write it back. Two nested dialog
 * fragments pass voice results and template choices back through insertText and applyDateTemplate.
 */
package ru.mitabex.mytreenoteslite.ui.fastNote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.text.Layout;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.mitabex.mytreecommon.CommonUtils;
import ru.mitabex.mytreecommon.components.ScrollableToolbar;
import ru.mitabex.mytreecommon.dialog.ConfirmDialog;
import ru.mitabex.mytreecommon.util.DateTemplates;
import ru.mitabex.mytreecommon.util.IdGenerator;
import ru.mitabex.mytreecommon.util.UndoHelper;
import ru.mitabex.mytreecommon.notes.NoteRecord;
import ru.mitabex.mytreecommon.NoteStorage;
import ru.mitabex.mytreenoteslite.MainActivity;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.NoteUtils;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.settings.AppSettings;

public class FastNoteActivity extends AppCompatActivity implements ConfirmDialog.ActionResultListener {
	private final AppSettings settings = MainApplication.getStorage();
	private EditText titleEdit;
	private EditText valueEdit;
	private ScrollView scrollView;
	/**
	 * A value of -1 means no cursor is remembered for the field. onPause stores -1 for an
	 * unfocused field, and onCreate gives focus to a field only when its stored position is 0 or
	 * more.
	 */
	private int titleCursorPos = -1;
	private int valueCursorPos = -1;
	private String noteId;
	private UndoHelper valueUndoHelper;
	private UndoHelper titleUndoHelper;
	/**
	 * This request code is matched in onActivityResult to pick out the speech recogniser's result.
	 */
	private final int speechRequestCode = 105;
	/**
	 * These toolbar ids are constant final ints, which lets handleMenuItem use them directly as
	 * switch case labels.
	 */
	private final int menuCloseId = 1000;
	private final int menuSaveId = 1010;
	private final int menuDeleteId = 1020;
	private final int menuGotoId = 1030;
	private final int menuPasteId = 1050;
	private final int menuUndoId = 1060;
	private final int menuRedoId = 1070;
	private final int menuVoiceId = 1080;
	private final int menuTemplateId = 1090;
	/**
	 * This id is passed to ConfirmDialog and checked in onConfirmed, so only the discard
	 * confirmation clears the draft.
	 */
	private final int discardRequestId = 1040;
	/**
	 * Each prefix is joined with noteId to form a preference key, so each parent keeps its own
	 * draft. For example, TITLE_KEY with "ROOT" gives "titleROOT".
	 */
	private final String PARENT_ID_KEY = "parentId";
	private final String TITLE_KEY = "title";
	private final String VALUE_KEY = "value";
	private final String TITLE_UNDO_KEY = "titleUndo";
	private final String VALUE_UNDO_KEY = "valueUndo";
	private final String TITLE_CURSOR_KEY = "titleCursor";
	private final String VALUE_CURSOR_KEY = "valueCursor";
	/**
	 * This flag is false until the end of onCreate, and save and discard set it back to false.
	 * While it is false, onPause stores nothing.
	 */
	private boolean canSave = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated layout uses the light or
        // dark style.
        setTheme(settings.isLightTheme() ? R.style.MyThemeLight : R.style.MyThemeDark);
        setContentView(R.layout.activity_fast_note);
        scrollView = (ScrollView) findViewById(R.id.fastnote_scrollViewEdit);
        titleEdit = (EditText) findViewById(R.id.editTitle);
        valueEdit = (EditText) findViewById(R.id.editValue);
        // Настройка контекстной панели
        ScrollableToolbar toolbar = new ScrollableToolbar(this);
        toolbar.setButtonGlowId(menuSaveId);
        toolbar.setOnMenuItemClickListener(menuListener);
        toolbar.setLargeIcon(settings.isLargeIcons());
        toolbar.addImageButtonAt(menuCloseId, R.drawable.icon_arrow_left, R.string.word_close, 0);
        toolbar.addImageButton(menuVoiceId, R.drawable.icon_microphone, R.string.text_enter_voice);
        toolbar.addImageButton(menuPasteId, R.drawable.icon_content_paste, R.string.word_paste);
        toolbar.addImageButton(menuTemplateId, R.drawable.icon_template, R.string.word_add_template);
        toolbar.addImageButton(menuGotoId, R.drawable.icon_walk, R.string.word_goto);
        toolbar.addImageButton(menuSaveId, R.drawable.icon_content_save, R.string.word_save);
        toolbar.addOverflowItem(menuDeleteId, R.drawable.icon_delete, R.string.word_delete);
        toolbar.addOverflowItem(menuUndoId, R.drawable.icon_undo, R.string.word_undo);
        toolbar.addOverflowItem(menuRedoId, R.drawable.icon_redo, R.string.word_redo);
        toolbar.attachToolbar(this, (LinearLayout) findViewById(R.id.LinearLayoutFastNoteActivity), settings.isToolbarAtBottom());
        // Получение параметров запуска
        Intent intentData = getIntent();
        noteId = intentData.getStringExtra("id");
        // When there is no "id" extra, "ROOT" serves as both the parent id and the suffix of every
        // draft key.
        if (noteId == null) noteId = "ROOT";
        // Предварительная установка типа ввода текста
        int inputType;
        // Both fields get the same multi-line text input type. Automatic sentence capitals are
        // added only when the setting is on.
        if (settings.isCapSentences())
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        else
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        titleEdit.setInputType(inputType);
        valueEdit.setInputType(inputType);
        // Восстановление текста и установка курсора
        try {
            SharedPreferences prefFastNote = getSharedPreferences("fastNote", Context.MODE_PRIVATE);
            // A draft exists only if onPause stored the parent-id key. onPause writes noteId under
            // its own key, so the value read back equals the current noteId.
            if (prefFastNote.contains(PARENT_ID_KEY + noteId)) {
                noteId = prefFastNote.getString(PARENT_ID_KEY + noteId, "ROOT");
                titleEdit.setText(prefFastNote.getString(TITLE_KEY + noteId, ""));
                valueEdit.setText(prefFastNote.getString(VALUE_KEY + noteId, ""));
            }
            // Восстановление отмены/повторения
            try {
                // Each history is restored in its own try block, so a failure in the title history
                // does not stop the value history from loading. A helper that fails to construct
                // stays null and is created again after the outer try.
                titleUndoHelper = new UndoHelper(titleEdit);
                titleUndoHelper.restore(prefFastNote, TITLE_UNDO_KEY+noteId);
            } catch (Exception e) {
                // ignore
            }
            try {
                valueUndoHelper = new UndoHelper(valueEdit);
                valueUndoHelper.restore(prefFastNote, VALUE_UNDO_KEY+noteId);
            } catch (Exception e) {
                // ignore
            }
            // Установка курсора
            if (prefFastNote.contains(TITLE_CURSOR_KEY + noteId)) {
                titleCursorPos = prefFastNote.getInt(TITLE_CURSOR_KEY + noteId, -1);
                // The stored position is clamped to the current text length. For example, a stored
                // 40 with a 25-character title becomes 25.
                titleCursorPos = Math.min(titleCursorPos, titleEdit.getText().toString().length());
            }
            if (prefFastNote.contains(VALUE_CURSOR_KEY + noteId)) {
                valueCursorPos = prefFastNote.getInt(VALUE_CURSOR_KEY + noteId, -1);
                valueCursorPos = Math.min(valueCursorPos, valueEdit.getText().toString().length());
            }
            // The body field wins when both positions are 0 or more. The title cursor is used only
            // when the body cursor is below 0.
            if (valueCursorPos >= 0) {
                if (!valueEdit.isFocused()) {
                    valueEdit.requestFocus();
                }
                valueEdit.setSelection(Math.min(valueEdit.getText().toString().length(), valueCursorPos));
                // The scroll is posted rather than run here because scrollToCursor needs the
                // EditText's layout, which the view may not have built yet during onCreate.
                scheduleScrollToCursor();
            } else if (titleCursorPos >= 0) {
                if (!titleEdit.isFocused()) {
                    titleEdit.requestFocus();
                }
                titleEdit.setSelection(Math.min(titleEdit.getText().toString().length(), titleCursorPos));
            }
        } catch (Exception e) {
            // ignore
        }
        // These are fallbacks for when the restore block threw before or during the creation of a
        // helper, so undo, redo and onPause always have a helper to call.
        if (titleUndoHelper == null && titleEdit != null) {
            titleUndoHelper = new UndoHelper(titleEdit);
        }
        if (valueUndoHelper == null && valueEdit != null) {
            valueUndoHelper = new UndoHelper(valueEdit);
        }
        canSave = true;
    }
    
    @Override
	protected void onPause() {
    	// The title and body are stored after stripping control characters. The parent-id key
    	// records that a draft exists for this noteId.
    	if (canSave) {
	        String titleText = getTitleText();
	        String valueText = getValueText();
			SharedPreferences prefFastNote = getSharedPreferences("fastNote", Context.MODE_PRIVATE);
			SharedPreferences.Editor editorFastNote = prefFastNote.edit();
			editorFastNote.putString(PARENT_ID_KEY + noteId, noteId);
			editorFastNote.putString(TITLE_KEY + noteId, titleText);
			editorFastNote.putString(VALUE_KEY + noteId, valueText);
			titleUndoHelper.save(editorFastNote, TITLE_UNDO_KEY + noteId);
			valueUndoHelper.save(editorFastNote, VALUE_UNDO_KEY + noteId);
			// Only the focused field keeps its selection start. The other field stores -1, so the
			// next onCreate focuses the field that was being edited.
			if (!titleEdit.isFocused()) {
				titleCursorPos = -1;
			} else {
				titleCursorPos = titleEdit.getSelectionStart();
			}
			editorFastNote.putInt(TITLE_CURSOR_KEY + noteId, titleCursorPos);
			if (!valueEdit.isFocused()) {
				valueCursorPos = -1;
			} else {
				valueCursorPos = valueEdit.getSelectionStart();
			}
			editorFastNote.putInt(VALUE_CURSOR_KEY + noteId, valueCursorPos);
			// apply writes the preferences asynchronously and does not report failure.
			editorFastNote.apply();
    	}
    	super.onPause();
	}

	private final ScrollableToolbar.OnMenuItemClickListener menuListener = item -> handleMenuItem(item);

    private void scheduleScrollToCursor() {
    	try {
		    scrollView.post(() -> {
				scrollToCursor();
		    });
    	} catch (Exception e) {
    		// ignore
    	}
    }
    
    /**
     * The scroll target is the top of the cursor's line in the layout: the baseline plus the
     * ascent, which is negative. For example, a baseline of 120 and an ascent of -30 give 90.
     */
    private void scrollToCursor() {
		int selStart = valueEdit.getSelectionStart();
		Layout layout = valueEdit.getLayout();
		int line = layout.getLineForOffset(selStart);
		int lineTop = layout.getLineBaseline(line) + layout.getLineAscent(line);
		scrollView.smoothScrollTo(0, lineTop);
    }

	/**
	 * The method returns true for every id set on the toolbar and false for any other item.
	 */
	private boolean handleMenuItem(final MenuItem item) {
		switch (item.getItemId()) {
			case menuCloseId:
				// Close, save and discard all finish this activity and then open the launcher home
				// screen.
				finish();
				startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
				return true;
			case menuVoiceId:
				startVoiceInput();
				return true;
			case menuPasteId: {
				// The paste takes the first clip item's text, or its URI as a string if it has no
				// text. Any exception leaves the string empty, and then nothing is inserted.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				String clipboardText = "";
				try {
					if (clipboard != null) {
						if (clipboard.getPrimaryClip() != null) {
							ClipData.Item clipboardItem = clipboard.getPrimaryClip().getItemAt(0);
							if (clipboardItem != null) {
								if (clipboardItem.getText() != null) {
									clipboardText = clipboardItem.getText().toString();
								} else if (clipboardItem.getUri() != null) {
									clipboardText = clipboardItem.getUri().toString();
								}
							}
						}
					}
				} catch (Exception e) {
					// ignore
				}
				if (clipboardText.length() > 0) {
					insertText(clipboardText);
				}
				return true;
			}
			case menuTemplateId: {
				OptionDialog dialog = new OptionDialog();
				Bundle args = new Bundle();
				args.putStringArray("items", DateTemplates.templates);
				dialog.setArguments(args);
				dialog.show(getFragmentManager(), "dateTemplate");
				return true;
			}
			case menuGotoId:
				forwardToMain();
				return true;
			case menuSaveId:
				// If saving fails, the draft stays in preferences, the activity stays open and an
				// error toast is shown.
				if (saveNote()) {
					canSave = false;
					clearSavedNote();
					finish();
					startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
				} else {
					Toast.makeText(this, R.string.word_error, Toast.LENGTH_SHORT).show();
				}
				return true;
			case menuDeleteId:
				confirmDiscard();
				return true;
			case menuUndoId:
				// Undo and redo act on the focused field only. If the helper throws, it is
				// replaced with a fresh one, which drops that field's history.
				if (titleEdit.isFocused()) {
					try {
						titleUndoHelper.undo();
					} catch (Exception e) {
						titleUndoHelper = new UndoHelper(titleEdit);
					}
				}
				if (valueEdit.isFocused()) {
					try {
						valueUndoHelper.undo();
					} catch (Exception e) {
						valueUndoHelper = new UndoHelper(valueEdit);
					}
				}
				return true;
			case menuRedoId:
				if (titleEdit.isFocused()) {
					try {
						titleUndoHelper.redo();
					} catch (Exception e) {
						titleUndoHelper = new UndoHelper(titleEdit);
					}
				}
				if (valueEdit.isFocused()) {
					try {
						valueUndoHelper.redo();
					} catch (Exception e) {
						valueUndoHelper = new UndoHelper(valueEdit);
					}
				}
				return true;
			default:
				return false;
		}
    }
    
    /**
     * Null and empty templates are ignored. When the template's type equals the first entry of
     * TEMPLATE_TYPES, it is filled with the current time in mode 1. Otherwise the template string
     * is inserted as it is.
     */
    private void applyDateTemplate(String template) {
    	if (template == null) {
    		return;
    	}
    	if (template.length() == 0) {
    		return;
    	}
    	String value = DateTemplates.getTemplateType(DateTemplates.extractTemplate(template)).equals(DateTemplates.TEMPLATE_TYPES[0]) ? 
    			DateTemplates.applyTemplate(template, 1, Calendar.getInstance().getTime()) : template;
    	insertText(value);
    }
    
	/**
	 * Null or blank text is ignored. The text replaces the selection in the focused field,
	 * checking the body before the title, and nothing happens if neither field has focus.
	 */
	private void insertText(String text) {
	    if (text == null) {
	    	return;
	    }
	    if (text.trim().length() <= 0) {
	    	return;
	    }
		EditText edit = null;
		if (valueEdit.isFocused()) {
			edit = valueEdit;
		} else if (titleEdit.isFocused()) {
			edit = titleEdit;
		}
		if (edit != null) {
			// Negative selection values are raised to 0, and a reversed selection is put in order.
			// For example, a start of 10 and an end of 4 replace the range 4 to 10.
			int start = Math.max(edit.getSelectionStart(), 0);
			int end = Math.max(edit.getSelectionEnd(), 0);
			int selStart = Math.min(start, end);
			int selEnd = Math.max(start, end);
			edit.getText().replace(selStart, selEnd, text, 0, text.length());
		}
	}
	
    private String getTitleText() {
		String str = titleEdit.getText().toString();
		str = NoteUtils.stripControlChars(str);
		return str;
    }
    
    private String getValueText() {
		String str = valueEdit.getText().toString();
		str = NoteUtils.stripControlChars(str);
		return str;
    }
    
	private void startVoiceInput() {
		try {
			// Voice input starts only when some activity handles ACTION_RECOGNIZE_SPEECH, and it
			// asks for at most 3 results. A missing recogniser and any exception show the same
			// "not supported" toast.
			boolean isInstalled = getPackageManager().queryIntentActivities(new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() != 0;
			if (isInstalled) {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
				startActivityForResult(intent, speechRequestCode);
			} else {
				Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(
						R.string.text_enter_voice)+" - "+getResources().getString(R.string.text_not_supported),
						Toast.LENGTH_LONG);
				toast.show();
			}
		} catch (Exception e) {
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(
					R.string.text_enter_voice)+" - "+getResources().getString(R.string.text_not_supported),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The results are deduplicated while keeping their order, so ["a", "b", "a"] becomes ["a",
		// "b"]. The list is then offered in a choice dialog.
		if (requestCode == speechRequestCode && resultCode == RESULT_OK && data != null) {
			ArrayList<String> resultsList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (resultsList != null && resultsList.size() > 0) {
				ArrayList<String> result = new ArrayList<String>();
				for (String item : resultsList) {
					if (!result.contains(item)) {
						result.add(item);
					}
				}
				String[] items = result.toArray(new String[result.size()]);
				if (items.length > 0) {
					VoiceChoiceDialog.newInstance(items).show(getFragmentManager(), "VoiceEnterSelect");
				}
			}
		}
	}
	
	/**
	 * The items are read from the fragment arguments in onCreateDialog, so a recreated fragment
	 * can rebuild its list. The chosen index goes into that array, and the string is passed to the
	 * host activity's insertText.
	 */
	public static class VoiceChoiceDialog extends DialogFragment {
		private String[] items;
		
		static VoiceChoiceDialog newInstance(String[] items) {
			VoiceChoiceDialog frag = new VoiceChoiceDialog();
			Bundle args = new Bundle();
			args.putStringArray("items", items);
			frag.setArguments(args);
			return frag;
		}
		
		private void onItemChosen(DialogInterface dialog, int id) {
			String item = items[id];
			((FastNoteActivity) getActivity()).insertText(item);
		}
		
		@SuppressLint("RestrictedApi")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			items = getArguments().getStringArray("items");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Without items, the builder's empty dialog is returned and no list styling is
			// applied.
			if (items == null || items.length == 0) {
				return builder.create();
			}
			builder.setItems(items, (dialog, id) -> {
				onItemChosen(dialog, id);
			});
			AlertDialog result = builder.create();
			// On API 21 and above, the window behind the list is not dimmed. The divider and
			// background colours then follow the light or dark theme setting.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (result.getWindow() != null) {
					result.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				}
			}
			ListView listView = result.getListView();
			if (!MainApplication.getStorage().isLightTheme()) {
				listView.setDivider(AppCompatResources.getDrawable(builder.getContext(), R.color.gray_color_Light));
				listView.setBackgroundResource(R.color.popupmenu_background_dark);
			} else {
				listView.setDivider(AppCompatResources.getDrawable(builder.getContext(), R.color.reminderView_DateEvent_background_Light));
				listView.setBackgroundResource(R.color.popupmenu_background_light);
			}
			listView.setDividerHeight(CommonUtils.dpToPx(1));
			return result;
		}
	}
	
	/**
	 * Each template is shown with its template part filled for the current time in mode 2. Items
	 * with no template part are shown unchanged. A choice passes the raw template at the same
	 * index to applyDateTemplate, not the text that was displayed.
	 */
	public static class OptionDialog extends DialogFragment {
		private String[] items;
		private String[] itemsFormatted;
		
		private void onItemChosen(DialogInterface dialog, int id) {
			String originalStr = items[id];
			((FastNoteActivity) getActivity()).applyDateTemplate(originalStr);
		}
		
		@SuppressLint("RestrictedApi")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			items = getArguments().getStringArray("items");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			if (items == null || items.length == 0) {
				return builder.create();
			}
			itemsFormatted = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				String formatStr = DateTemplates.extractTemplate(items[i]);
				if (formatStr.length() > 0) {
					formatStr = DateTemplates.applyTemplate(items[i], 2, Calendar.getInstance().getTime());
					itemsFormatted[i] = formatStr;
				} else {
					itemsFormatted[i] = items[i];
				}
			}
			builder.setItems(itemsFormatted, (dialog, id) -> {
				onItemChosen(dialog, id);
			});
			AlertDialog result = builder.create();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (result.getWindow() != null) {
					result.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				}
			}
			ListView listView = result.getListView();
			if (!MainApplication.getStorage().isLightTheme()) {
				listView.setDivider(AppCompatResources.getDrawable(builder.getContext(), R.color.gray_color_Light));
				listView.setBackgroundResource(R.color.popupmenu_background_dark);
			} else {
				listView.setDivider(AppCompatResources.getDrawable(builder.getContext(), R.color.reminderView_DateEvent_background_Light));
				listView.setBackgroundResource(R.color.popupmenu_background_light);
			}
			listView.setDividerHeight(CommonUtils.dpToPx(1));
			return result;
		}
	}
	
	/**
	 * Only a positive answer to the discard request clears the draft and leaves. Any other answer
	 * keeps the draft and the open editor.
	 */
	@Override
	public void onConfirmed(int requestCode, int resultCode) {
		if (requestCode == discardRequestId) {
			if (resultCode == DialogInterface.BUTTON_POSITIVE) {
				canSave = false;
				clearSavedNote();
				finish();
				startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
			}
		}
	}
	
    private boolean saveNote() {
		List<NoteRecord> listNotes = new ArrayList<NoteRecord>();
		// A fresh id is generated on every call. Title and value are normalised through
		// NoteUtils.stripControlChars, the same way onPause stores them.
		listNotes.add(new NoteRecord(noteId, IdGenerator.newId(), getTitleText(), getValueText()));
		NoteStorage storage = new NoteStorage(this);
		boolean result = storage.saveNotes(listNotes);
		if (result) MainApplication.setCurrentNote(null); // the list reloads the file with the new note
		return result;
    }

    private void forwardToMain() {
		// If "editUUID" holds "keyCMD", an error toast is shown and the activity stays open.
		// Otherwise noteId and a false edit flag are handed to MainActivity through
		// "new_intent_data". The draft is not cleared, so onPause still stores it.
		SharedPreferences prefEditUUID = getSharedPreferences("editUUID", MODE_PRIVATE);
		if (prefEditUUID.contains("keyCMD")) {
			Toast.makeText(this, R.string.toast_text_import_error_on_new_intent, Toast.LENGTH_LONG).show();
		} else {
			SharedPreferences prefNewIntent = getSharedPreferences("new_intent_data", MODE_PRIVATE);
			SharedPreferences.Editor editorNewIntent = prefNewIntent.edit();
			editorNewIntent.putString("keyWidgetNoteId", noteId);
			editorNewIntent.putBoolean("keyWidgetEditNote", false);
			editorNewIntent.apply();
			finish();
			startActivity(new Intent(getBaseContext(), MainActivity.class));
		}
    }
    
	private void confirmDiscard() {
		ConfirmDialog dialog = new ConfirmDialog(discardRequestId, R.string.text_the_text_will_not_be_saved);
		dialog.show(getFragmentManager(), "dialogDelete");
	}

	private void clearSavedNote() {
		SharedPreferences prefFastNote = getSharedPreferences("fastNote", Context.MODE_PRIVATE);
		SharedPreferences.Editor editorFastNote = prefFastNote.edit();
		// Removes the parent id, title, value and cursors for this noteId, and the undo histories'
		// sizes, without which UndoHelper.restore takes no history.
		editorFastNote.remove(PARENT_ID_KEY + noteId);
		editorFastNote.remove(TITLE_KEY + noteId);
		editorFastNote.remove(VALUE_KEY + noteId);
		editorFastNote.remove(TITLE_CURSOR_KEY + noteId);
		editorFastNote.remove(VALUE_CURSOR_KEY + noteId);
		editorFastNote.remove(TITLE_UNDO_KEY + noteId + "Size");
		editorFastNote.remove(VALUE_UNDO_KEY + noteId + "Size");
		editorFastNote.apply();
	}
	
	/**
	 * Back acts like close and does not call super. Because canSave stays true, onPause keeps the
	 * draft for the next launch.
	 */
	@Override
	public void onBackPressed() {
		finish();
		startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
	}

}
