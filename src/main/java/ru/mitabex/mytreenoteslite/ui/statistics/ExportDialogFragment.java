/*
 * Shows the export dialog, where the user picks a destination, file name and password for
 * exporting the whole database or a branch. The caller sets the type, file name and drive option
 * before showing; onSaveInstanceState and onCreate carry them across recreation. onCreateDialog
 * lists only the destinations available now, and its OK handler is replaced in onStart. That
 * handler checks the input and passes the password, sanitized file name, type and destination code
 * to MainActivity.exportData before closing.
 */
package ru.mitabex.mytreenoteslite.ui.statistics;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.File;

import ru.mitabex.mytreecommon.CommonUtils;
import ru.mitabex.mytreecommon.MyTreeApp;
import ru.mitabex.mytreecommon.util.StoragePaths;
import ru.mitabex.mytreenoteslite.MainActivity;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.settings.AppSettings;

public class ExportDialogFragment extends DialogFragment
{
    private String fileName;
    /**
     * Derived from dialogType in setDialogType and appended to the sanitized name on export.
     */
    private String filePostfix;
    // 0 - the whole database, otherwise a branch
    private int dialogType;
    /**
     * When true, the destination list also offers Google Drive.
     */
    private boolean enableGoogleDrive;

    private Spinner destinationSpinner;
    private TextView pathView;
    private EditText fileNameInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;

    // 1 - Google Drive, 2 - internal memory, 3 - SD card
    private int[] destinationTypes;

    private final AppSettings settings = MainApplication.getStorage();

    /**
     * Bundle keys for the four caller-set values, which a recreated fragment would otherwise lose.
     */
    private final String fileNameKey = "fileName";
    private final String filePostfixKey = "filePostfix";
    private final String dialogTypeKey = "dialogType";
    private final String enableGoogleDriveKey = "enableGoogleDrive";

    /**
     * Bitmap drawables are tinted with a MULTIPLY color filter and others through DrawableCompat;
     * a null drawable is left alone.
     */
    private void tintDrawable(Drawable d, @ColorInt int color)
    {
        if (d != null)
        {
            if (d instanceof BitmapDrawable)
                d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            else
                DrawableCompat.setTint(d, color);
        }
    }

