package com.elnerel.PM.Fragment;

/**
 * Image span of the rich text editor. Its source is kept for writing the HTML back, link is the
 * text that stands for the image (the img tag's alt), and the drawable keeps the wrap mode and
 * scale chosen in the image menu. The image is loaded once the editor's listener is set.
 */
class EditableImageSpan extends ImageSpanHelper.RemoteImageSpan {
	final String source;
	String link;

	EditableImageSpan(String source, String link, EditableSpanDrawable d) {
		super(source, link, d);
		this.source = source;
		this.link = link;
	}

	@Override
	public EditableSpanDrawable getDrawable() {
		return (EditableSpanDrawable) super.getDrawable();
	}

	void setLink(String link) {
		this.link = link;
	}

	/**
	 * Sets the listener that gets the image's stream, size and load notices, and starts loading
	 * the image with it.
	 */
	void setListener(ImageSpanHelper.ImageLoadConfig listener) {
		load(listener);
	}

	/**
	 * Called when the span leaves the text: a load still running is stopped.
	 */
	void release() {
		cancelLoad();
	}
}
