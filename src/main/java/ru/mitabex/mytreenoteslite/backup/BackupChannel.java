/*
 * Registers the notification channel that backup error notifications are posted to, so
 * constructing this wrapper is what makes the channel exist before anything posts to it. On
 * versions before Android 8.0 the constructor only wraps the context.
 */
package ru.mitabex.mytreenoteslite.backup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import ru.mitabex.mytreenoteslite.R;

public class BackupChannel extends ContextWrapper {

	public static final String ID_ARCHIVES = "ru.mitabex.mytreenoteslite.CHANEL_ARCHIVES";

	public BackupChannel(Context context) {
		super(context);
		createChannel();
	}

	private void createChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				CharSequence title = getResources().getText(R.string.pref_cat_key_archives_settings_title);
				// Default importance, and the archives settings category title becomes the channel
				// name the user sees in system notification settings.
				NotificationChannel channel = new NotificationChannel(ID_ARCHIVES, title, NotificationManager.IMPORTANCE_DEFAULT);
				channel.enableLights(true);
				channel.setLightColor(Color.RED);
				channel.enableVibration(false);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
				notificationManager.createNotificationChannel(channel);
			}
		}
	}
}
