/*
 * Red error notice in a task queue that hides in two steps on the main handler. scheduleHide posts
 * run after the given number of seconds. The first run starts a fade and posts run again 2000 ms
 * later. The second run removes the notice from its host. While fading, getTitle sets the alpha
 * and asks for the next frame, and cancel removes any pending post.
 */
package app.task;

import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.animation.AnimationUtils;

import app.base.BaseApplication;
import app.util.AppUtils;

import com.elnerel.PM.CoreObjects.Notice;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

public class ErrorToast extends Notice implements Runnable {
	private final TaskQueue host;
	private final SpannableStringBuilder text;
	private long startTime;
	private AppUtils.AlphaSpan fade;

	public ErrorToast(ProfiMailApp app, TaskQueue host, String msg) {
		super(app);
		this.host = host;
		// A null message becomes empty text, colored red over its whole length.
		SpannableStringBuilder ssb = new SpannableStringBuilder(msg == null ? "" : msg);
		ssb.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, ssb.length(), 0);
		text = ssb;
	}

	@Override
	public void cancel() {
		super.cancel();
		BaseApplication.mainHandler.removeCallbacks(this);
	}

	@Override
	public String getName() {
		return "Error show";
	}

	@Override
	public TaskQueue getQueue() {
		return host;
	}

	@Override
	public CharSequence getTitle() {
		// With no active listeners a fixed text is shown in place of the error.
		if (!app.hasActiveListeners())
			return app.getString(R.string.unable_reach_serv);
		if (fade != null) {
			// Alpha falls from 1 to 0 over 2000 ms, so 500 ms in gives 0.75. setProgress asks for a
			// redraw a frame later, which calls this again and keeps the fade moving. Past the end
			// the title is null.
			float a = 1.0f - (((float) (AnimationUtils.currentAnimationTimeMillis() - startTime)) / 2000.0f);
			if (a < 0.0f)
				return null;
			fade.setAlpha(a);
			BaseApplication.mainHandler.postDelayed(() -> setProgress(0), 16);
		}
		return text;
	}

	@Override
	public int getProgress() {
		return R.drawable.ic_error_e_24dp;
	}

	@Override
	public void run() {
		if (fade == null) {
			startFade();
			return;
		}
		host.remove(this);
	}

	public void scheduleHide(int delay) {
		// delay is in seconds: 5 becomes 5000 ms.
		BaseApplication.mainHandler.postDelayed(this, delay * 1000L);
	}

	protected void startFade() {
		fade = new AppUtils.AlphaSpan(1.0f);
		text.setSpan(fade, 0, text.length(), 0);
		startTime = AnimationUtils.currentAnimationTimeMillis();
		setProgress(0);
		BaseApplication.mainHandler.postDelayed(this, 2000);
	}
}
