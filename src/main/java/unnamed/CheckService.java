package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

/**
 * Keeps the accounts connected while the app runs in the background (the runInBackground
 * setting). A foreground service with the "Connected" notification on channel bgnd_work keeps the
 * process alive, and on every tick of the application's task timer each enabled account that
 * checks mail automatically is connected again when its connection has dropped.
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
		if (app.config.offline || !app.isNetworkConnected() || !app.loadAccounts())
			return;
		for (Object o : app.accounts) {
			Account account = (Account) o;
			if (account.enabled && account.isAutoCheckEnabled() && !account.isExpandable())
				account.setExpanded(true);
		}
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
