/*
 * Slides a navigation rail label in from the left when it changes from gone to visible during a
 * transition. Both h and k store the view's visibility under one shared key, and createAnimator
 * compares the two stored values. Only the gone-to-visible case gets its own animator; every other
 * case goes to the base Transition.
 */
package com.google.android.material.navigationrail;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.TransitionValues;
import androidx.transition.Transition;

class NavigationRailLabelTransition extends Transition {

  @Override
  public void h(TransitionValues transitionValues) {
    transitionValues.values.put("NavigationRailLabelVisibility", transitionValues.view.getVisibility());
  }

  @Override
  public void k(TransitionValues transitionValues) {

    transitionValues.values.put("NavigationRailLabelVisibility", transitionValues.view.getVisibility());
  }

  @Override
  public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
    // If either side or either stored visibility is missing, there is nothing to compare, so the
    // base behaviour is used.
    if (startValues == null || endValues == null || startValues.values.get("NavigationRailLabelVisibility") == null || endValues.values.get("NavigationRailLabelVisibility") == null) {
      return super.createAnimator(sceneRoot, startValues, endValues);
    }

    int oldVis = (int) startValues.values.get("NavigationRailLabelVisibility");
    int newVis = (int) endValues.values.get("NavigationRailLabelVisibility");

    // Only the gone-to-visible change is animated here, for example when a label appears.
    if (oldVis == View.GONE && newVis == View.VISIBLE) {
      View view = endValues.view;
      ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
      // The offset eases from -30 to 0 pixels: fraction 0 gives -30, 0.5 gives -15, and 1 leaves
      // the label at translationX 0.
      valueAnimator.addUpdateListener(
          animation -> view.setTranslationX(-30 * (1 - animation.getAnimatedFraction())));
      return valueAnimator;
    }

    return super.createAnimator(sceneRoot, startValues, endValues);
  }

}
