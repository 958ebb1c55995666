package ru.mitabex.mytreecommon.util;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Undo/redo history of a TextView's edits. Each text change is one step: the text it replaced and
 * the text it put in at the same place.
 */
public class UndoHelper {
    private final TextView textView;
    private final ArrayList<Edit> history = new ArrayList<>();
    // Number of steps that can be undone; the steps after it can be redone.
    private int position = 0;
    // Set while undo/redo changes the text, so that change is not recorded.
    private boolean applying = false;
    private CharSequence beforeChange;

    private static class Edit {
        final int start;
        final String before;
        final String after;

        Edit(int start, String before, String after) {
            this.start = start;
            this.before = before;
            this.after = after;
        }
    }

    public UndoHelper(TextView textView) {
        this.textView = textView;
        textView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!applying) beforeChange = s.subSequence(start, start + count);
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (applying) return;
                // A new edit drops the steps that could be redone.
                while (history.size() > position) history.remove(history.size() - 1);
                history.add(new Edit(start, beforeChange.toString(), s.subSequence(start, start + count).toString()));
                position++;
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void undo() {
        if (position == 0) return;
        Edit edit = history.get(--position);
        apply(edit.start, edit.after, edit.before);
    }

    public void redo() {
        if (position >= history.size()) return;
        Edit edit = history.get(position++);
        apply(edit.start, edit.before, edit.after);
    }

    private void apply(int start, String removed, String inserted) {
        Editable text = textView.getEditableText();
        applying = true;
        try {
            text.replace(start, start + removed.length(), inserted);
        } finally {
            applying = false;
        }
        android.text.Selection.setSelection(text, start + inserted.length());
    }

    /**
     * Writes the history under keys starting with prefix, with the text it belongs to.
     */
    public void save(SharedPreferences.Editor editor, String prefix) {
        editor.putString(prefix + "Text", textView.getText().toString());
        editor.putInt(prefix + "Position", position);
        editor.putInt(prefix + "Size", history.size());
        for (int i = 0; i < history.size(); i++) {
            Edit edit = history.get(i);
            editor.putInt(prefix + "Start" + i, edit.start);
            editor.putString(prefix + "Before" + i, edit.before);
            editor.putString(prefix + "After" + i, edit.after);
        }
    }

    /**
     * Reads a history written by save. Throws IllegalStateException when it was saved for another
     * text than the one the TextView holds now; the history then stays empty.
     */
    public void restore(SharedPreferences prefs, String prefix) {
        if (!prefs.contains(prefix + "Size")) return;
        if (!textView.getText().toString().equals(prefs.getString(prefix + "Text", null))) {
            throw new IllegalStateException("The saved history belongs to another text");
        }
        int size = prefs.getInt(prefix + "Size", 0);
        ArrayList<Edit> saved = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            saved.add(new Edit(prefs.getInt(prefix + "Start" + i, 0),
                    prefs.getString(prefix + "Before" + i, ""), prefs.getString(prefix + "After" + i, "")));
        }
        history.clear();
        history.addAll(saved);
        position = Math.min(prefs.getInt(prefix + "Position", 0), size);
    }
}
