/*
 * Builds a plain-text export of the current note, or of the highlighted notes, with their
 * descendants. It shows the text in an editable preview tab and sends it to other apps through an
 * ACTION_SEND chooser. Check boxes and fields on the second tab choose which parts go in (title,
 * value, path, subnotes, indent, numbering) and which separators follow them. Every change only
 * sets previewDirty, and refreshPreview rebuilds the text when the preview tab is selected and
 * once in onCreate. buildNoteTree sets the shared indent field before each buildNoteText call and
 * records visited notes in selectedNotes, which buildSelectedNotesText uses to skip notes already
 * written.
 */
package ru.mitabex.mytreenoteslite.ui.share;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.Calendar;

import ru.mitabex.mytreecommon.CommonUtils;
import ru.mitabex.mytreecommon.MyNote;
import ru.mitabex.mytreecommon.util.DateTemplates;
import ru.mitabex.mytreecommon.components.ScrollableToolbar;
import ru.mitabex.mytreecommon.components.ScrollableToolbar.OnMenuItemClickListener;
import ru.mitabex.mytreecommon.selection.NoteSelection;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.NoteUtils;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.settings.AppSettings;
import ru.mitabex.mytreenoteslite.ui.statistics.StatisticDialog;

/*
  Activity, кот-я позволяет отправлять текст заметок из КС в другие приложения.
*/
public class ShareActivity extends AppCompatActivity {
	// наш toolbar
	private ScrollableToolbar toolbar;
	// настройки программы
	private final AppSettings settings = MainApplication.getStorage();
	// отступ
	private String indent = "";
	// флаг, что preview нужно пересчитать
	private boolean previewDirty = false;
	// массив уже выведенных записок
	private final ArrayList<MyNote> selectedNotes = new ArrayList<>();
	// флаг "есть подсвеченные записки"
	private boolean hasSelection;
	// контрол для отображения "Путь к записке"
	private HorizontalScrollView parentFolderScroll;

	// элементы управления
	private CheckBox titleCheck, valueCheck, levelsCheck, offsetCheck, numerationCheck, disableFirstNumerationCheck, pathCheck;
	/**
	 * previewEdit is both the built output and a field the user can edit; a rebuild replaces
	 * manual edits only when some option changed since the last build.
	 */
	private EditText titleEdit, valueEdit, offsetEdit, numerationEdit, previewEdit;

	// идентификаторы элементов Toolbar
	private final int closeItemId = 100;
	/**
	 * countItemId is a text view showing how many ids are selected, not a button, so the toolbar
	 * listener has no case for it.
	 */
	private final int countItemId = 110;
	private final int statisticItemId = 120;
	/**
	 * shareItemId also marks the highlighted toolbar button through setButtonGlowId in onCreate.
	 */
	private final int shareItemId = 130;
	private final int keywordsItemId = 140;
	/**
	 * Used both as the character that splits title and value text into lines and as the line break
	 * written to the output; onCreate replaces the default with the system line separator.
	 */
	private String lineSeparator = "\n";

	/*
		диалог выбора времени
	*/
	public static class TimeDialogFragment extends DialogFragment implements OnTimeSetListener {
		/**
		 * Created with the current moment, so onTimeSet keeps today's date and replaces only the
		 * hour and minute.
		 */
		final Calendar calendar = Calendar.getInstance();
		String template = "";

		/*
			создание диалога
		*/
		public static TimeDialogFragment newInstance(String template){
			TimeDialogFragment dlg = new TimeDialogFragment();
			Bundle args = new Bundle();
			args.putString("template", template);
			dlg.setArguments(args);
			return dlg;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int hour, minute;

			// The template is read from the arguments bundle rather than a field, so it is still
			// there when the system recreates the fragment.
			template = getArguments().getString("template");

			// берем текущее время
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);

			// The picker starts at the current time and uses 12- or 24-hour mode to match the
			// device setting.
			TimePickerDialog timePicker = new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
			timePicker.setTitle(R.string.text_template_enter_time);

			return timePicker;
		}

