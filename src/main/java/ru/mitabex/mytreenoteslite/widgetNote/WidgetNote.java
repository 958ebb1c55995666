/*
 * Draws the home-screen note widget from per-widget settings that WidgetNoteConfigureActivity
 * keeps in shared preferences. updateWidget reads the saved note id, title, mode, edit flag,
 * colors and text size, builds the RemoteViews and attaches a click intent. onUpdate runs
 * updateWidget for each requested widget, and onDeleted drops the saved binding. Both the
 * configuration screen and updateWidgetsForNotes reach updateWidget, the latter through an update
 * broadcast.
 */
package ru.mitabex.mytreenoteslite.widgetNote;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import ru.mitabex.mytreenoteslite.MainActivity;
import ru.mitabex.mytreenoteslite.R;
import ru.mitabex.mytreenoteslite.ui.fastNote.FastNoteActivity;

public class WidgetNote extends AppWidgetProvider
{

	static void updateWidget(Context context, AppWidgetManager am, int appWidgetId)
	{
		String id = WidgetNoteConfigureActivity.getSavedId(context, appWidgetId);
		String title = WidgetNoteConfigureActivity.getSavedTitle(context, appWidgetId);
		boolean edit = WidgetNoteConfigureActivity.getSavedEditFlag(context, appWidgetId);
		int mode = WidgetNoteConfigureActivity.getSavedMode(context, appWidgetId);
        String textBackColor = WidgetNoteConfigureActivity.getSavedBackgroundColor(context, appWidgetId);
        String textSize = WidgetNoteConfigureActivity.getSavedTextSize(context, appWidgetId);
        String textColor = WidgetNoteConfigureActivity.getSavedTextColor(context, appWidgetId);

        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_note);
        widgetView.setInt(R.id.appwidget_note, "setBackgroundColor", Color.parseColor(textBackColor));
        // The saved size is a string and must parse as an integer, or parseInt throws. When
        // nothing is saved, the default is "10".
        widgetView.setFloat(R.id.editTextFind, "setTextSize", Integer.parseInt(textSize));
        widgetView.setTextColor(R.id.editTextFind, Color.parseColor(textColor));
        widgetView.setTextViewText(R.id.editTextFind, title);

		Intent intent;

		// Mode 2 (modeWidget) opens the quick-note screen with only the note id. Any other mode
		// opens the main screen with the id and an edit flag.
		if (mode == WidgetNoteConfigureActivity.modeWidget)
		{
			intent = new Intent(context, FastNoteActivity.class);
			intent.setAction("OnClickWidgetNote");
			intent.putExtra("id", id);
		}
		else
		{
			intent = new Intent(context, MainActivity.class);
			intent.setAction("OnClickWidgetNote");
			// mode 1 always opens the note for editing
			boolean isEdit = (mode == 1 ? true : edit);
			intent.putExtra("id", id);
			intent.putExtra("edit", isEdit);
		}

		// Using the widget id as the request code keeps one PendingIntent per widget. Extras do
		// not tell PendingIntents apart, so with a shared request code FLAG_UPDATE_CURRENT would
		// overwrite every widget's note id.
		PendingIntent pIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		widgetView.setOnClickPendingIntent(R.id.appwidget_note, pIntent);
		
		am.updateAppWidget(appWidgetId, widgetView);
	}

	@Override
	public void onEnabled(Context context)
	{
	}

	@Override
	public void onDisabled(Context context)
	{
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// The ids come from the system or from the broadcast sent by updateWidgetsForNotes.
		for (int appWidgetId : appWidgetIds)
		{
			updateWidget(context, appWidgetManager, appWidgetId);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		for (int appWidgetId : appWidgetIds)
		{
			// Only the id and title entries of each deleted widget are removed.
			WidgetNoteConfigureActivity.clearWidgetPrefs(context, appWidgetId);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
	}
}
