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

import androidx.appcompat.app.b;
import androidx.fragment.app.c;

import ru.mitabex.mytreecommon.AppResources;
import ru.mitabex.mytreecommon.CommonUtils;
import ru.mitabex.mytreecommon.MyTreeApp;

/**
 * Each item is either one line or two lines split by "\n". When there are two, the second line
 * holds the value acted on.
 */
public class ContactDialogFragment extends c {

	public interface ContactActionListener {
		public void onItemSelected(String item);
	}

	private String[] items;

	public static ContactDialogFragment newInstance(String title, String[] items) {
		ContactDialogFragment fragment = new ContactDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putStringArray("items", items);
		fragment.g(args);
		return fragment;
	}

	@Override
	public Dialog c(Bundle savedInstanceState) {
		String title = j().getString("title");
		// The unmodified items are kept in a field because the click handler parses the full
		// entry, not the shortened label.
		items = j().getStringArray("items");

		b.a builder = new b.a(m());
		// A null or empty list yields a bare dialog with no title and no items.
		if (items == null || items.length == 0) return builder.b();

		String[] itemsAdjusted = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			itemsAdjusted[i] = items[i];
			// Items matching mtnIdMatcher show only their first line. For example "A\nB" is shown
			// as "A". Other items are shown in full.
			if (CommonUtils.mtnIdMatcher(itemsAdjusted[i]).find()) {
				String[] parts = itemsAdjusted[i].split("\n");
				if (parts.length > 0) itemsAdjusted[i] = parts[0];
			}
		}

		builder.a(title);
		builder.a(itemsAdjusted, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				// One part uses that part and two parts use the second. Three or more leave
				// element as an empty string.
				String[] parts = items[item].split("\n");
				String element = "";
				if (parts.length == 1) element = parts[0];
				else if (parts.length == 2) element = parts[1];
				// The checks run in order phone, email, web URL, id, and the first matcher that
				// finds wins.
				if (CommonUtils.phoneMatcher(element).find()) {
					Uri number = Uri.parse("tel:" + element);
					Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
					try {
						a(callIntent);
					} catch (Exception e) {
						Toast.makeText(o(), AppResources.StringResources.intent_exception_universal_text,
								Toast.LENGTH_LONG).show();
					}
				} else if (CommonUtils.emailMatcher(element).find()) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("message/rfc822");
					// The chooser is opened only if some activity handles the intent; otherwise a
					// toast explains that no mail client is present.
					if (o().getPackageManager().queryIntentActivities(emailIntent, 0).size() > 0) {
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ element });
						try {
							a(Intent.createChooser(emailIntent, q().getText(AppResources.StringResources.text_send_mail).toString()));
						} catch (Exception e) {
							Toast.makeText(o(), AppResources.StringResources.intent_exception_universal_text,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(o(), AppResources.StringResources.text_no_email_clients, Toast.LENGTH_LONG).show();
					}
				} else if (CommonUtils.webUrlMatcher(element).find()) {
					if (!element.startsWith("http://") && !element.startsWith("https://")) {
						element = "http://" + element;
					}
					Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(element));
					try {
						a(urlIntent);
					} catch (Exception e) {
						Toast.makeText(o(), AppResources.StringResources.intent_exception_universal_text,
								Toast.LENGTH_LONG).show();
					}
				} else if (CommonUtils.mtnIdMatcher(element).find()) {
					// Id items go back to the hosting activity, which must implement
					// ContactActionListener, or the cast throws.
					ContactActionListener listener = (ContactActionListener) o();
					if (listener != null) listener.onItemSelected(element);
				}
			}

		});
		b dialog = builder.b();
		//убираем затемнение фона
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (dialog.getWindow() != null) {
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		}

		final ListView listView = dialog.a();
		if (!MyTreeApp.getSettings().isLightTheme()) {
			listView.setDivider(androidx.appcompat.a.a.a.b(builder.a(), AppResources.ColorRes.gray_color_Light));
			listView.setBackgroundResource(AppResources.ColorRes.popupmenu_background_dark);
		} else {
			listView.setDivider(androidx.appcompat.a.a.a.b(builder.a(), AppResources.ColorRes.reminderView_DateEvent_background_Light));
			listView.setBackgroundResource(AppResources.ColorRes.popupmenu_background_light);
		}
		listView.setDividerHeight(CommonUtils.dpToPx(1));
		return dialog;
	}
}
