/*
 * A confirmation dialog with an optional icon, title, message and up to three buttons. Its
 * settings are public int fields set by the constructors, where 0 leaves a part out.
 * onSaveInstanceState packs the seven fields into one int array under "confirm", and
 * onCreateDialog unpacks it before building. A fragment recreated through the no-argument
 * constructor therefore shows the same dialog. Button presses and cancelling report to the hosting
 * activity, cast to ActionResultListener, through onConfirmed with the request code and a result
 * code.
 */
package ru.mitabex.mytreecommon.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.mitabex.mytreenoteslite.R;

public class ConfirmDialog extends DialogFragment {
	
	/**
	 * Each id below is 0 until a constructor or the saved array sets it, and 0 keeps that part out
	 * of the dialog.
	 */
	public int requestCode = 0;
	public int iconResId = 0;
	public int titleResId = 0;
	public int messageResId = 0;
	public int positiveButtonResId = 0;
	public int negativeButtonResId = 0;
	public int neutralButtonResId = 0;
	
	public interface ActionResultListener {
		public void onConfirmed(int requestCode, int resultCode);
	}
	
	public ConfirmDialog() {
		
	}
	
	/**
	 * These values live in fields and are kept in the saved state, so a fragment recreated through
	 * the no-argument constructor gets them back in onCreateDialog.
	 */
	@SuppressLint("ValidFragment")
	public ConfirmDialog(int requestCode, int titleResId) {
		// The two-argument form always uses the warning icon and yes/no buttons, with no message
		// and no neutral button.
		this.requestCode = requestCode;
		this.iconResId = R.drawable.ic_warning;
		this.titleResId = titleResId;
		this.positiveButtonResId = R.string.word_yes;
		this.negativeButtonResId = R.string.word_no;
	}
	
	@SuppressLint("ValidFragment")
	public ConfirmDialog(int requestCode, int titleResId, int messageResId) {
		this.requestCode = requestCode;
		this.iconResId = R.drawable.ic_warning;
		this.titleResId = titleResId;
		this.messageResId = messageResId;
		this.positiveButtonResId = R.string.word_yes;
		this.negativeButtonResId = R.string.word_no;
	}
	
	@SuppressLint("ValidFragment")
	public ConfirmDialog(int requestCode, int iconResId, int titleResId, int messageResId,
						 int positiveButtonResId, int negativeButtonResId, int neutralButtonResId) {
		// Every part comes from the caller, so any id passed as 0 drops that part.
		this.requestCode = requestCode;
		this.iconResId = iconResId;
		this.titleResId = titleResId;
		this.messageResId = messageResId;
		this.positiveButtonResId = positiveButtonResId;
		this.negativeButtonResId = negativeButtonResId;
		this.neutralButtonResId = neutralButtonResId;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// getActivity is null while the fragment is detached, and then the cancel goes unreported.
		ActionResultListener listener = (ActionResultListener) getActivity();
		if (listener == null) {
			return;
		}
		else {
			// Cancel reports result code 0, which differs from the DialogInterface button
			// constants (-1, -2 and -3), so the listener can tell a cancel from a button press.
			listener.onConfirmed(requestCode, 0);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The array's order fixes the indices read back in onCreateDialog, so both places must
		// change together.
		outState.putIntArray("confirm", new int[]{requestCode, iconResId, titleResId, messageResId,
				positiveButtonResId, negativeButtonResId, neutralButtonResId});
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// On first creation savedInstanceState is null, so the constructor's values are used
		// unchanged.
		int[] saved = savedInstanceState == null ? null : savedInstanceState.getIntArray("confirm");
		if (saved != null) {
			requestCode = saved[0];
			iconResId = saved[1];
			titleResId = saved[2];
			messageResId = saved[3];
			positiveButtonResId = saved[4];
			negativeButtonResId = saved[5];
			neutralButtonResId = saved[6];
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		if (iconResId != 0) builder.setIcon(iconResId);
		if (titleResId != 0) builder.setTitle(titleResId);
		if (messageResId != 0) builder.setMessage(messageResId);
		
		if (positiveButtonResId != 0)
			builder.setPositiveButton(positiveButtonResId, buttonClickListener);
		if (negativeButtonResId != 0)
			builder.setNegativeButton(negativeButtonResId, buttonClickListener);
		if (neutralButtonResId != 0)
			builder.setNeutralButton(neutralButtonResId, buttonClickListener);
		
		return builder.create();
	}
	
	private final OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ActionResultListener activity = (ActionResultListener)getActivity();
			if (activity == null) {
				return;
			}
			else {
				// which is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL,
				// depending on the button pressed.
				activity.onConfirmed(requestCode, which);
			}
		}
	};
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}
