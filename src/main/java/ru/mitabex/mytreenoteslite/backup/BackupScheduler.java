/*
 * Decides whether a copy of the hidden MyTreeNotes.mtnt file is due and, if so, copies it into the
 * archive directory chosen in settings, keeping one file per weekday slot. runIfDue reads two
 * last-success timestamps from the default shared preferences, picks the target file name and the
 * timestamp key to update, then dispatches to one of the backupTo methods. Those methods share the
 * fields runIfDue fills, so they can run only after it. Each ends in recordBackupResult, which
 * stores the new timestamp on success and reports to the listener. Static helpers post or cancel
 * the error notification on the archives channel.
 */
package ru.mitabex.mytreenoteslite.backup;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.mitabex.mytreecommon.NoteStorage;
import ru.mitabex.mytreecommon.util.DateConverter;
import ru.mitabex.mytreecommon.util.StoragePaths;
import ru.mitabex.mytreenoteslite.MainActivity;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.NoteUtils;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.settings.AppSettings;

public class BackupScheduler {

	/**
	 * Called from recordBackupResult: onBackupFinished after every attempted copy, and
	 * onBackupOverdue as well when a copy fails and neither timestamp is newer than a day.
	 */
	public interface BackupListener {
		void onBackupFinished(boolean success);
		void onBackupOverdue();
	}

	/**
	 * One value serves as the notification id, the cancel id and the PendingIntent request code,
	 * so a new error replaces the previous notification instead of stacking.
	 */
	private static final int NOTIFICATION_ERRORS = 90001;

	private final AppSettings settings = MainApplication.getStorage();

	private final Context context;
	private final BackupListener listener;

	/**
	 * Read once in the constructor, so settings changed later only take effect on a new scheduler
	 * instance.
	 */
	private final boolean weeklyEnabled;
	private final boolean dailyEnabled;
	private final int mode;

	/**
	 * Three hours (10,800,000 ms) is the minimum gap before another daily copy.
	 */
	private static final long intervalMillis = 3 * 60 * 60 * 1000;

	/**
	 * Per-run state written by runIfDue and read by the copy and record methods.
	 */
	private File backupFile;
	private String backupFileName;
	private String filePrefix;
	private String prefKey;

	public BackupScheduler(Context context, BackupListener listener) {
		this.context = context;
		this.listener = listener;
		this.weeklyEnabled = settings.isArchiveBeginDayEnabled();
		this.dailyEnabled = settings.isArchiveDailyEnabled();
		this.mode = settings.getArchiveLocation();
	}

	public void runIfDue() {
		if (!weeklyEnabled && !dailyEnabled) return;
		// No copy is made while databaseDate is zero or keepSaveDate is set.
		if (NoteStorage.databaseDate == 0 || NoteStorage.keepSaveDate) return;

		backupFile = new File(StoragePaths.getHiddenMemoryPath() + File.separator + "MyTreeNotes.mtnt");
		if (!backupFile.exists()) return;

		Calendar calendar = Calendar.getInstance();
		Date now = calendar.getTime();
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7; subtracting one and mapping 0 to 7 gives
		// Monday=1 through Sunday=7, so Wednesday's 4 becomes 3.
		int today = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		if (today == 0) today = 7;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		boolean weeklyDue = false;
		if (weeklyEnabled) {
			// The stored value is the epoch-millisecond time written by recordBackupResult, or 0
			// before the first success.
			long weekTime = prefs.getLong("pref_key_archives_time_begin_day", 0);
			calendar.setTime(DateConverter.toDate(weekTime));
			int weekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			if (weekDay == 0) weekDay = 7;
			// Example: last copy Monday 09:00 and now Monday 20:00 gives the same weekday and 11
			// h, so it is not due; Tuesday 08:00 differs in weekday, so it is due even though less
			// than a day has passed.
			long delta = now.getTime() - calendar.getTime().getTime();
			// Due on a new day of the week or when more than a day has passed
			if (today != weekDay || delta > 24 * 60 * 60 * 1000) weeklyDue = true;
		}

		boolean dailyDue = false;
		// The daily check runs only when no weekly copy is due, so one run makes at most one copy.
		if (dailyEnabled && !weeklyDue) {
			long dailyTime = prefs.getLong("pref_key_archives_time_daily", 0);
			long weekTime = prefs.getLong("pref_key_archives_time_begin_day", 0);
			// Measuring from the newer of both timestamps means a weekly copy also postpones the
			// next daily one by three hours.
			long lastTime = weekTime > dailyTime ? weekTime : dailyTime;
			if (now.getTime() - lastTime > intervalMillis) dailyDue = true;
		}

		if (!weeklyDue && !dailyDue) return;

		NoteStorage.getInstance().ensureFolders();

		SimpleDateFormat dateFormat = new SimpleDateFormat(NoteUtils.savedKey, Locale.getDefault());
		filePrefix = dateFormat.format(now) + "_";
		// The names differ only by the trailing b: on Wednesday the daily file is backup3.mtnt and
		// the weekly one is backup3b.mtnt. Because deleteOldFiles matches by suffix, each weekday
		// keeps one file of each kind, which is replaced by the next copy into that slot.
		if (dailyDue) {
			backupFileName = "backup" + today + ".mtnt";
			prefKey = "pref_key_archives_time_daily";
		} else {
			backupFileName = "backup" + today + "b.mtnt";
			prefKey = "pref_key_archives_time_begin_day";
		}

		// Only modes 0, 2, 3 and 4 copy anything; any other value returns without calling the
		// listener or storing a timestamp.
		switch (mode) {
			case 0:
				backupToPublicDir();
				break;
			case 2:
				backupToAppDir();
				break;
			case 3:
				backupToAltDir();
				break;
			case 4:
				backupToCustomDir();
				break;
		}
	}

