package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.MailCheckWorker;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

/**
 * Keeps the accounts connected while the app runs in the background (the runInBackground
 * setting). A foreground service with the "Connected" notification on channel bgnd_work keeps the
 * process alive, and on every tick of the application's task timer (config.idlePingTime) the
 * inbox of each account that checks mail automatically is kept in IMAP IDLE.
 */
public class CheckService implements Runnable {
	public static final int NOTIFICATION_ID = 3;

	private final ProfiMailApp app;

	public CheckService(ProfiMailApp app) {
		this.app = app;
		Intent intent = new Intent(app, KeepAliveService.class);
		try {
			app.startForegroundService(intent);
		} catch (RuntimeException e) {
			// Not allowed from the background on newer releases; the timer below still runs.
			e.printStackTrace();
		}
		app.addTask(this);
	}

	@Override
	public void run() {
		// The timer ticks on its own thread; folders are started on the main thread.
		MailCheckWorker.runOnMainThread(this::keepConnected);
	}

	/**
	 * The inbox of each enabled account that checks mail automatically stays open in IMAP IDLE:
	 * an idling inbox is pinged with a CHECK, which ends the IDLE so that it is sent anew on a
	 * connection in use, and an inbox with no sync running is connected and synced again.
	 */
	private Void keepConnected() {
		if (app.config.offline || !app.isNetworkConnected() || !app.loadAccounts())
			return null;
		for (Account account : app.accounts) {
			Folder2 inbox = account.findConnectedChild();
			if (!account.enabled || !account.isAutoCheckEnabled() || inbox == null || !inbox.isEnabled())
				continue;
			if (inbox.isIdling())
				inbox.checkOnServer();
			else if (!inbox.isExpandable())
				inbox.setExpanded(true);
		}
		return null;
	}

	public void stop() {
		app.removeTask(this);
		app.stopService(new Intent(app, KeepAliveService.class));
	}

	/**
	 * The foreground service that holds the process while CheckService runs.
	 */
	public static class KeepAliveService extends Service {
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			Notification n = new NotificationCompat.Builder(this, "bgnd_work")
					.setSmallIcon(R.drawable.new_mail_icon)
					.setContentTitle(getText(R.string.app_name))
					.setOngoing(true)
					.build();
			startForeground(NOTIFICATION_ID, n);
			return START_STICKY;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}
}
