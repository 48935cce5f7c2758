package com.elnerel.PM.Fragment;

import android.view.View;

import unnamed.ActionMenuPopup;
import unnamed.ActionMenus;

/**
 * Every callback is empty, and the chip passed to the constructor is not kept.
 */
public class ComposeActivity$RecipientRow$RecipientChip$EmptyDismissListener
  implements ActionMenuPopup.Listener
{
  public ComposeActivity$RecipientRow$RecipientChip$EmptyDismissListener(ComposeActivity.RecipientRow.RecipientChip chip)
  {
  }

  @Override
  public void onItemSelected(ActionMenus.Item item)
  {
  }

  @Override
  public void onItemViewCreated(ActionMenus.Item item, View view, View other)
  {
  }

  @Override
  public void onDismiss()
  {
  }
}