		public void onTimeSet(TimePicker view, int pickerHour, int pickerMinute) {
			// This overload of Calendar.set leaves seconds and milliseconds as they were when the
			// fragment was created.
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), pickerHour, pickerMinute);
			ShareActivity activity = (ShareActivity) getActivity();
			// The result is formatted with the same template and mode 1 that insertKeyword uses
			// for templates it fills at once, then written into the preview at the cursor.
			activity.insertAtCursor(DateTemplates.applyTemplate(template, 1, calendar.getTime()));
		}
	}

	/*
		диалог выбора даты
	*/
	public static class DateDialogFragment extends DialogFragment implements OnDateSetListener {
		final Calendar calendar = Calendar.getInstance();
		String template = "";

		/*
			создание диалога
		*/
		public static DateDialogFragment newInstance(String template){
			DateDialogFragment dlg = new DateDialogFragment();
			Bundle args = new Bundle();
			args.putString("template", template);
			dlg.setArguments(args);
			return dlg;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int day, month, year;

			template = getArguments().getString("template");
			// берем текущую дату
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			// создаем диалог выбора даты
			DatePickerDialog datePicker = new DatePickerDialog(getActivity(), this, year, month, day);
			// Hides the calendar view of the picker, so only the picker fields remain.
			datePicker.getDatePicker().setCalendarViewShown(false);

			return datePicker;
		}

		public void onDateSet(DatePicker view, int pickerYear, int pickerMonth, int pickerDay) {
			// Hour, minute and second are set to zero, so the template formats the chosen day at
			// midnight.
			calendar.set(pickerYear, pickerMonth, pickerDay, 0 , 0, 0);
			ShareActivity activity = (ShareActivity) getActivity();
			activity.insertAtCursor(DateTemplates.applyTemplate(template, 1, calendar.getTime()));
		}
	}

	/*
		диалог для вывода ключевых слов
	*/
	public static class KeywordDialogFragment extends DialogFragment {
		private String[] items;
		private String[] itemTexts;

		public static KeywordDialogFragment newInstance(String[] items) {
			KeywordDialogFragment f = new KeywordDialogFragment();

			Bundle args = new Bundle();
			args.putStringArray("items", items);
			f.setArguments(args);

			return f;
		}

		@SuppressLint("RestrictedApi")
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// items holds the raw keywords and is used on click; itemTexts holds what the list
			// displays.
			items = getArguments().getStringArray("items");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// With no keywords, an empty dialog is returned instead of a list.
			if ((items == null) || (items.length == 0)) {
				return builder.create();
			}

			itemTexts = new String[items.length];
			int res;
			// готовим список для вывода в диалоге
			for (int i = 0; i < items.length; i++) {
				// Keywords that contain a date template are shown already filled with the current
				// moment in mode 2. A click still passes the raw keyword, so date and time
				// templates can open their pickers in insertKeyword.
				if (DateTemplates.extractTemplate(items[i]).length() > 0) {
					itemTexts[i] = DateTemplates.applyTemplate(items[i], 2, Calendar.getInstance().getTime());
				} else {
					itemTexts[i] = items[i];
				}
			}
			// готовим диалог
			builder.setItems(itemTexts, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int position) {
					String item = items[position];
					ShareActivity activity = (ShareActivity)getActivity();
					// добавляем ключевое слово в указанное место
					activity.insertKeyword(item);
				}
			});
			// создаем диалог
			AlertDialog dialog = builder.create();
			// убираем затемнение фона
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				if (dialog.getWindow() != null) {
					dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				}
			}
			ListView list = dialog.getListView();
			// List background and divider colours follow the light or dark theme setting.
			if (!MainApplication.getStorage().isLightTheme()) {
				list.setDivider(AppCompatResources.getDrawable(builder.getContext(), R.color.gray_color_Light));
				res = R.color.popupmenu_background_dark;
			} else {
				list.setDivider(AppCompatResources.getDrawable(builder.getContext(), R.color.reminderView_DateEvent_background_Light));
				res = R.color.popupmenu_background_light;
			}
			list.setBackgroundResource(res);
			list.setDividerHeight(CommonUtils.dpToPx(1));
			// возвращаем диалог
			return dialog;
		}
	}

	/*
		добавляем отступ
	*/
	private String insertIndent(String value, String insertChar, String indent) {
		// Copies value one character at a time. Each character equal to insertChar becomes
		// lineSeparator, and the next other character gets indent in front of it. Example: value
		// "a↲↲b", insertChar "↲", indent "  " gives "a", break, break, "  b"; runs of delimiters
		// get only one indent, and a trailing delimiter gets none. insertChar is compared with
		// single characters, so only a one-character separator can match.
		String str;
		StringBuilder newText = new StringBuilder();
		int step = 1;
		boolean wasDelim = false;

		while (step <= value.length()) {
			str = value.substring(step - 1, step);
			if (str.equals(insertChar)) {
				newText.append(lineSeparator);
				wasDelim = true;
			} else {
				if (wasDelim) {
					newText.append(indent);
					wasDelim = false;
				}
				newText.append(str);
			}
			step++;
		}

		return newText.toString();
	}

	/*
		возвращает текст записи
	*/
	private String buildNoteText(MyNote note, String num) {
		// Returns an empty string when neither title nor value gives text; buildNoteTree relies on
		// that to skip the note's descendants.
		String result = "";
		String titleText = "";
		String valueText = "";
		String path = "";
		boolean hasNum = false;
		boolean hasPath = false;

		// если надо показывать путь к записке
		if (pathCheck.isChecked()) {
			path = note.getPathString();
			if (!path.isEmpty()) {
				// Line breaks and runs of spaces collapse to single spaces. The appended separator
				// and indent make the note text start on the next line at the same indent.
				path = path.replaceAll("\\r\\n|\\r|\\n", " ").replaceAll(" +", " ").trim();
				path += lineSeparator + indent;
			}
		}
		// получаем заголовок
		if (titleCheck.isChecked()) {
			// With both boxes checked, the full title and value are used; with only one,
			// getShortTitle or getDisplayText supplies the text instead.
			if (valueCheck.isChecked()) {
				titleText = note.getTile();
			} else {
				titleText = note.getShortTitle();
			}
		}
		// получаем значение
		if (valueCheck.isChecked()) {
			if (titleCheck.isChecked()) {
				valueText = note.getValue();
			} else {
				valueText = note.getDisplayText();
			}
		}
		// заголовок
		if (titleText.length() > 0) {
			// Title block: indent, then number plus the numeration suffix, then path, then title
			// lines each indented, then the title separator with each ↲ turned into a line break.
			// Example: num "1", suffix ") ", title "Shop", separator "↲------↲" gives "1) Shop",
			// "------" and a final break.
			result = indent;
			String delim1 = titleEdit.getText().toString();
			// добавляем нумерацию
			if (num.length() > 0) {
				result += num + numerationEdit.getText().toString();
				hasNum = true;
			}
			// добавляем путь к записке
			if (path.length() > 0) {
				result += path;
				hasPath = true;
			}
			// добавляем само значение заголовка
			result += insertIndent(titleText, lineSeparator, indent);
			result += insertIndent(delim1, "↲", indent);
		}
		// основное значение
		if (valueText.length() > 0) {
			String delim2 = valueEdit.getText().toString();
			// The value block starts with the indent again, so it lines up under the title when
			// the title separator ends with ↲.
			result += indent;
			// Number and path are written once per note: on the title line when there is a title,
			// otherwise on the value line.
			if (!hasNum) {
				// добавляем нумерацию
				if (num.length() > 0) {
					result += num + numerationEdit.getText().toString();
				}
			}
			if (!hasPath) {
				// добавляем путь к записке
				if (path.length() > 0) {
					result += path;
				}
			}
			result += insertIndent(valueText, lineSeparator, indent);
			result += insertIndent(delim2, "↲", indent);
		}

		return result;
	}

	/*
		сборка записки и всех-всех-всех его потомков по правилам CheckBox-ов
	*/
	private String buildNoteTree(MyNote note, boolean firstNote, int headerLevel, int subnoteCount, String num) {
		// With firstNote true the note itself is written and indent is reset. headerLevel is the
		// level of the outermost note, so indent depth is the level difference. subnoteCount is
		// the position among earlier top-level notes, and num is the prefix inherited from the
		// parent.
		StringBuilder result = new StringBuilder();
		String rootText = "";
		String noteNum;
		int level = 0;

		if (firstNote) {
			indent = "";
			if (!selectedNotes.contains(note)) {
				selectedNotes.add(note);
			}
			level = note.getLevel();
			// нумерация
			noteNum = num;
			// With numbering on and the first-number box off, the root gets subnoteCount + 1.
			// buildSelectedNotesText passes 0, 1, 2, giving "1", "2", "3". With the box on, the
			// root gets no number and its children are numbered "1", "2" from an empty prefix.
			if (numerationCheck.isChecked()) {
				if (!disableFirstNumerationCheck.isChecked()) {
					subnoteCount++;
					if (subnoteCount > 0) {
						if (num.length() > 0) {
							noteNum += "." + String.valueOf(subnoteCount);
						} else {
							noteNum = String.valueOf(subnoteCount);
						}
					} else {
						noteNum = "";
					}
				} else {
					noteNum = "";
				}
			} else {
				noteNum = "";
			}
			// нумерация потомков продолжает нумерацию этой записки
			num = noteNum;
			// вычисляем отступ
			indent = makeIndent(level - headerLevel);
			// строим rootText
			rootText = buildNoteText(note, noteNum);
		}
		// бежим по детям
		if (levelsCheck.isChecked()) {
			// счетчик по всем подзаписям
			int childNumber;
			// Top-level calls count their children from zero. Recursive calls also start from
			// zero, because they pass 0 as subnoteCount.
			if (firstNote) {
				childNumber = 0;
			} else {
				childNumber = subnoteCount;
			}
			// бежим в цикле
			for (MyNote child : note.getChildren()) {
				// Children are recorded as written, so buildSelectedNotesText skips highlighted
				// notes that already came out inside an ancestor's subtree.
				if (!selectedNotes.contains(child)) {
					selectedNotes.add(child);
				}
				level = child.getLevel();
				// нумерация
				noteNum = "";
				if (numerationCheck.isChecked()) {
					childNumber++;
					// A child extends its parent's number, for example parent "2" gives children
					// "2.1" and "2.2".
					if (num.length() > 0) {
						noteNum = num + "." + String.valueOf(childNumber);
					} else if (childNumber > 0) {
						noteNum = String.valueOf(childNumber);
					}
				}
				// вычисляем отступ
				indent = makeIndent(level - headerLevel);
				String childText = buildNoteText(child, noteNum);
				// добавляем "не пустые" дочерние записи
				result.append(childText);
				// рекурсивно вычисляем все потомки данного дочернего
				if (levelsCheck.isChecked()) {
					// A child that produced no text (title and value both off or empty) does not
					// have its descendants written.
					if (childText.length() > 0) {
						// firstNote false makes the call write only the child's descendants,
						// because the child's own text was appended just above. noteNum becomes
						// their number prefix.
						String descendantsText = buildNoteTree(child, false, headerLevel, 0, noteNum);
						if (descendantsText.length() > 0) {
							result.append(descendantsText);
						}
					}
				}
			}
		}
		// Children were appended first, so the root's own text is put in front to keep
		// parent-before-children order.
		result.insert(0, rootText);

		return result.toString();
	}

	/*
		вставка ключевого слова (если это шаблон или дата - соответствующим образом обрабатываем)
	*/
	private void insertKeyword(String str) {
		// Null and empty keywords are ignored.
		if (str == null) {
			return;
		}
		if (str.length() == 0) {
			return;
		}

		// Template type decides the path. Type 0 is filled with the current moment and inserted at
		// once. Types 1 and 2 open a date or time picker and return; the picker inserts later.
		// Anything else is inserted literally.
		String format = DateTemplates.getTemplateType(DateTemplates.extractTemplate(str));
		if (format.equals(DateTemplates.TEMPLATE_TYPES[0])) {
			str = DateTemplates.applyTemplate(str, 1, Calendar.getInstance().getTime());
		} else if (format.equals(DateTemplates.TEMPLATE_TYPES[1])) {
			DialogFragment fragment1 = DateDialogFragment.newInstance(str);
			// Both pickers are shown under the same fragment tag.
			fragment1.show(getFragmentManager(), "KeywordDate");
			return;
		} else if (format.equals(DateTemplates.TEMPLATE_TYPES[2])) {
			DialogFragment fragment2 = TimeDialogFragment.newInstance(str);
			fragment2.show(getFragmentManager(), "KeywordDate");
			return;
		}
		insertAtCursor(str);
	}

	/*
		имеет ли записка предка в этом массиве
	*/
	private boolean hasAncestorIn(MyNote parent, ArrayList<MyNote> notes) {
		// Checking starts from the note's parent, so a note in the list is not counted as its own
		// ancestor. It walks up until a listed ancestor is found or the root is passed.
		if (parent == null) {
			return false;
		}

		Boolean result = false;

		do {
			parent = parent.getParent();
			if (parent == null) {
				break;
			}
			if (notes.contains(parent)) {
				result = true;
			}
		} while (!result);

		return result;
	}

	/*
		получаем все ключевые слова для записки с учетом всех-всех-всех ее предков
	*/
	private String[] collectKeywords(MyNote parent) {
		// Returns null for a null note; the toolbar listener treats null the same as an empty
		// result.
		if (parent == null) {
			return null;
		}
		String[] keywords, result;
		ArrayList<String> keys = new ArrayList<>();

		// Walks from the note up to the root, so keywords of nearer notes come first.
		while (parent != null) {
			if (parent.getKeyword().trim().length() != 0) {
				// Keywords are stored joined by "_>_". Blank parts are dropped, and exact
				// duplicates keep their first position.
				keywords = parent.getKeyword().split("_>_");
				for( String keyword : keywords) {
					if ((keyword.trim().length() > 0) && (!keys.contains(keyword))) {
						keys.add(keyword);
					}
				}
			}
			parent = parent.getParent();
		}

		result = new String[keys.size()];
		for(int n = 0; n < result.length; n++) {
			result[n] = keys.get(n);
		}
		return result;
	}

	/*
		вставка строки в преview
	*/
	void insertAtCursor(String str) {
		// Null and whitespace-only strings are ignored. The string goes at the selection end
		// without replacing selected text, and the cursor lands after it. Example: "ab|cd" with
		// "X" gives "abX|cd".
		if (str == null) {
			return;
		}
		if (str.trim().length() == 0) {
			return;
		}
		// текущая позиция курсора
		int curPos = previewEdit.getSelectionEnd();
		// текущий текст
		String s1 = previewEdit.getText().toString();
		// вставляем строку в позицию курсора
		s1 = s1.substring(0, curPos) + str + s1.substring(curPos, s1.length());
		// устанавливаем текст в preview
		previewEdit.setText(s1);
		// выбираем позицию
		previewEdit.setSelection(curPos + str.length());
	}

	/*
		сборка отступа
	*/
	private String makeIndent(int count) {
		// Repeats the offset text count times, for example "  " with count 2 gives four spaces. It
		// gives an empty string when count is zero or negative, the offset box is unchecked or the
		// offset text is empty.
		StringBuilder str=new StringBuilder();

		if (offsetCheck.isChecked() && (offsetEdit.getText().toString().length() > 0)) {
			for (int n1 = 0; n1 < count; n1++) {
				str.append(offsetEdit.getText().toString());
			}
		}
		return str.toString();
	}

	/*
		обновляем видимость элементов управления
		если задан индекс, то работаем с конкретным CheckBox-ом, если -1 - работаем со всеми
	*/
	private void updateViewVisibility(int index) {
		// index is the id of the check box that changed, or -1 to set every dependent control from
		// the current check states.
		switch (index) {
			case R.id.dialogShare_cbTitle :
				if (titleCheck.isChecked()) {
					titleEdit.setVisibility(View.VISIBLE);
				} else {
					titleEdit.setVisibility(View.GONE);
				}
				break;
			case R.id.dialogShare_cbValue :
				if (valueCheck.isChecked()) {
					valueEdit.setVisibility(View.VISIBLE);
				} else {
					valueEdit.setVisibility(View.GONE);
				}
				break;
			case R.id.dialogShare_cbNumeration :
				if (numerationCheck.isChecked()) {
					numerationEdit.setVisibility(View.VISIBLE);
					disableFirstNumerationCheck.setVisibility(View.VISIBLE);
				} else {
					numerationEdit.setVisibility(View.GONE);
					disableFirstNumerationCheck.setVisibility(View.GONE);
				}
				break;
			// Turning levels on shows the offset box and field; turning it off hides both.
			case R.id.dialogShare_cbLevels :
				if (levelsCheck.isChecked()) {
					offsetCheck.setVisibility(View.VISIBLE);
					offsetEdit.setVisibility(View.VISIBLE);
				} else {
					offsetCheck.setVisibility(View.GONE);
					offsetEdit.setVisibility(View.GONE);
				}
				break;
			case R.id.dialogShare_cbOffset :
				if (offsetCheck.isChecked()) {
					offsetEdit.setVisibility(View.VISIBLE);
				} else {
					offsetEdit.setVisibility(View.GONE);
				}
				break;
			case -1 :
				if (titleCheck.isChecked()) {
					titleEdit.setVisibility(View.VISIBLE);
				} else {
					titleEdit.setVisibility(View.GONE);
				}
				if (valueCheck.isChecked()) {
					valueEdit.setVisibility(View.VISIBLE);
				} else {
					valueEdit.setVisibility(View.GONE);
				}
				if (numerationCheck.isChecked()) {
					numerationEdit.setVisibility(View.VISIBLE);
					disableFirstNumerationCheck.setVisibility(View.VISIBLE);
				} else {
					numerationEdit.setVisibility(View.GONE);
					disableFirstNumerationCheck.setVisibility(View.GONE);
				}
				if (levelsCheck.isChecked()) {
					offsetCheck.setVisibility(View.VISIBLE);
					offsetEdit.setVisibility(View.VISIBLE);
				} else {
					offsetCheck.setVisibility(View.GONE);
					offsetEdit.setVisibility(View.GONE);
				}
				// Runs after the levels block, so here the offset field ends visible only when
				// both levels and offset are checked.
				if (offsetCheck.isChecked()) {
					offsetEdit.setVisibility(View.VISIBLE);
				} else {
					offsetEdit.setVisibility(View.GONE);
				}
				break;
		}
	}

	/*
		предпросмотр
	*/
	private void refreshPreview() {
		// Skips the rebuild when no option changed, so manual edits in the preview survive
		// switching tabs.
		if (!previewDirty) {
			return;
		}
		// Cleared so each rebuild starts with no notes marked as written.
		selectedNotes.clear();
		// текст записи / сборка записок
		String text;
		// hasSelection is fixed in onCreate from the selected id count.
		if (hasSelection) {
			text = buildSelectedNotesText();
		} else {
			// The current note is its own header level, so it is written without indent and its
			// children start one offset deeper.
			text = buildNoteTree(NoteSelection.currentNote, true, NoteSelection.currentNote.getLevel(), 0, "");
		}
		// загнали текст в превью
		previewEdit.setText(text);
		previewDirty = false;
	}

	/*
		сохраняем настройки сборки
	*/
	private void saveSettings() {
		// File name and keys must match those read in loadSettings.
		SharedPreferences.Editor editor = getBaseContext().getSharedPreferences("share_settings", MODE_PRIVATE).edit();

		try {
			editor.putBoolean("key_cb_title", titleCheck.isChecked());
			editor.putString("key_et_title", titleEdit.getText().toString());
			editor.putBoolean("key_cb_value", valueCheck.isChecked());
			editor.putString("key_et_value", valueEdit.getText().toString());
			editor.putBoolean("key_cb_levels", levelsCheck.isChecked());
			editor.putBoolean("key_cb_offset", offsetCheck.isChecked());
			editor.putString("key_et_offset", offsetEdit.getText().toString());
			editor.putBoolean("key_cb_numeration", numerationCheck.isChecked());
			editor.putString("key_et_numeration", numerationEdit.getText().toString());
			editor.putBoolean("key_cb_disable_first_numeration", disableFirstNumerationCheck.isChecked());
			editor.putBoolean("key_cb_path", pathCheck.isChecked());
		} catch (Exception e) {
				editor.clear();
		}
		// apply writes to storage asynchronously, so onPause does not wait for disk.
		editor.apply();
	}

	/*
		считываем настройки сборки
	*/
	private void loadSettings() {
		// Defaults on first run: title and value on, separators whose ↲ marks become line breaks,
		// two-space offset, ") " numbering suffix, first-number box checked.
		SharedPreferences sp = getBaseContext().getSharedPreferences("share_settings", MODE_PRIVATE);

		titleCheck.setChecked(sp.getBoolean("key_cb_title", true));
		titleEdit.setText(sp.getString("key_et_title", "↲------↲"));
		valueCheck.setChecked(sp.getBoolean("key_cb_value", true));
		valueEdit.setText(sp.getString("key_et_value", "↲======↲"));
		levelsCheck.setChecked(sp.getBoolean("key_cb_levels", false));
		offsetCheck.setChecked(sp.getBoolean("key_cb_offset", false));
		offsetEdit.setText(sp.getString("key_et_offset", "  "));
		numerationCheck.setChecked(sp.getBoolean("key_cb_numeration", false));
		numerationEdit.setText(sp.getString("key_et_numeration", ") "));
		disableFirstNumerationCheck.setChecked(sp.getBoolean("key_cb_disable_first_numeration", true));
		pathCheck.setChecked(sp.getBoolean("key_cb_path", false));
	}

	/*
		сборка подсвеченных записок с учетом их иерархии
	*/
	private String buildSelectedNotesText() {
		StringBuilder result = new StringBuilder();
		ArrayList<MyNote> keptNotes = new ArrayList<>();
		// перебираем все выбранные записки
		for (String id : NoteSelection.selectedIds) {
			// Each id is looked up in the tree returned by MainApplication.getCurrentNote().
			MyNote note = MyNote.findById(MainApplication.getCurrentNote(), id);
			// Ids are handled in selection order. A note is kept unless an ancestor was kept
			// earlier, so a descendant listed before its ancestor stays in the list and is handled
			// by the check in the next loop.
			if (!hasAncestorIn(note, keptNotes)) {
				keptNotes.add(note);
			}
		}
		int count = 0;
		// нумеруем и добавляем все-все-все записки
		for (MyNote parent : keptNotes) {
			// A repeated id adds the same note twice; the second is skipped because the first call
			// put it into selectedNotes. With levels, a note kept before its ancestor is skipped too,
			// as the ancestor writes it. count rises only for written notes, so top-level numbers
			// stay 1, 2, 3.
			if (!selectedNotes.contains(parent)
					&& !(levelsCheck.isChecked() && hasAncestorIn(parent, keptNotes))) {
				// Each kept note is its own header level, so it starts unindented, and count
				// supplies its top-level number.
				result.append(buildNoteTree(parent, true, parent.getLevel(), count, ""));
				count++;
			}
		}
		return result.toString();
	}

	/*
		отправка текста из preview во внешние приложения
	*/
	private void shareText() {
		// Sends the preview text as shown, including manual edits, with the current note's short
		// title as subject.
		Intent answerIntent = new Intent();

		indent = "";
		String subject = NoteSelection.currentNote.getShortTitle();
		answerIntent.setAction(Intent.ACTION_SEND);
		answerIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		answerIntent.putExtra(Intent.EXTRA_TEXT, previewEdit.getText().toString());
		answerIntent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, getBaseContext().getPackageName());
		answerIntent.setType("text/plain");
		// If starting the chooser throws, a toast is shown instead.
		try {
			startActivity(Intent.createChooser(answerIntent, getResources().getText(R.string.dialog_title_share_text_to)));
		} catch(Exception e) {
			Toast toast = Toast.makeText(this, R.string.intent_exception_universal_text, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/*
		обработка нажатий на Toolbar
	*/
	private final OnMenuItemClickListener menuItemListener = new OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// The item ids are final fields with constant initializers, which lets them serve as
			// case labels.
			switch (item.getItemId())
			{
				case closeItemId :   // закрываем окно
					onBackPressed();
					break;
				case statisticItemId :   // статистика
					StatisticDialog statisticDialog = new StatisticDialog();
					statisticDialog.setText(previewEdit.getText().toString());
					statisticDialog.show(getFragmentManager(), "Statistic");
					break;
				// After sharing, the highlighted selection is cleared and the screen closes, even
				// when the chooser failed to start, since shareText catches that.
				case shareItemId :   // отправка текста во внешние приложения
					shareText();
					NoteSelection.selectedIds.clear();
					finish();
					break;
				case keywordsItemId:   // ключевые слова
					// Keywords come from the current note, or from nextNote when there is no
					// current note.
					MyNote parent;
					if (NoteSelection.currentNote != null) {
						parent = NoteSelection.currentNote;
					} else {
						parent = NoteSelection.nextNote;
					}
					String[] keywords = collectKeywords(parent);
					if ((keywords == null) || (keywords.length <= 0)) {
						Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_text_not_found, Toast.LENGTH_SHORT);
						toast.show();
					} else {
						DialogFragment fragment = KeywordDialogFragment.newInstance(keywords);
						fragment.show(getFragmentManager(), "keywordSelect");
					}
					break;
				default :
					// Unhandled ids return false so the toolbar can treat the click as not
					// consumed.
					return false;
			}
			return true;
		}
	};

	/*
		создаем Activity и все, что в нем
	*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before setContentView so the layout inflates with the light or dark
		// style.
		super.onCreate(savedInstanceState);

		setTheme((settings.isLightTheme() ? R.style.MyThemeLight : R.style.MyThemeDark));
		setContentView(R.layout.activity_share);

		// Replaces the default "\n" with the platform line separator when the property exists.
		if (System.getProperty("line.separator") != null) {
			lineSeparator = System.getProperty("line.separator");
		}

		toolbar = new ScrollableToolbar(this);
		toolbar.setLargeIcon(settings.isLargeIcons());
		toolbar.setButtonGlowId(shareItemId);
		toolbar.setOnMenuItemClickListener(menuItemListener);
		toolbar.addImageButtonAt(closeItemId, R.drawable.icon_arrow_left, R.string.word_close, 0);
		toolbar.addTextView(countItemId, "", 1);
		toolbar.addImageButton(keywordsItemId, R.drawable.icon_keywords, R.string.word_keywords);
		toolbar.addImageButton(statisticItemId, R.drawable.icon_chart_line, R.string.text_statistic);
		toolbar.addImageButton(shareItemId, R.drawable.icon_check, R.string.word_share);
		final LinearLayout linearLayoutMain = (LinearLayout) findViewById(R.id.LinearLayoutMain);
		toolbar.attachToolbar(this, linearLayoutMain, settings.isToolbarAtBottom());
		// hasSelection is decided once here; it chooses between exporting the highlighted notes
		// and the current note's tree.
		if (NoteSelection.selectedIds.size() > 0) {
			hasSelection = true;
			toolbar.setTextViewText(countItemId, String.valueOf(NoteSelection.selectedIds.size()));
		} else {
			hasSelection = false;
			toolbar.setTextViewText(countItemId, "");
		}
		// инициализация CheckBox-ов и EditText-ов
		titleCheck = (CheckBox) findViewById(R.id.dialogShare_cbTitle);
		titleEdit = (EditText) findViewById(R.id.dialogShare_etTitle);
		valueCheck = (CheckBox) findViewById(R.id.dialogShare_cbValue);
		valueEdit = (EditText) findViewById(R.id.dialogShare_etValue);
		levelsCheck = (CheckBox) findViewById(R.id.dialogShare_cbLevels);
		offsetCheck = (CheckBox) findViewById(R.id.dialogShare_cbOffset);
		offsetEdit = (EditText) findViewById(R.id.dialogShare_etOffset);
		numerationCheck = (CheckBox) findViewById(R.id.dialogShare_cbNumeration);
		numerationEdit = (EditText) findViewById(R.id.dialogShare_etNumeration);
		disableFirstNumerationCheck = (CheckBox) findViewById(R.id.dialogShare_cbDisableFirstNumeration);
		pathCheck = (CheckBox) findViewById(R.id.dialogShare_cbPath);
		previewEdit = (EditText) findViewById(R.id.dialogShare_etPreview);

		// обрабатываем нажатие на CheckBox-ы
		titleCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {updateViewVisibility(buttonView.getId());previewDirty = true;}});
		valueCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {updateViewVisibility(buttonView.getId());previewDirty = true;}});
		numerationCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {updateViewVisibility(buttonView.getId());previewDirty = true;}});
		levelsCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {updateViewVisibility(buttonView.getId());previewDirty = true;}});
		offsetCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {updateViewVisibility(buttonView.getId());previewDirty = true;}});
		// The first-number and path boxes have no dependent controls, so they only mark the
		// preview dirty.
		disableFirstNumerationCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {previewDirty = true;}});
		pathCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {previewDirty = true;}});

		// обрабатываем изменения Edit-ов
		titleEdit.addTextChangedListener(new TextWatcher() {
			// Typed line breaks become ↲ because separators are kept on one line and insertIndent
			// turns ↲ back into breaks. setText calls this watcher again, which stops because no
			// "\n" is left, and the cursor is restored afterwards.
			public void afterTextChanged(Editable arg0) {
				String s1 = titleEdit.getText().toString();
				int curPos = titleEdit.getSelectionStart();
				if(s1.contains("\n")) {
					s1 = s1.replace("\n", "↲");
					titleEdit.setText(s1);
					titleEdit.setSelection(curPos);
				}
				previewDirty = true;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		valueEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
				String s1 = valueEdit.getText().toString();
				int curPos = valueEdit.getSelectionStart();
				if(s1.contains("\n")) {
					s1 = s1.replace("\n", "↲");
					valueEdit.setText(s1);
					valueEdit.setSelection(curPos);
				}
				previewDirty = true;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		numerationEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {previewDirty = true;}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		offsetEdit.addTextChangedListener(new TextWatcher() {
			// The offset label shows how many characters the offset text has, for example "(2)"
			// for two spaces.
			public void afterTextChanged(Editable s) {
				if ((s != null) && (s.length() > 0)) {
					offsetCheck.setText(getResources().getText(R.string.dialog_share_offset).toString() + " (" + s.length()+")");
				} else {
					offsetCheck.setText(getResources().getText(R.string.dialog_share_offset).toString());
				}
				previewDirty = true;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// настройка вкладок
		android.widget.TabHost tabHost = (android.widget.TabHost) findViewById(R.id.act_share_tabHost);
		tabHost.setup();

		// Selecting the preview tab rebuilds the text if needed and hides the keyboard.
		tabHost.setOnTabChangedListener(new android.widget.TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if(tabId.equals("act_share_tab1")){
					refreshPreview();
					NoteUtils.showKeyboard(previewEdit, false);
				}
			}
		});

		// обработка закладок
		android.widget.TabHost.TabSpec spec = tabHost.newTabSpec("act_share_tab1");
		spec.setContent(R.id.act_share_tab1);
		spec.setIndicator(getResources().getText(R.string.word_preview));
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("act_share_tab2");
		spec.setContent(R.id.act_share_tab2);
		spec.setIndicator(getResources().getText(R.string.pref_title_note_option_settings));
		tabHost.addTab(spec);

		((LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(0).getLayoutParams()).height = CommonUtils.dpToPx(48);
		((LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(1).getLayoutParams()).height = CommonUtils.dpToPx(48);

		// загружаем настройки и отображаем нужные элементы управления
		loadSettings();
		// loadSettings runs after the listeners are attached. Its setText calls fire the text
		// watchers and set previewDirty, so the refreshPreview below builds the first preview.
		updateViewVisibility(-1);
		// заполняем preview
		refreshPreview();
		// The preview uses the app's large font size setting.
		previewEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getBigFontSize());

		//  путь к записке
		parentFolderScroll = (HorizontalScrollView) findViewById(R.id.share_Scroll_parent_folder);
		View parentFolderSeparator = findViewById(R.id.share_View_parent_folder_separator);
		TextView parentFolderTextView = (TextView) findViewById(R.id.share_textview_parent_folder);

		// The path strip is hidden when currentNote or nextNote is null, when path display is off,
		// or when the path is empty.
		boolean mustMakeInvisible = ((NoteSelection.currentNote == null) || (NoteSelection.nextNote == null));
		String path;
		// The && order makes sure currentNote is non-null before getPathString is called, and path
		// is assigned inside the condition.
		if (settings.isShowPath() && !mustMakeInvisible && !(path = NoteSelection.currentNote.getPathString()).isEmpty()) {
			path = path.replaceAll("\\r\\n|\\r|\\n", " ").replaceAll(" +", " ").trim();
			parentFolderTextView.setText(path);
			// Posted so it runs after layout, when the text width is known. Scrolling to the end
			// shows the part of the path nearest the note.
			parentFolderScroll.post (new Runnable() {
				public void run() {
					int scrollX = parentFolderScroll.getChildAt(0).getWidth();
					parentFolderScroll.scrollTo(scrollX, 0);
				}
			});
		} else {
			parentFolderScroll.setVisibility(View.GONE);
			parentFolderTextView.setVisibility(View.GONE);
			parentFolderSeparator.setVisibility(View.GONE);
		}

		// The keyboard starts hidden even though the preview field is editable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/*
		сохраняем настройки при уходе с экрана
	*/
	@Override
	protected void onPause() {
		// Options are saved each time the screen leaves the foreground, including after the finish
		// call that follows sharing.
		saveSettings();
		super.onPause();
	}
}
