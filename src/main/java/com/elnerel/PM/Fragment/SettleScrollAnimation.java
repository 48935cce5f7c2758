/*
 * Scroll animation used by animateToPage: it runs like its parent, then on finishing hands the
 * final offset to releaseDrag, which switches message or springs back.
 */
package com.elnerel.PM.Fragment;

import android.view.animation.Interpolator;

public class SettleScrollAnimation extends MessageViewActivity.PrevNextScroller.ScrollAnimation {
    private final MessageViewActivity.PrevNextScroller scroller;

    public SettleScrollAnimation(MessageViewActivity.PrevNextScroller scroller, float a, float b, int duration, Interpolator ip) {
        // ScrollAnimation is an inner class of PrevNextScroller, so its constructor needs an
        // enclosing instance, supplied by this qualified super call.
        scroller.super(a, b, duration, ip);
        this.scroller = scroller;
    }

    @Override public void finish2() {
        // super.finish2 must run first: it sets dragOffset to the end value and clears animation,
        // which would otherwise wipe the animation releaseDrag installs.
        super.finish2();
        scroller.releaseDrag();
    }
}