    public void setDialogType(int dialogType)
    {
        this.dialogType = dialogType;
        // Type 0 gives "_base.mtnt"; any other value gives "_branch.mtnt".
        filePostfix = (dialogType == 0) ? "_base.mtnt" : "_branch.mtnt";
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setEnableGoogleDrive(boolean enableGoogleDrive)
    {
        this.enableGoogleDrive = enableGoogleDrive;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Present only when the fragment is being recreated; the restored values replace the
        // defaults left after recreation.
        if (savedInstanceState != null)
        {
            fileName = savedInstanceState.getString(fileNameKey);
            filePostfix = savedInstanceState.getString(filePostfixKey);
            dialogType = savedInstanceState.getInt(dialogTypeKey);
            enableGoogleDrive = savedInstanceState.getBoolean(enableGoogleDriveKey);
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_export_password, null);
        builder.setView(view);

        // The internal memory entry is offered only when write access to external storage is
        // granted.
        boolean isUseInternalStorage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean isSdCard = !StoragePaths.getSecondaryStorageRoot().isEmpty();
        // The count of offered destinations sizes both arrays. For example, no permission, an SD
        // card and Drive enabled give 2.
        int destinationCount = (isUseInternalStorage)?1:0;
        if (isSdCard)
            destinationCount++;
        if (enableGoogleDrive)
            destinationCount++;

        String[] destinationSource = new String[destinationCount];

        destinationTypes = new int[destinationCount];
        // Starts at -1 so the first destination added lands at index 0. In that example, the SD
        // card is at 0 and Drive at 1.
        int currentIndex = -1;

        if (isUseInternalStorage)
        {
            destinationSource[0] = getResources().getString(R.string.text_internal_memory_visible);
            destinationTypes[0] = 2;
            currentIndex = 0;
        }
        if (isSdCard)
        {
            currentIndex++;
            destinationSource[currentIndex] = getResources().getString(R.string.text_sd_card);
            destinationTypes[currentIndex] = 3;
        }
        if (enableGoogleDrive)
        {
            currentIndex++;
            destinationSource[currentIndex] = getResources().getString(R.string.pref_title_google_drive);
            destinationTypes[currentIndex] = 1;
        }

        // With no destination available, the arrays are empty and the spinner has no selection,
        // which the OK handler reports.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, destinationSource);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner = view.findViewById(R.id.spinnerDestination);
        destinationSpinner.setAdapter(adapter);

        pathView = view.findViewById(R.id.textViewPath);
        destinationSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        String fullPathName;
                        // Only shows where the file will go; the export itself receives only the
                        // destination code.
                        switch(destinationTypes[position])
                        {
                            case 1:
                                // Drive exports are shown under a folder named after the device's
                                // brand, model and serial.
                                String pcName = Build.BRAND + "_" + Build.MODEL + "_" + Build.SERIAL;
                                fullPathName = File.separator + "MyTreeNotes" + File.separator + pcName;
                                break;
                            case 2:
                                fullPathName = StoragePaths.getVisiblePath();
                                break;
                            case 3:
                                fullPathName = StoragePaths.getSecondaryStorageRoot();
                                break;
                            default:
                                fullPathName = "";
                        }
                        pathView.setText(fullPathName);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                        pathView.setText("");
                    }
                }
        );

        fileNameInput = view.findViewById(R.id.editTextFileName);
        fileNameInput.setText(fileName);

        TextView fileNamePostfixView = view.findViewById(R.id.textViewPostfix);
        fileNamePostfixView.setText(filePostfix);

        passwordInput = view.findViewById(R.id.editTextExportPassword);
        // The maximum password length comes from the app's cipher, and both password fields use
        // the same limit.
        passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MyTreeApp.getCipher().getMaxPasswordLength())});

        confirmPasswordInput = view.findViewById(R.id.editTextExportConfirmPassword);
        confirmPasswordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MyTreeApp.getCipher().getMaxPasswordLength())});

        TextView branchInfo = view.findViewById(R.id.textView_dialog_export_password_branch_info);

        Drawable d;

        // Type 0 gets the database title and icon and hides the branch note; any other type gets
        // the branch versions.
        if (this.dialogType == 0)
        {
            builder.setTitle(R.string.action_Export_Database);
            branchInfo.setVisibility(View.GONE);
            d = AppCompatResources.getDrawable(getActivity(), R.drawable.icon_export_database);
        } else
        {
            builder.setTitle(R.string.action_Export_Branch);
            branchInfo.setVisibility(View.VISIBLE);
            d = AppCompatResources.getDrawable(getActivity(), R.drawable.icon_export_branch);
        }

        builder.setIcon(d);

        // The gray tint follows the app's light or dark theme.
        int colorID = (settings.isLightTheme()) ? R.color.gray_color_Light : R.color.gray_color_Dark;
        tintDrawable(d, ContextCompat.getColor(getActivity(), colorID));

        // This no-op listener only creates the button. onStart replaces its click handler so that
        // invalid input does not close the dialog.
        builder.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            }
        );

        builder.setNegativeButton(android.R.string.cancel,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            }
        );
        builder.setCancelable(false);
        // The fragment sets its own cancelable flag on the dialog, so it must be cleared here too.
        setCancelable(false);

        AlertDialog alertDialog = builder.create();

        // The dialog resizes when the keyboard opens, so the fields stay reachable.
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return alertDialog;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Asks for the keyboard to be shown each time the dialog resumes.
        Window w = super.getDialog().getWindow();
        if (w != null)
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Saves the caller-set values; onCreate reads them back under the same keys.
        savedInstanceState.putString(fileNameKey, fileName);
        savedInstanceState.putString(filePostfixKey, filePostfix);
        savedInstanceState.putInt(dialogTypeKey, dialogType);
        savedInstanceState.putBoolean(enableGoogleDriveKey, enableGoogleDrive);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();

        if (dialog != null)
        {
            // getButton works only after the dialog is shown, which is why this is done in onStart
            // and not in onCreateDialog.
            final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

            // Validate the input before closing the dialog
            positiveButton.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // An empty name only moves focus; the dialog stays open.
                            if (fileNameInput.getText().toString().isEmpty())
                            {
                                fileNameInput.requestFocus();
                            } else
                            {
                                String password = passwordInput.getText().toString();
                                String confirmPassword = confirmPasswordInput.getText().toString();

                                // Two empty passwords are equal, so export continues with an empty
                                // password.
                                if (!password.equals(confirmPassword))
                                    Toast.makeText(getDialog().getContext(), R.string.toast_text_passwords_do_not_match, Toast.LENGTH_LONG).show();
                                // No destination is offered: nothing is written.
                                else if (destinationSpinner.getSelectedItemPosition() < 0)
                                    Toast.makeText(getDialog().getContext(), R.string.toast_text_internal_memory_visible_is_not_available, Toast.LENGTH_LONG).show();
                                else
                                {
                                    int destinationPosition = destinationSpinner.getSelectedItemPosition();
                                    int destination = destinationTypes[destinationPosition];
                                    String actualFileName = fileNameInput.getText().toString();
                                    // The postfix is appended after sanitizing, so it is kept as
                                    // is. A name the sanitizer leaves unchanged, such as "notes",
                                    // becomes "notes_base.mtnt" for type 0.
                                    actualFileName = CommonUtils.sanitizeFileName(actualFileName);
                                    actualFileName += filePostfix;

                                    ((MainActivity) getActivity()).exportData(password, actualFileName, dialogType, destination);

                                    // Closes only after exportData has been called; every failed
                                    // check leaves the dialog open.
                                    dismiss();
                                }
                            }
                        }
                    }
            );
        }
    }
}
