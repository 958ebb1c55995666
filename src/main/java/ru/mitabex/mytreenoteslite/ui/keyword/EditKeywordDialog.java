/*
 * Shows an editable text field for adding or changing one keyword and hands the result back to the
 * hosting KeywordActivity. The caller passes a title, the starting text and a list position in the
 * arguments, with -1 meaning a new entry; OK calls saveKeyword with the edited text and that
 * position. A help button appears only for text holding a date template and opens a nested dialog
 * with the template help list.
 */
package ru.mitabex.mytreenoteslite.ui.keyword;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import ru.mitabex.mytreecommon.util.DateTemplates;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.settings.AppSettings;

public class EditKeywordDialog extends DialogFragment {
    private final AppSettings settings = MainApplication.getStorage();
    private EditText editText;
    /**
     * Kept in a field so the OK listener, which runs later, still has the position read from the
     * arguments.
     */
    private int position;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String keyword = getArguments().getString("keyword");
        position = getArguments().getInt("position");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_edit_keyword, null);
        builder.setView(view);
        builder.setTitle(title);
        editText = view.findViewById(R.id.editKeyword);
        editText.setText(keyword);
        // Puts the cursor after the last character so typing continues the existing text.
        editText.setSelection(editText.getText().length());
        // Input is multi-line either way; the settings flag only adds automatic sentence
        // capitalization.
        editText.setInputType(settings.isCapSentences()?
                InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The cast means this dialog must be shown by a KeywordActivity; any other host would
        // throw ClassCastException when OK is tapped.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((KeywordActivity)getActivity()).
                        saveKeyword(editText.getText().toString(), position);
                dialog.dismiss();
            }
        });
        // The help button is added only when the template part extracted from the starting text is
        // at least 6 characters long.
        if (DateTemplates.extractTemplate(keyword).length() >= 6) {
            builder.setNeutralButton(R.string.word_help, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new TemplateHelpDialog().show(getFragmentManager(), "templateHelp");
                    dialog.dismiss();
                }
            });
        }
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    public static class TemplateHelpDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.word_help)
                    .setItems(R.array.templateHelp, null);
            return builder.create();
        }
    }
}
