/*
 * Counts words, characters with and without spaces, lines, and total length of the given text, and
 * shows them in a dialog with one close button.
 */
package ru.mitabex.mytreenoteslite.ui.statistics;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.mitabex.mytreenoteslite.R;

/**
 * The text must be set before the dialog is shown; it is kept in the saved state for recreation.
 */
public class StatisticDialog extends DialogFragment
{
    private String text;

    public void setText(String text)
    {
        this.text = text;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("text", text);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // On recreation the text comes from the saved state, not from setText.
        if (savedInstanceState != null)
            text = savedInstanceState.getString("text");
        int chars = 0;
        int charsWithoutSpaces = 0;
        int words = 0;
        int lines = 0;

        // Stays empty if counting throws, for example when no text was set, and the dialog then
        // shows no message.
        String message = "";

        try
        {
            // String.split drops trailing empty strings, so "a\n\n" gives 1 line, while an empty
            // line in the middle still counts.
            String [] lineArray = text.split("\n");

            lines = lineArray.length;

            for (int i = 0; i < lines; i++)
            {
                // Only single spaces separate words: runs of spaces leave empty tokens, which the
                // trim check skips, and tab-separated words count as one.
                String [] wordsArray = lineArray[i].split(" ");

                for (String word : wordsArray)
                {
                    if (word.trim().length() > 0)
                        words++;
                }
                // Per-line lengths leave out the newlines. For "a b\n\ncd": 3 lines, 3 words, 5
                // chars, 4 without spaces, total length 7.
                chars += lineArray[i].length();
                charsWithoutSpaces += lineArray[i].replace(" ", "").length();
            }

            // The last figure is the whole text's length, including the newlines removed by the
            // split.
            message = getActivity().getResources().getText(R.string.statistic_words).toString() +" "+ words + "\n"
                    +	getActivity().getResources().getText(R.string.statistic_chars_without_spaces).toString() +" "+ charsWithoutSpaces + "\n"
                    +	getActivity().getResources().getText(R.string.statistic_chars_with_spaces).toString() +" "+ chars + "\n"
                    +	getActivity().getResources().getText(R.string.statistic_rows).toString() +" "+ lines + "\n"
                    +	getActivity().getResources().getText(R.string.statistic_total_characters).toString() +" "+ text.length();
        }
        catch (Exception ignored)
        {
        }

        return
            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.text_statistic)
                .setMessage(message)
                .setPositiveButton(R.string.word_close, null)
                .create();
    }
}
