package ru.mitabex.mytreenoteslite.ui.myPassword;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.NoteUtils;
import ru.mitabex.mytreenoteslite.R;

/**
 * Asks for the database password again once the session has expired. The caller sets isShowing
 * before starting it; it is cleared when this screen goes away. The right password returns to
 * the caller with RESULT_OK; a wrong one is refused.
 */
public class MyPassword extends AppCompatActivity {

    public static boolean isShowing = false;
    public static final int variantEnterPassword = 1;

    private EditText passwordField;

    private void checkPassword() {
        CharSequence secret = MainApplication.getSecret();
        if (secret != null && secret.toString().equals(passwordField.getText().toString())) {
            // A new session starts now, so the caller's next isSessionExpired check passes.
            NoteUtils.lastActivityTime = System.currentTimeMillis();
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, R.string.toast_text_wrong_password, Toast.LENGTH_LONG).show();
            passwordField.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(MainApplication.getStorage().isLightTheme() ? R.style.MyThemeLight : R.style.MyThemeDark);
        setContentView(R.layout.activity_my_password);
        isShowing = true;

        passwordField = findViewById(R.id.myPasswordEdit);
        passwordField.setHint(getIntent().getIntExtra("passwordHintResId", R.string.word_enter_password));
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_DONE) return false;
                checkPassword();
                return true;
            }
        });
        findViewById(R.id.myPasswordButtonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPassword();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Nothing below may be shown without the password: the app goes to the background with
        // this screen still on top.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) isShowing = false;
        super.onDestroy();
    }
}
