/*
 * Opens a popup with a seek bar for resizing one signature image span. Running the action marks
 * the span as pressed and maps the image's slider scale from the fragment's imageScales onto the
 * bar; with no stored scale the bar starts at full size. The popup is shared with
 * ResizeCancelListener and ResizeSeekListener, which read this action's fields. It is also stored
 * in the manager's resizeDialog so markModified can dismiss it.
 */
package com.elnerel.PM.Fragment;

import android.view.View;
import android.widget.SeekBar;

import app.actionbar.ActionItemBar;
import app.actionbar.CommandModePopup;
import app.base.BaseApplication;

import com.elnerel.PM.CoreObjects.Signature;
import com.elnerel.PM.Fragment.SignaturesActivity.SignatureEditorFragment;
import com.elnerel.PM.R;

class ImageResizeAction extends ActionItemBar.RunnableItem {
	final SignatureEditorFragment.SignatureImageManager manager;
	final RichTextImageMenu.ResizableImageSpan span;
	/**
	 * Lowest allowed scale in thousandths of full size; bar progress is offset by this value.
	 */
	final int limit;
	final Signature.SignatureImage signatureImage;
	/**
	 * Null when the image is not pending and is already stored with the signature.
	 */
	final SignatureEditorFragment.PendingImage image;

	ImageResizeAction(SignatureEditorFragment.SignatureImageManager manager, int txtRes, int iconRes, RichTextImageMenu.ResizableImageSpan span, int limit, Signature.SignatureImage signatureImage, SignatureEditorFragment.PendingImage image) {
		super(txtRes, iconRes);
		this.manager = manager;
		this.span = span;
		this.limit = limit;
		this.signatureImage = signatureImage;
		this.image = image;
	}

	private void refreshImage(RichTextImageMenu.ResizableImageSpan span) {
		manager.setImagePressed(span, true);
		SignatureEditorFragment.editor(manager.fragment).refreshSpan(span);
	}

	@Override
	public void run() {
		final CommandModePopup popup = new CommandModePopup(manager.fragment.getActivity(), null, new ResizeCancelListener(this));
		ImageResizeAction action = ImageResizeAction.this;
		// The pressed highlight is applied in a later main-thread message rather than inside run.
		BaseApplication.mainHandler.post(() -> action.refreshImage(span));
		final View v = popup.setCustomViewLayout(R.layout.signature_image_resize_dialog);
		final SeekBar sb = (SeekBar)v.findViewById(R.id.image_size);
		final int maxProgress = 1000;
		// With limit 200 the bar runs 0..800, and 800 means full size.
		sb.setMax(maxProgress - limit);
		final Float scaleRef = (Float)manager.fragment.imageScales.get(signatureImage);
		// A stored scale of 0.5 gives 500, rounded to the nearest thousandth.
		final int initialValue = scaleRef == null ? maxProgress : (int)((scaleRef * maxProgress) + 0.5f);
		sb.setProgress(initialValue - limit);
		sb.setOnSeekBarChangeListener(new ResizeSeekListener(this, popup));
		manager.resizeDialog = popup;
	}
}
