/*
 * Shows a titled list of contact entries and acts on the one tapped. A phone number opens the
 * dialer, an e-mail address opens a mail chooser, and a web address opens a viewer. An entry
 * matching CommonUtils.mtnIdMatcher is handed to the hosting activity's ContactActionListener.
 * Title and entries come from arguments stored by newInstance. An entry may span two lines:
 * mtnIdMatcher entries display only their first line, while a tap acts on the second line of a
 * two-line entry.
 */
package ru.mitabex.mytreecommon.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.DialogFragment;

import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreecommon.CommonUtils;
import ru.mitabex.mytreecommon.MyTreeApp;

public class ContactDialogFragment extends DialogFragment {

	public interface ContactActionListener {
		public void onItemSelected(String item);
	}

	/**
	 * Keeps the raw entries so the click handler reads the full text even when the displayed text
	 * was shortened.
	 */
	private String[] items;

	public static ContactDialogFragment newInstance(String title, String[] items) {
		ContactDialogFragment fragment = new ContactDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putStringArray("items", items);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("title");
		items = getArguments().getStringArray("items");

		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
		// With no entries the dialog is returned before the title is set, so it shows neither
		// title nor list.
		if (items == null || items.length == 0) return builder.create();

		String[] itemsAdjusted = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			itemsAdjusted[i] = items[i];
			// Only entries matching mtnIdMatcher are cut to their first line, so "A\nB" displays
			// as "A". The length check matters because "\n".split("\n") yields an empty array.
			if (CommonUtils.mtnIdMatcher(itemsAdjusted[i]).find()) {
				String[] parts = itemsAdjusted[i].split("\n");
				if (parts.length > 0) itemsAdjusted[i] = parts[0];
			}
		}

		builder.setTitle(title);
		builder.setItems(itemsAdjusted, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				// One line acts on that line and two lines act on the second. Three or more lines
				// leave element as the empty string.
				String[] parts = items[item].split("\n");
				String element = "";
				if (parts.length == 1) element = parts[0];
				else if (parts.length == 2) element = parts[1];
				// The checks run in order and the first match wins, so text that matches several
				// patterns is treated as a phone number first.
				if (CommonUtils.phoneMatcher(element).find()) {
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// has to place the call.
					Uri number = Uri.parse("tel:" + element);
					Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
					try {
						startActivity(callIntent);
					} catch (Exception e) {
						Toast.makeText(getActivity(), R.string.intent_exception_universal_text,
								Toast.LENGTH_LONG).show();
					}
				} else if (CommonUtils.emailMatcher(element).find()) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("message/rfc822");
					// Checks that some app handles a message/rfc822 send before building the
					// chooser; otherwise a toast reports that no mail client exists.
					if (getActivity().getPackageManager().queryIntentActivities(emailIntent, 0).size() > 0) {
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ element });
						try {
							startActivity(Intent.createChooser(emailIntent, getResources().getText(R.string.text_send_mail).toString()));
						} catch (Exception e) {
							Toast.makeText(getActivity(), R.string.intent_exception_universal_text,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getActivity(), R.string.text_no_email_clients, Toast.LENGTH_LONG).show();
					}
				} else if (CommonUtils.webUrlMatcher(element).find()) {
					if (!element.startsWith("http://") && !element.startsWith("https://")) {
						element = "http://" + element;
					}
					Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(element));
					try {
						startActivity(urlIntent);
					} catch (Exception e) {
						Toast.makeText(getActivity(), R.string.intent_exception_universal_text,
								Toast.LENGTH_LONG).show();
					}
				} else if (CommonUtils.mtnIdMatcher(element).find()) {
					ContactActionListener listener = (ContactActionListener) getActivity();
					// Reported only while the fragment is attached to an activity.
					if (listener != null) listener.onItemSelected(element);
				}
			}

		});
		AlertDialog dialog = builder.create();
		//убираем затемнение фона
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (dialog.getWindow() != null) {
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		}

		// The list takes the same theme-dependent divider and background colours, with a 1dp
		// divider.
		final ListView listView = dialog.getListView();
		if (!MyTreeApp.getSettings().isLightTheme()) {
			listView.setDivider(AppCompatResources.getDrawable(builder.getContext(), R.color.gray_color_Light));
			listView.setBackgroundResource(R.color.popupmenu_background_dark);
		} else {
			listView.setDivider(AppCompatResources.getDrawable(builder.getContext(), R.color.reminderView_DateEvent_background_Light));
			listView.setBackgroundResource(R.color.popupmenu_background_light);
		}
		listView.setDividerHeight(CommonUtils.dpToPx(1));
		return dialog;
	}
}
