/*
 * Menu view for the navigation rail. It gives its g_2 base the layout for its items and their
 * default margin resource, and keeps its measured height from falling below an unspecified height
 * spec.
 */
package com.google.android.material.navigationrail;

import Z.e_2;
import Z.i_2;

import android.content.Context;

import com.google.android.material.navigation.g_2;

final class NavigationRailMenuView extends g_2 {
  public NavigationRailMenuView(Context context) {
    super(context);
  }

  @Override
  protected int getItemLayoutResId() {
    return i_2.A;
  }

  @Override
  protected int getItemDefaultMarginResId() {
    return e_2.K0;
  }

  // With an unspecified height, take at least the height given by the spec.
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
      int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
      // For example, a measured height of 300 with a spec size of 500 becomes 500, while 600 stays
      // 600.
      int measuredHeight = Math.max(getMeasuredHeight(), heightSpecSize);
      setMeasuredDimension(getMeasuredWidthAndState(), measuredHeight);
    }
  }
}
