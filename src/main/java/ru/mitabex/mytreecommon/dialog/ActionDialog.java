/*
 * Builds an AlertDialog as either a plain list or a single-choice list with up to three buttons,
 * reading everything from the arguments Bundle so a recreated fragment rebuilds the same dialog.
 * Results go to the hosting activity, cast to ActionDialogListener, as onChoiceMade with the
 * stored request code, a result code and a position. In list mode, and in single-choice mode
 * without a positive button, tapping a row reports BUTTON_POSITIVE with that row and dismisses at
 * once. Otherwise the buttons report their own constant with the list's checked position. The
 * list's divider and background are then coloured for the current light or dark theme.
 */
package ru.mitabex.mytreecommon.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;

import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreecommon.CommonUtils;
import ru.mitabex.mytreecommon.MyTreeApp;

public class ActionDialog extends DialogFragment {
    /**
     * Read back from the arguments in onCreateDialog, before any listener can fire, and passed
     * with every result.
     */
    private int requestCode;

    public interface ActionDialogListener {
        public void onChoiceMade(int requestCode, int resultCode, int positionChecked);
    }

    /**
     * A resource id of 0 leaves that icon, title or button out. checkedItem is the row shown as
     * checked at start. No "list" flag is stored, so this form always builds the single-choice
     * list.
     */
    public static ActionDialog newInstance(int requestCode,
                                           int iconResId,
                                           int titleResId,
                                           CharSequence[] items, int checkedItem,
                                           int positiveButtonResId,
                                           int negativeButtonResId,
                                           int neutralButtonResId) {
        ActionDialog frag = new ActionDialog();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putInt("icon", iconResId);
        args.putInt("title", titleResId);
        args.putCharSequenceArray("items", items);
        args.putInt("selected", checkedItem);
        args.putInt("positiveButton", positiveButtonResId);
        args.putInt("negativeButton", negativeButtonResId);
        args.putInt("neutralButton", neutralButtonResId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Only the request code, the items and the list flag are stored. Icon, title and button ids
     * then read as 0, so the dialog shows just the plain list.
     */
    public static ActionDialog newListInstance(int requestCode, CharSequence[] items) {
        ActionDialog frag = new ActionDialog();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putCharSequenceArray("items", items);
        args.putBoolean("list", true);
        frag.setArguments(args);
        return frag;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Defaults of 0 match the convention that 0 means the part is omitted.
        requestCode = getArguments().getInt("requestCode", 0);
        int iconResId = getArguments().getInt("icon", 0);
        int titleResId = getArguments().getInt("title", 0);
        CharSequence[] items = getArguments().getCharSequenceArray("items");
        int checkedItem = getArguments().getInt("selected", 0);
        int positiveButtonResId = getArguments().getInt("positiveButton", 0);
        int negativeButtonResId = getArguments().getInt("negativeButton", 0);
        int neutralButtonResId = getArguments().getInt("neutralButton", 0);
        boolean isList = getArguments().getBoolean("list", false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (iconResId != 0)
            builder.setIcon(iconResId);
        if (titleResId != 0)
            builder.setTitle(titleResId);
        if (isList) {
            builder.setItems(items, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    ((ActionDialogListener) getActivity()).onChoiceMade(requestCode, Dialog.BUTTON_POSITIVE, item);
                    dialog.dismiss();
                }
            });
        } else {
            // With a positive button the row listener is null, so a tap only checks the row and
            // the choice is reported when a button is pressed. For example, positiveButtonResId 0
            // makes a tap on row 2 report (requestCode, BUTTON_POSITIVE, 2) and close the dialog.
            builder.setSingleChoiceItems(items, checkedItem, positiveButtonResId != 0 ? null : new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    ((ActionDialogListener) getActivity()).onChoiceMade(requestCode, Dialog.BUTTON_POSITIVE, item);
                    dialog.dismiss();
                }
            });
        }
        // All three buttons share one listener, which tells them apart by the which value it
        // receives.
        if (positiveButtonResId != 0)
            builder.setPositiveButton(positiveButtonResId, buttonClickListener);
        if (negativeButtonResId != 0)
            builder.setNegativeButton(negativeButtonResId, buttonClickListener);
        if (neutralButtonResId != 0)
            builder.setNeutralButton(neutralButtonResId, buttonClickListener);
        AlertDialog dialog = builder.create();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	//убираем затемнение фона
            if (dialog.getWindow() != null) {
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
        // The ListView exists once create() has run, so it can be restyled here before the dialog
        // is shown.
        final ListView listView = dialog.getListView();

        if (!MyTreeApp.getSettings().isLightTheme()) {
            listView.setDivider(AppCompatResources.getDrawable(builder.getContext(), R.color.gray_color_Light));
            listView.setBackgroundResource(R.color.popupmenu_background_dark);
        } else {
            listView.setDivider(AppCompatResources.getDrawable(builder.getContext(), R.color.reminderView_DateEvent_background_Light));
            listView.setBackgroundResource(R.color.popupmenu_background_light);
        }
        // The divider is one density-independent pixel, converted to pixels by CommonUtils.dpToPx.
        listView.setDividerHeight(CommonUtils.dpToPx(1));
        return dialog;
    }

    /**
     * Created with the fragment but reads requestCode only when clicked, so it sees the value set
     * in onCreateDialog.
     */
    private final OnClickListener buttonClickListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // getCheckedItemPosition gives ListView.INVALID_POSITION (-1) when no row is checked,
            // and that -1 is passed on as the position.
            ListView listView = ((AlertDialog)dialog).getListView();
            ActionDialogListener activity = (ActionDialogListener) getActivity();
            activity.onChoiceMade(requestCode, which, listView.getCheckedItemPosition());
        }
    };
}
