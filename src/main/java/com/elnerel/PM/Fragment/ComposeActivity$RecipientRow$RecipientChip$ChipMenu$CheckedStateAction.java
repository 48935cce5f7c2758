package com.elnerel.PM.Fragment;

import app.actionbar.ActionItemBar;

/**
 * Calls applyCheckedState on the menu's chip with false.
 */
public class ComposeActivity$RecipientRow$RecipientChip$ChipMenu$CheckedStateAction extends ActionItemBar.RunnableItem
  {
    public final ComposeActivity$RecipientRow$RecipientChip$ChipMenu menu;

    public ComposeActivity$RecipientRow$RecipientChip$ChipMenu$CheckedStateAction(ComposeActivity$RecipientRow$RecipientChip$ChipMenu menu, int textId, int iconId)
    {
      super(textId, iconId);
      this.menu = menu;
    }

    @Override
    public void run()
    {
      ComposeActivity.RecipientRow.RecipientChip.applyCheckedState(menu.chip, false);
    }
  }
