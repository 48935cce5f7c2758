/*
 * Builds and refreshes the mail widgets and serves their list rows. updateWidgets loads each
 * widget's WidgetSettings from the database and fills a RemoteViews: configured widgets get
 * header, list, marked-item buttons and a repeating check-mail alarm, unconfigured ones a setup
 * layout. onGetViewFactory creates a WidgetAdapter per widget, and app.widgetAdapters maps widget
 * ids to those adapters for refreshWidgetItems and the action handlers. onStartCommand dispatches
 * the action intents sent by the provider, the alarm and widget clicks.
 */
package com.elnerel.PM.Widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.util.AppUtils;

import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.Fragment.AccountListFragment;
import com.elnerel.PM.Fragment.MessageListFragment;
import com.elnerel.PM.Fragment.MessageViewActivity;
import com.elnerel.PM.Fragment.NewMailActivity;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

public class WidgetService extends RemoteViewsService {

	/**
	 * Set in onCreate; onGetViewFactory and onStartCommand rely on it.
	 */
	private ProfiMailApp app;

	/**
	 * Returns early when the widget's settings fail to load, and unsynced folders are skipped. An
	 * expandable folder is only pinged when it is idling. Any other synced folder starts retrying
	 * sync when the widget is text-only and background sync is allowed, and is otherwise given
	 * setExpanded(false).
	 */
	static void connectWidgetFolders(ProfiMailApp app, int appWidgetId) {
		WidgetSettings ws = new WidgetSettings(appWidgetId);
		if (!ws.loadFromDatabase(app))
			return;
		boolean idle = ws.isTextOnly() && !app.config.noBackgroundSync;
		for (Folder2 f : ws.folders) {
			if (!f.isSynced())
				continue;
			if (f.isExpandable()) {
				if (f.isIdling()) {
					AppUtils.logDebug("Widget: pinging IDLE connection on " + f.getName());
					f.checkOnServer();
				}
				continue;
			}
			AppUtils.logDebug("Widget: connecting folder " + f.getName());
			if (idle)
				f.startRetryingSync();
			else
				f.setExpanded(false);
		}
	}

	private static Intent createConfigIntent(Context context, int widget_id) {
		Intent intent = new Intent(context, WidgetSetup.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
		return intent;
	}

	private static Intent createFolderIntent(Context context, WidgetSettings ws) {
		long[] prefs = new long[ws.folders.size()];
		int i = 0;
		for (Folder2 f : ws.folders)
			prefs[i++] = f.rowId;

		return MessageListFragment.createFoldersIntent(context, prefs);
	}

	/**
	 * The widget id is the request code, so each widget gets its own PendingIntent. With getOnly,
	 * FLAG_NO_CREATE returns null when none exists, which lets the caller look up an existing one
	 * for cancelling; otherwise FLAG_CANCEL_CURRENT replaces any previous one.
	 */
	static PendingIntent createCheckMailIntent(ProfiMailApp app, int widget_id, boolean getOnly) {
		Intent intent = new Intent(app, WidgetService.class)
				.setAction("com.selrevan.check_mail");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);

		return PendingIntent.getService(
				app,
				widget_id,
				intent,
				(getOnly ? PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_CANCEL_CURRENT) | ProfiMailApp.pendingIntentImmutableFlag());
	}

	public static void refreshAllWidgets(ProfiMailApp app) {
		ComponentName wp = new ComponentName(app, WidgetProvider.class);
		int[] ids = AppWidgetManager.getInstance(app).getAppWidgetIds(wp);
		if (ids.length == 0) {
			return;
		}
		updateWidgets(app, ids);
	}

	private static void setActivityClick(Context context, RemoteViews views, int widgetView, Intent intent) {
		setActivityClickWithRequest(context, views, widgetView, intent, 0);
	}

	private static void setActivityClickWithRequest(Context context, RemoteViews views, int widgetView, Intent intent, int request) {
		// PendingIntent matching ignores extras, so copying the intent's full URI into its data
		// makes intents that differ only in extras distinct.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		views.setOnClickPendingIntent(widgetView, PendingIntent.getActivity(
				context,
				request,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}

	public static void updateWidgets(ProfiMailApp app, int[] appWidgetIds) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
		// A null id array means every widget that currently has an adapter in app.widgetAdapters;
		// with none, nothing is updated.
		if (appWidgetIds == null) {
			int count = app.widgetAdapters.size();
			if (count == 0)
				return;
			appWidgetIds = new int[count];
			for (int i = 0; i < count; i++)
				appWidgetIds[i] = app.widgetAdapters.keyAt(i);
		}

