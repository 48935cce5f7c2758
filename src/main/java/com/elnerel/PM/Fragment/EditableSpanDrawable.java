package com.elnerel.PM.Fragment;

import android.content.Context;

/**
 * Drawable of an editable image span. The scale (0 full size, 1 large, 2 small) is the image's
 * alignment and the wrap mode its border, as the HTML writes them.
 */
class EditableSpanDrawable extends ImageSpanHelper.RemoteImageSpan.SpanDrawable {
	int scalePercent;
	int wrapMode;

	EditableSpanDrawable(Context context, int scalePercent, int wrapMode) {
		super(context, scalePercent, wrapMode);
		this.scalePercent = scalePercent;
		this.wrapMode = wrapMode;
	}

	void setWrapMode(int wrapMode) {
		this.wrapMode = wrapMode;
		setBorderWidth(wrapMode);
	}
}
