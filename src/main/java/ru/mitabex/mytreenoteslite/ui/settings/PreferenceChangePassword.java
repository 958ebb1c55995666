/*
 * Provides a dialog preference that sets, changes or removes the app password. When the dialog is
 * bound, each of the three fields is capped at the crypto provider's maximum password length, and
 * the current-password field is hidden when no secret is set. showDialog replaces the positive
 * button's listener, so validation errors keep the dialog open. A valid entry updates the
 * in-memory secret, saves the database, and restores the old secret and related state if the save
 * fails. When the dialog closes, "pref_key_password" is rewritten from whether a secret now
 * exists, which SettingsFragment reacts to.
 */
package ru.mitabex.mytreenoteslite.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import ru.mitabex.mytreecommon.CommonUtils;
import ru.mitabex.mytreecommon.NoteStorage;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.NoteUtils;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.SecureData;

/**
 * Объект предпочтения для смены пароля
 */

public class PreferenceChangePassword extends DialogPreference {

    private EditText currentPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;

    public PreferenceChangePassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_change_password);
    }

    @Override
    protected void onBindDialogView(View view) {
        currentPasswordField = view.findViewById(R.id.editTextCurrentPassword);
        // The length filter cuts input at the crypto provider's limit, so a longer password cannot
        // be typed or pasted.
        currentPasswordField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MainApplication.getCrypto().getMaxPasswordLength()) });
        newPasswordField = view.findViewById(R.id.editTextNewPassword);
        newPasswordField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MainApplication.getCrypto().getMaxPasswordLength()) });
        confirmPasswordField = view.findViewById(R.id.editTextConfirmPassword);
        confirmPasswordField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MainApplication.getCrypto().getMaxPasswordLength()) });
        // With no secret there is nothing to verify. The hidden field stays empty, so
        // currentPassword is "" in the save checks.
        if (MainApplication.getSecret() == null)
            currentPasswordField.setVisibility(View.GONE);
        super.onBindDialogView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The password flag is written on every close, whichever button was used, so it always
        // reflects whether a secret is actually set.
        boolean newPrefBaseProtect = (MainApplication.getSecret() != null);
        SharedPreferences sp = getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("pref_key_password", newPrefBaseProtect);
        editor.apply();
        // For example, ticking database protection with no password makes SettingsFragment open
        // this dialog. Cancelling leaves the secret null, so a stored true is reset to false here.
        if (!positiveResult) {
            // Диалог отменён: признак защиты базы приводим в соответствие с наличием пароля
            boolean oldPrefBaseProtect = sp.getBoolean("pref_key_base_protect",
                                            getContext().getResources().getBoolean(R.bool.preferenceSecurityBaseProtect));
            if (oldPrefBaseProtect != newPrefBaseProtect) {
                editor = sp.edit();
                editor.putBoolean("pref_key_base_protect", newPrefBaseProtect);
                editor.apply();
            }
        }
        super.onDialogClosed(positiveResult);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setIcon(R.drawable.ic_menu_login);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void showDialog(Bundle state) {
        // Keeps the soft keyboard open as soon as the dialog appears.
        int defaultInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;

        super.showDialog(state);

        // The dialog and its window exist only after super.showDialog has run. Replacing the
        // positive button's listener afterwards stops the default auto-dismiss; the dialog then
        // closes only on success or on a wrong current password.
        Window window = super.getDialog().getWindow();
        if (window != null)
            window.setSoftInputMode(defaultInputMode);
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(saveClickListener);
    }

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String currentPassword = currentPasswordField.getText().toString();

            // A wrong current password closes the whole dialog rather than letting the user retry
            // inside it.
            if (MainApplication.getSecret() != null && !MainApplication.getSecret().equals(currentPassword)) {
                Toast.makeText(getContext(), R.string.toast_text_wrong_password, Toast.LENGTH_LONG).show();
                getDialog().dismiss();
                return;
            }

            String newPassword = newPasswordField.getText().toString();
            String confirmPassword = confirmPasswordField.getText().toString();

            // With no existing secret, an empty new password is refused. With a secret, an empty
            // new password means removing it, as handled below.
            if (MainApplication.getSecret() == null && newPassword.length() == 0) {
                Toast.makeText(getContext(), R.string.word_enter_password, Toast.LENGTH_LONG).show();
                return;
            }

            // The new password must equal the confirmation; on mismatch the dialog stays open with
            // the entered text.
            if (!newPassword.equals(confirmPassword)) {
                Toast.makeText(getContext(), R.string.toast_text_passwords_do_not_match, Toast.LENGTH_LONG).show();
                return;
            }

            // For example, secret "abc" with new password "abc" is refused. With no secret the
            // current text is "", and that case was already stopped by the empty check above.
            if (newPassword.equals(currentPassword)) {
                Toast.makeText(getContext(), R.string.toast_text_current_and_new_password_are_the_same, Toast.LENGTH_LONG).show();
                return;
            }

            // Snapshot of the three values that change below, so they can be put back if saving
            // fails.
            CharSequence oldSecret = MainApplication.getSecret();
            CharSequence oldPendingText = CommonUtils.pendingText;
            long oldIdleTimeout = NoteUtils.idleTimeout;
            int toastMessage;
            if (newPassword.length() > 0) {
                MainApplication.setSecret(newPassword);
                toastMessage = R.string.toast_text_new_password_set;
            } else {
                // Removing the password also clears the pending text and sets the idle timeout to
                // zero.
                MainApplication.setSecret((CharSequence) null);
                CommonUtils.pendingText = null;
                NoteUtils.idleTimeout = 0;
                toastMessage = R.string.toast_text_password_disable;
            }
            // The database is saved with the new secret already in place. On failure the secret,
            // pending text and idle timeout are restored and the dialog stays open for another
            // try.
            if (NoteStorage.getInstance().saveDatabase(MainApplication.getCurrentNote(), SecureData.getInstance().currentTimeMillis())) {
                Toast.makeText(getContext(), toastMessage, Toast.LENGTH_LONG).show();
                getDialog().dismiss();
            } else {
                MainApplication.setSecret(oldSecret);
                CommonUtils.pendingText = oldPendingText;
                NoteUtils.idleTimeout = oldIdleTimeout;
                Toast.makeText(getContext(), R.string.text_save_error, Toast.LENGTH_LONG).show();
            }
        }
    };

}
