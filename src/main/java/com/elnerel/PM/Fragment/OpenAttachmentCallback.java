/*
 * Download callback that opens each arrived attachment in its fragment, after the base handling
 * refreshes that attachment's row and thumbnail.
 */
package com.elnerel.PM.Fragment;

import com.elnerel.PM.CoreObjects.Attachment;

public class OpenAttachmentCallback extends AttachmentListFragment.AttachmentCallback {
    public final AttachmentListFragment fragment;

    public OpenAttachmentCallback(AttachmentListFragment f) {
        f.super();
        fragment = f;
    }

    @Override
    public void onAttachment(Attachment a) {
        super.onAttachment(a);
        fragment.openAttachmentFile(a);
    }
}