		String pkg = app.getPackageName();
		PendingIntent launchIntent = PendingIntent.getActivity(app, 0, new Intent(app, AccountListFragment.AccountListActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		final AlarmManager alarmManager = (AlarmManager)app.getSystemService(ALARM_SERVICE);

		final boolean noBackgroundSync = app.config.noBackgroundSync;

		for (int i = 0; i < appWidgetIds.length; ++i) {
			int widget_id = appWidgetIds[i];
			RemoteViews views;
			WidgetSettings ws = new WidgetSettings(widget_id);
			PendingIntent pi = null;
			// A widget whose settings cannot be loaded gets the empty layout whose setup button
			// opens the configuration activity.
			if (ws.loadFromDatabase(app)) {
				views = new RemoteViews(pkg, R.layout.widget);
				views.setOnClickPendingIntent(R.id.root, launchIntent);

				if (ws.isSoundDisabled()) {
					setActivityClick(app, views, R.id.no_sound,
							new Intent(app, NewMailActivity.class));
					views.setViewVisibility(R.id.no_sound, View.VISIBLE);
				} else
					views.setViewVisibility(R.id.no_sound, View.GONE);

				if (ws.isVibrateDisabled()) {
					setActivityClickWithRequest(app, views, R.id.no_vibrate, createConfigIntent(app, widget_id), widget_id);
					views.setViewVisibility(R.id.no_vibrate, View.VISIBLE);
				} else
					views.setViewVisibility(R.id.no_vibrate, View.GONE);

				setActivityClick(app, views, R.id.header, createFolderIntent(app, ws));

				views.setTextViewText(R.id.name, ws.name);

				// The host category tells lock-screen widgets apart from home-screen ones; only
				// the keyguard category sets isLockScreen.
				int category = appWidgetManager.getAppWidgetOptions(widget_id).getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY);

				boolean isLockScreen = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;

				Intent svc = new Intent(app, WidgetService.class);
				svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
				if (isLockScreen)
					svc.putExtra("isLockScreen", true);
				svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME))); // force extras to be unique

				// The list is backed by this service, whose onGetViewFactory reads the widget id
				// and the isLockScreen extra placed on svc.
				views.setRemoteAdapter(widget_id, R.id.message_list, svc);
				views.setEmptyView(R.id.message_list, R.id.empty_view);

				Intent item_intent;
				// On the lock screen a row opens MessageViewActivity directly; elsewhere it goes
				// through this service's item action, which onStartCommand handles.
				if (isLockScreen)
					item_intent = new Intent(app, MessageViewActivity.class);
				else
					item_intent = new Intent(app, WidgetService.class).setAction("com.selrevan.item");
				item_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
				item_intent.setData(Uri.parse(item_intent.toUri(Intent.URI_INTENT_SCHEME)));

				// The template must be mutable because each row's fill-in intent adds its own
				// extras to it.
				int item_flags = PendingIntent.FLAG_UPDATE_CURRENT | ProfiMailApp.pendingIntentMutableFlag();
				PendingIntent item_template;
				if (isLockScreen)
					item_template = PendingIntent.getActivity(app, 0, item_intent, item_flags);
				else
					item_template = PendingIntent.getService(app, 0, item_intent, item_flags);

				views.setPendingIntentTemplate(R.id.message_list, item_template);
				views.setTextViewText(2131296870, null);