	private void backupToPublicDir() {
		boolean success = false;
		// Without the write-storage permission, no file is touched and the attempt counts as a
		// failure.
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			String dirPath = StoragePaths.getDefaultArchivesPath();
			deleteOldFiles(dirPath, backupFileName);
			File file = new File(dirPath + File.separator + filePrefix + backupFileName);
			success = copyBackupToFile(file);
		}
		recordBackupResult(success);
	}

	private void backupToAppDir() {
		String dirPath = StoragePaths.getDefaultArchivesPath();
		deleteOldFiles(dirPath, backupFileName);
		File file = new File(dirPath + File.separator + filePrefix + backupFileName);
		recordBackupResult(copyBackupToFile(file));
	}

	private void backupToCustomDir() {
		String dirPath = StoragePaths.getCustomDir();
		// An empty path is reported as a failure without touching any file.
		boolean success = !dirPath.isEmpty();
		if (success) {
			deleteOldFiles(dirPath, backupFileName);
			File file = new File(dirPath + File.separator + filePrefix + backupFileName);
			success = copyBackupToFile(file);
		}
		recordBackupResult(success);
	}

	private void backupToAltDir() {
		String dirPath = StoragePaths.getAlternateArchivesPath();
		// An empty path is reported as a failure without touching any file.
		boolean success = !dirPath.isEmpty();
		if (success) {
			deleteOldFiles(dirPath, backupFileName);
			File file = new File(dirPath + File.separator + filePrefix + backupFileName);
			success = copyBackupToFile(file);
		}
		recordBackupResult(success);
	}

	/**
	 * The timestamp is stored only on success, so the due checks stay true and the next runIfDue
	 * retries.
	 */
	private void recordBackupResult(boolean success) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (success) {
			prefs.edit().putLong(prefKey, Calendar.getInstance().getTimeInMillis()).apply();
		}
		listener.onBackupFinished(success);
		if (!success) {
			long weekTime = prefs.getLong("pref_key_archives_time_begin_day", 0);
			long dailyTime = prefs.getLong("pref_key_archives_time_daily", 0);
			// When both timestamps are still 0, delta equals the whole epoch time, so
			// onBackupOverdue fires.
			long lastTime = weekTime > dailyTime ? weekTime : dailyTime;
			long delta = Calendar.getInstance().getTimeInMillis() - lastTime;
			if (delta > 24 * 60 * 60 * 1000) {
				listener.onBackupOverdue();
			}
		}
	}

	/**
	 * Removes the earlier backups of this slot whatever their dated prefix, because the match is
	 * against the end of the full path. A null listing deletes nothing. Deletion happens before
	 * the copy, so a failed copy leaves that slot with no file.
	 */
	private void deleteOldFiles(String dirPath, String suffix) {
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					if (file.toString().endsWith(suffix)) {
						file.delete();
					}
				}
			}
		}
	}

	private boolean copyBackupToFile(File file) {
		// Passing false for append truncates an existing file of the same name, and an IOException
		// while opening it yields false.
		try (FileOutputStream stream = new FileOutputStream(file, false)) {
			return copyBackupToStream(stream);
		} catch (IOException ignored) {
		}
		return false;
	}

	private boolean copyBackupToStream(OutputStream stream) {
		try (FileInputStream fileInputStream = new FileInputStream(backupFile)) {
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of file, which ends the loop.
			while ((length = fileInputStream.read(buffer)) > 0) {
				stream.write(buffer, 0, length);
			}
			fileInputStream.close();
			stream.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Posts an error whose text is the current date and time; tapping it opens MainActivity with
	 * the NOTIFICATION_ERRORS extra. On Android 8.0 and later it shows only once a BackupChannel
	 * has registered the archives channel.
	 */
	public static void showErrorNotification() {
		Context context = MainApplication.getAppContext();
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		Date now = Calendar.getInstance().getTime();
		String text = dateFormat.format(now) + " " + timeFormat.format(now);
		String title = context.getResources().getString(R.string.backupcreator_error_create_backup);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, BackupChannel.ID_ARCHIVES)
				.setSmallIcon(R.drawable.ic_notification_launcher)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_warning))
				.setContentTitle(title).setContentText(text)
				.setAutoCancel(true);
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.putExtra("NOTIFICATION_ERRORS", NOTIFICATION_ERRORS);
		PendingIntent intent = PendingIntent.getActivity(context,
				NOTIFICATION_ERRORS, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(intent);
		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.notify(NOTIFICATION_ERRORS, builder.build());
		}
	}

	/**
	 * Removes the notification posted by showErrorNotification, which it finds by the shared id.
	 */
	public static void cancelErrorNotification() {
		Context context = MainApplication.getAppContext();
		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ERRORS);
		}
	}
}
