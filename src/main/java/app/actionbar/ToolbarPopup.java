/*
 * Toolbar bar whose start view is an inflated home/title header holding an icon, an up indicator,
 * a title and a subtitle. The constructor hides the up indicator and the subtitle, clears the
 * title and hides earlier siblings in the parent view. The setters change the header views in
 * place. The home button's visibility depends on both the icon and the up setting. Dismissal also
 * removes any CommandModePopup views left in the parent view.
 */
package app.actionbar;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class ToolbarPopup extends ActionItemBar {
	public interface ToolbarListener extends ItemActionListener {
		void onNavigateUp();
	}
	private boolean homeUpEnabled;
	private boolean titleShown = true;
	private View replacedIcon;
	/**
	 * Read by CommandModePopup, so when this is set, command popups opened on this toolbar skip
	 * the fade-in.
	 */
	boolean suppressAnim;

	public ToolbarPopup(Activity activity, ViewGroup parent, ToolbarListener listener) {
		super(activity, parent, null, listener);
		startView = activity.getLayoutInflater().inflate(R.layout.aib_toolbar_homebar, this, false);
		findView(R.id.aib_toolbar_updown).setVisibility(GONE);
		setTitle(null);
		setSubtitle(null);

		// With no parent group given, the toolbar background goes on the container returned by
		// findActionBarContainer.
		if (parent == null)
			ActionItemBar.findActionBarContainer(activity).setBackgroundResource(R.drawable.aib_toolbar_background);

		// Hide the other children of the parent view group, except the last one
		ViewGroup parentView = getParentView();
		int i = parentView.getChildCount() - 1;
		while (--i >= 0)
			parentView.getChildAt(i).setVisibility(GONE);
	}
	public ToolbarPopup(Activity activity, ToolbarListener listener) {
		this(activity, null, listener);
	}

	private View getHomeAndTitleView() {
		return startView;
	}
	private ImageView getIconView() {
		View view = findView(R.id.aib_menuitem_icon);
		return view instanceof ImageView ? (ImageView) view : null;
	}
	private View findView(int id) {
		return startView.findViewById(id);
	}

	private void onHomeClick(View v) {
		((ToolbarListener)listener).onNavigateUp();
	}

	public View getHomeButton() {
		return findView(R.id.aib_menuitem_home);
	}
	public void replaceIcon(View replacement) {
		View icon = findView(R.id.aib_menuitem_icon);
		View parent = (View) icon.getParent();
		int index = ((ViewGroup) parent).indexOfChild(icon);
		((ViewGroup) parent).removeView(icon);
		((ViewGroup) parent).addView(replacement, index, icon.getLayoutParams());
		// The replacement takes the old id so findView keeps finding it. If it is not an
		// ImageView, getIconView returns null and setIcon only changes the home button's
		// visibility.
		replacement.setId(icon.getId());
	}

	@Override
	public void dismiss2() {
		if (dismissed) return;
		ViewGroup parentView = getParentView();
		super.dismiss2();

		if (parentView != null) {
			int i = parentView.getChildCount();
			// Walking from the last index down means a removal never shifts the children still to
			// be checked.
			while (--i >= 0)
				if (parentView.getChildAt(i) instanceof CommandModePopup)
					parentView.removeViewAt(i);
			if (replacedIcon != null)
				parentView.addView(replacedIcon);
		}
		replacedIcon = null;
	}

	public Drawable getIconDrawable() {
		return getIconView().getDrawable();
	}
	public CharSequence getSubtitle() {
		return ((TextView) findView(R.id.aib_toolbar_subtitle)).getText();
	}
	public CharSequence getTitle() {
		return ((TextView) findView(R.id.aib_toolbar_title)).getText();
	}
	public TextView getTitleView() {
		return (TextView) getHomeAndTitleView().findViewById(R.id.aib_toolbar_title);
	}
	public void setDisplayHomeAsUpEnabled(boolean upEnabled) {
		if (homeUpEnabled != upEnabled) {
			homeUpEnabled = upEnabled;
			((ImageView) findView(R.id.aib_toolbar_updown)).setVisibility(upEnabled ? VISIBLE : GONE);
			View homeButton = getHomeButton();
			if (upEnabled)
				homeButton.setVisibility(View.VISIBLE);
			else {
				ImageView iconView = getIconView();
				// With up disabled, the home button hides only when the icon view is an ImageView
				// with no drawable.
				homeButton.setVisibility(iconView != null && iconView.getDrawable() == null ? View.GONE : View.VISIBLE);
			}
			homeButton.setOnClickListener(upEnabled ? this::onHomeClick : null);
			// setOnClickListener makes a view clickable even with a null listener, so clickability
			// is turned off explicitly.
			if (!upEnabled)
				homeButton.setClickable(false);
		}
	}
	public void setDisplayShowTitleEnabled(boolean showTitle) {
		if (titleShown != showTitle) {
			titleShown = showTitle;
			findView(R.id.aib_toolbar_text).setVisibility(showTitle ? VISIBLE : GONE);
		}
	}
	public void setIcon(int icon) {
		// A resource id of 0 clears the icon.
		setIcon(icon == 0 ? null : ContextCompat.getDrawable(activity, icon));
	}
	public void setIcon(Drawable icon) {
		ImageView iconView = getIconView();
		if (iconView != null)
			iconView.setImageDrawable(icon);
		// Example: no drawable and up disabled hide the home button, while an icon or an enabled
		// up arrow shows it.
		getHomeButton().setVisibility(iconView != null && icon == null && !homeUpEnabled ? View.GONE : View.VISIBLE);
	}
	public void setSubtitle(int subtitle) {
		setSubtitle(activity.getText(subtitle));
	}
	public void setSubtitle(CharSequence subtitle) {
		TextView view = (TextView) findView(R.id.aib_toolbar_subtitle);
		// A null subtitle hides the view and leaves its previous text in place.
		if (subtitle != null) {
			view.setText(subtitle);
			view.setVisibility(View.VISIBLE);
		} else
			view.setVisibility(View.GONE);
	}
	public void setTitle(int title) {
		setTitle(activity.getText(title));
	}
	public void setTitle(CharSequence title) {
		((TextView) findView(R.id.aib_toolbar_title)).setText(title);
	}
}
