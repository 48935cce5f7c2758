/*
 * Receives app widget lifecycle broadcasts: deleted widgets have their rows removed from the
 * widgets table, and update requests are forwarded to WidgetService with the update action and the
 * widget ids.
 */
package com.elnerel.PM.Widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;

import com.elnerel.PM.ProfiMailApp;

public class WidgetProvider extends AppWidgetProvider {
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// The ids are joined with commas, so [4, 7] yields the clause "_id IN (4,7)".
		StringBuilder sb = new StringBuilder();
		for (int i : appWidgetIds) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(i);
		}
		ProfiMailApp app = (ProfiMailApp)context.getApplicationContext();
		try {
			// ids are plain integers, so the list is put into the IN clause directly
			app.getDatabase().delete("widgets", "_id IN (" + sb + ")", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent intent = new Intent(context, WidgetService.class);
		intent.setAction("com.selrevan.update");
		intent.putExtra("ids", appWidgetIds);
		// Any exception from starting the service is caught and printed, so it does not propagate
		// out of onUpdate.
		try {
			context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
