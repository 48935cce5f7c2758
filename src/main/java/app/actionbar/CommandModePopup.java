/*
 * Shows a temporary command bar over an action bar or an activity, fading it in and out over 180
 * ms. A bar built from a parent registers itself as that parent's childPopup and first closes any
 * earlier child. The static activeInstance allows at most one animated popup at a time. dismiss2
 * fades the view out and removes it from its parent view. It also clears both registrations and
 * then reports onCommandClosed to the listener.
 */
package app.actionbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class CommandModePopup extends ActionItemBar {

	/**
	 * Opens without a parent bar and always animates, so it also dismisses whatever popup is the
	 * current activeInstance.
	 */
	public CommandModePopup(Activity activity, ItemList items, CommandListener listener) {
		super(activity, null, items, listener);
		animateIn(true);
	}

	private void onCloseClick(View v) {
		dismiss2();
	}

	public interface CommandListener extends ItemActionListener {
		void onCommandClosed();
	}

	private ActionItemBar parent;
	private static CommandModePopup activeInstance;

	private Object animator;

	public CommandModePopup(ActionItemBar parent, ItemList items, CommandListener listener) {
		super(parent.activity, parent.getParentView(), items, listener);

		if (parent instanceof CommandModePopup)
			throw new IllegalStateException("Can't invoke CommandMode on another CommandMode");
		this.parent = parent;
		setLayoutMode(parent.getItemLayoutMode(), parent.getItemLayoutWidthLimit());
		useRemainingWidth =  parent.useRemainingWidth;

		// Close existing command popup
		CommandModePopup existing = parent.childPopup;
		// Only one command popup is kept per parent bar, so the earlier one fades out before this
		// one takes its place.
		if (existing != null)
			existing.dismiss2();
		parent.childPopup = this;
		setHeight(parent.getHeight());

		// Only a ToolbarPopup parent without suppressAnim gets the animated background and the
		// single-instance check. Any other parent gets the no-split background, although the alpha
		// fade still runs.
		boolean animate = parent instanceof ToolbarPopup && !((ToolbarPopup) parent).suppressAnim;
		animateIn(animate);
	}
	private void animateIn(boolean animate) {
		if (animate) {
			if (activeInstance != null)
				activeInstance.dismiss2();
			activeInstance = this;
		}

		setBackgroundResource(animate ? R.drawable.aib_fullscreen_bar_background : R.drawable.aib_fullscreen_bar_background_nosplit);
		startView = activity.getLayoutInflater().inflate(R.layout.aib_popup_header, this, false);
		startView.setOnClickListener(this::onCloseClick);

		// The fade-in animator is stored so dismiss2 can cancel it, and the end listener clears it
		// so that only a fade still running gets cancelled.
		Object animator = ObjectAnimator.ofFloat(CommandModePopup.this, View.ALPHA, 0, 1);
		((Animator)animator).addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) {
				CommandModePopup.this.animator = null;
			}
		});
		((Animator)animator).setDuration(180).start();
		this.animator = animator;
	}

	// Fades out before removing the view
	@Override
	public void dismiss2() {
		// The dismissed flag makes repeat calls return at once, so the fade-out, the registry
		// clean-up and onCommandClosed happen a single time.
		if (dismissed) return;
		dismissed = true;
		ViewGroup parentView = getParentView();
		if (parentView != null) {
			// Cancelling the fade-in first stops both animators from writing the alpha value at
			// once.
			if (animator != null)
				((Animator)animator).cancel();
			Object animator = ObjectAnimator.ofFloat(CommandModePopup.this, View.ALPHA, 0);
			((Animator)animator).addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					parentView.removeView(CommandModePopup.this);
				}
			});
			((Animator)animator).setDuration(180).start();
		}
		if (parent != null) {
			if (parent.childPopup == this)
				parent.childPopup = null;
		}
		if (activeInstance == this)
			activeInstance = null;
		((CommandListener)listener).onCommandClosed();
	}

	// Consume all touches so they don't reach the views below
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		return true;
	}
}
