package unnamed;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import app.actionbar.ListPopup;

import com.elnerel.PM.Fragment.AttachmentListFragment;
import com.elnerel.PM.Fragment.TreeListFragment;

/**
 * Popup list of the attachments in the strip it is anchored to, each row made by the fragment's
 * view factory. Row positions are those of the strip's adapter.
 */
public class AttachmentPopup extends ListPopup {
	private TreeListFragment.EntryAdapter viewFactory;
	private ListAdapter stripItems;

	public AttachmentPopup(Context context, Class listViewClass) {
		super(context, listViewClass);
	}

	/**
	 * Style of the list, applied as a theme overlay; set it before create().
	 */
	public void setStyle(int style) {
		context = new ContextThemeWrapper(context, style);
	}

	@Override
	public void setAnchorView(View anchor) {
		super.setAnchorView(anchor);
		stripItems = ((AttachmentListFragment.HorizontalScroller) anchor).adapter;
	}

	public void setViewFactory(TreeListFragment.EntryAdapter factory) {
		viewFactory = factory;
	}

	/**
	 * Shows the popup; its list view exists from then on.
	 */
	public void create() {
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return stripItems.getCount();
			}

			@Override
			public Object getItem(int position) {
				return stripItems.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return viewFactory.getView(position, convertView, parent);
			}
		});
		show();
	}
}
