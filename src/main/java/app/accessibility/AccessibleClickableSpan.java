/*
 * Turns a click on a text span into an action call: the click hands the stored action id, plus
 * this span's id packed in a Bundle, to the listener.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibleClickableSpan extends ClickableSpan {
    private final int spanId;
    private final SpanActionHandler listener;
    private final int actionId;

    public AccessibleClickableSpan(int spanId, SpanActionHandler listener, int actionId) {
        this.spanId = spanId;
        this.listener = listener;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View view) {
        Bundle arguments = new Bundle();
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        this.listener.performAction(this.actionId, arguments);
    }
}
