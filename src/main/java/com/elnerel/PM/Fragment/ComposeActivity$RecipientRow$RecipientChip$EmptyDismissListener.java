package com.elnerel.PM.Fragment;

import android.view.View;

import app.actionbar.ActionItemBar;
import app.actionbar.MenuPopup;

/**
 * Every callback is empty, and the chip passed to the constructor is not kept.
 */
public class ComposeActivity$RecipientRow$RecipientChip$EmptyDismissListener
  implements MenuPopup.MenuListener
{
  public ComposeActivity$RecipientRow$RecipientChip$EmptyDismissListener(ComposeActivity.RecipientRow.RecipientChip chip)
  {
  }

  @Override
  public void onItemSelected(ActionItemBar.BarItem item)
  {
  }

  @Override
  public void onItemAction(ActionItemBar.BarItem item, View view, View other)
  {
  }

  @Override
  public void onDismiss()
  {
  }
}
