/*
 * Cursor adapter base that inflates one layout resource, given at construction, for both list rows
 * and drop-down rows, and leaves binding of cursor data to subclasses.
 */
package app.ui.cursor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

abstract public class LayoutCursorAdapter extends CursorAdapter {
	private LayoutInflater inflater;
	private int layoutId;
	private int cachedLayoutId;

	public LayoutCursorAdapter(Context ctx, int _layoutId, Cursor c, boolean autoRequery) {
		super(ctx, c, autoRequery);
		layoutId = _layoutId;
		cachedLayoutId = layoutId;
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false, so the parent supplies the layout params while the adapter's list
		// adds the view itself.
		return inflater.inflate(layoutId, parent, false);
	}

	@Override
	public View newDropDownView(Context ctx, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(cachedLayoutId, parent, false);
	}
}
