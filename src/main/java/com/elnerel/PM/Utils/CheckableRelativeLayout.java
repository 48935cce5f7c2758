/*
 * Provides a RelativeLayout that keeps a checked flag so it can act as a Checkable list row;
 * setChecked and toggle only store the flag and do not redraw or change drawable state.
 */
package com.elnerel.PM.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * Layout that acts like a checkbox.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private boolean checked;

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean newState) {
        checked = newState;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    public void toggle() {
        setChecked(!checked);
    }
}
