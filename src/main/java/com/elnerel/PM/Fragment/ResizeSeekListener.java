/*
 * Applies each user move of the resize bar to the image span. The chosen scale is recorded in the
 * fragment's imageScales map, and the entry is removed again at full size. The caption shows the
 * effective percentage. Changes made by code rather than by the user are ignored.
 */
package com.elnerel.PM.Fragment;

import android.widget.SeekBar;

import app.actionbar.CommandModePopup;

import com.selrevan.RichTextEditor.RichTextEditor;
import com.elnerel.PM.Fragment.SignaturesActivity.SignatureEditorFragment;

class ResizeSeekListener implements SeekBar.OnSeekBarChangeListener {
	final CommandModePopup popup;
	final ImageResizeAction action;

	ResizeSeekListener(ImageResizeAction action, CommandModePopup popup) {
		this.action = action;
		this.popup = popup;
	}

	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
		if (fromUser) {
			// Undoes the offset from ImageResizeAction, so that bar 300 with limit 200 becomes
			// 500, which is half size.
			progress += action.limit;
			final int max = 1000;
			if (progress == max) {
				// At full size the caption shows only a pending image's automatic downscale, if
				// there is one.
				if ((action.image == null) || (action.image.scale >= 1)) {
					action.span.setCaption(null);
				} else {
					action.manager.updateScaleLabel(action.span, action.image.scale);
				}
				action.manager.fragment.imageScales.remove(action.signatureImage);
				action.span.applyScale(1);
			} else {
				final float scale = progress * 0.001f;
				action.manager.fragment.imageScales.put(action.signatureImage, scale);
				action.span.applyScale(scale);
				float scale2;
				if (action.image == null) {
					scale2 = scale;
				} else {
					// The caption shows the combined scale: an auto-scale of 0.4 times a slider
					// value of 0.5 gives 20%.
					scale2 = scale * action.image.scale;
				}
				action.manager.updateScaleLabel(action.span, scale2);
			}
			RichTextEditor editor = SignatureEditorFragment.editor(action.manager.fragment);
			editor.refreshSpan(action.span);
			// keep the popup open while the text is marked as modified
			action.manager.resizeDialog = null;
			editor.notifyTextModified();
			// Restored afterwards, so a later close or text edit still finds the popup.
			action.manager.resizeDialog = popup;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
