/*
 * Asks for a password and reports the result to the host activity, which must implement
 * PasswordDialogListener. OK and the keyboard's Done action both pass the entered text to
 * onPasswordEntered. Cancel, and any other cancel of the dialog, reach onCancel, which calls
 * onCancelled.
 */
package ru.mitabex.mytreenoteslite.ui.statistics;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.mitabex.mytreenoteslite.R;

public class PasswordDialog extends DialogFragment
{
    /**
     * The host activity must implement this interface; the casts below fail at runtime otherwise.
     */
    public interface PasswordDialogListener
    {
        void onPasswordEntered(String password);
        void onCancelled();
    }

    private EditText passwordInput;

    /**
     * Sends the field's current text, which may be empty, without checking it.
     */
    private void submitPassword()
    {
        PasswordDialogListener activity = (PasswordDialogListener)getActivity();
        String password = passwordInput.getText().toString();
        activity.onPasswordEntered(password);
    }

    /**
     * Also runs when the dialog is cancelled with Back or an outside touch, because the dialog is
     * left cancelable.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        PasswordDialogListener activity = (PasswordDialogListener)getActivity();

        activity.onCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams")
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_enter_password, null);

        builder.setView(view);

        builder.setTitle(R.string.pref_title_password);

        builder.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    submitPassword();
                }
            }
        );
        builder.setNegativeButton(android.R.string.cancel,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // cancel, not dismiss, so that onCancel runs and the host receives
                    // onCancelled.
                    dialog.cancel();
                }
            }
        );

        passwordInput = view.findViewById(R.id.editPassword);
        passwordInput.setOnEditorActionListener(
            new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    boolean bResult = false;

                    // Done bypasses the buttons, so the dialog has to be dismissed here. Returning
                    // true consumes the action; any other action goes on to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        submitPassword();
                        dismiss();

                        bResult = true;
                    }

                    return bResult;
                }
            }
        );

        AlertDialog alertDialog = builder.create();

        // Opens the keyboard with the dialog so the password can be typed at once.
        Window w = alertDialog.getWindow();
        if(w!= null)
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return alertDialog;
    }
}