				boolean check_mail;
				// With background sync allowed and counts shown, the period is one hour for
				// text-only widgets and otherwise the configured minutes, for example 15 giving
				// 900000 ms. The first alarm fires one period from now, so folders are connected
				// right away. Otherwise any existing alarm is found with getOnly, and both the
				// alarm and the PendingIntent are cancelled.
				if (!noBackgroundSync && ws.isShowCount()) {
					long update_interval;
					if (ws.isTextOnly())
						update_interval = AlarmManager.INTERVAL_HOUR;
					else
						update_interval = ws.getUpdateInterval() * 60 * 1000L;
					pi = createCheckMailIntent(app, widget_id, false);
					alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + update_interval, update_interval, pi);
					connectWidgetFolders(app, widget_id);
					check_mail = false;
				} else {
					PendingIntent pi1 = createCheckMailIntent(app, widget_id, true);
					if (pi1 != null) {
						alarmManager.cancel(pi1);
						pi1.cancel();
					}
					check_mail = true;
				}
				// The led view is shown only when led is disabled in the settings and no periodic
				// check is scheduled; tapping it sends the check-mail intent.
				if (ws.isLedDisabled() && check_mail) {
					if (pi == null)
						pi = createCheckMailIntent(app, widget_id, false);
					views.setOnClickPendingIntent(R.id.led, pi);
					views.setViewVisibility(R.id.led, View.VISIBLE);
				} else
					views.setViewVisibility(R.id.led, View.GONE);

				// The marked-item buttons are wired only for home-screen widgets. Their intents
				// have no unique data, so the widget id as request code keeps each widget's
				// PendingIntents apart.
				if (!isLockScreen) {
					int flags = PendingIntent.FLAG_UPDATE_CURRENT | ProfiMailApp.pendingIntentImmutableFlag();

					Intent itemIntent = new Intent(app, WidgetService.class)
							.setAction("com.selrevan.clear_marked")
							.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);

					views.setOnClickPendingIntent(R.id.btnClear, PendingIntent.getService(app, widget_id, itemIntent, flags));

					itemIntent = new Intent(app, WidgetService.class)
							.setAction("com.selrevan.delete_marked")
							.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
					views.setOnClickPendingIntent(R.id.btnDelete, PendingIntent.getService(app, widget_id, itemIntent, flags));

					itemIntent = new Intent(app, WidgetService.class)
							.setAction("com.selrevan.hide_marked")
							.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
					views.setOnClickPendingIntent(R.id.btnHide, PendingIntent.getService(app, widget_id, itemIntent, flags));
				}
			} else {
				views = new RemoteViews(pkg, R.layout.widget_empty);
				setActivityClickWithRequest(app, views, R.id.setup, createConfigIntent(app, widget_id), widget_id);
			}

			appWidgetManager.updateAppWidget(widget_id, views);
		}

		// This makes each widget's factory reload its rows after the views are replaced.
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.message_list);
	}

	/**
	 * Views are rebuilt first, then the matching adapters reload; for a null array every
	 * registered adapter reloads.
	 */
	private void refreshWidgetItems(int[] appWidgetIds) {
		updateWidgets(app, appWidgetIds);
		if (appWidgetIds != null) {
			for (int id : appWidgetIds) {
				WidgetAdapter adapter = app.widgetAdapters.get(id);
				if (adapter != null)
					adapter.reload();
			}
		} else {
			for (int i = app.widgetAdapters.size(); --i >= 0;)
				app.widgetAdapters.valueAt(i).reload();
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = (ProfiMailApp) getApplication();
	}

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// A missing id falls back to INVALID_APPWIDGET_ID.
		int widget_id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		boolean lock_screen = intent.getBooleanExtra("isLockScreen", false);
		return new WidgetAdapter(this, app, widget_id, lock_screen);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String act = intent.getAction();
			if (act != null) {
				switch (act) {
					case "com.selrevan.check_mail": {
						int widget_id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
						connectWidgetFolders(app, widget_id);
						break;
					}
					case "com.selrevan.update": {
						int[] appWidgetIds = intent.getIntArrayExtra("ids");
						refreshWidgetItems(appWidgetIds);
						break;
					}
					case "com.selrevan.item": {
						Bundle bundle;
						// A positive messageId opens that message in a new task, which starting an
						// activity from a service requires. Zero or negative ids are negated and
						// passed to the widget's adapter, so -42 reaches onItemClicked as 42.
						long msg_id = intent.getLongExtra("messageId", 0);
						if (msg_id > 0) {
							bundle = MessageViewActivity.createArgs(msg_id, null);
							Intent launchIntent = new Intent(this, MessageViewActivity.class).putExtras(bundle);
							launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(launchIntent);
						} else {
							msg_id = -msg_id;
							int widget_id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
							WidgetAdapter adapter = app.widgetAdapters.get(widget_id);
							if (adapter != null)
								adapter.onItemClicked(msg_id);
						}
						break;
					}
					case "com.selrevan.clear_marked": {
						int widget_id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
						WidgetAdapter adapter = app.widgetAdapters.get(widget_id);
						if (adapter != null)
							adapter.clearMarked();
						break;
					}
					case "com.selrevan.delete_marked": {
						int widget_id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
						WidgetAdapter adapter = app.widgetAdapters.get(widget_id);
						if (adapter != null)
							adapter.deleteMarked();
						break;
					}
					case "com.selrevan.hide_marked": {
						int widget_id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
						WidgetAdapter adapter = app.widgetAdapters.get(widget_id);
						if (adapter != null)
							adapter.hideMarked();
						break;
					}
				}
			}
		}
		// START_STICKY lets the system restart the service after it is killed, possibly with a
		// null intent, which the null check above handles.
		return START_STICKY;
	}
}
