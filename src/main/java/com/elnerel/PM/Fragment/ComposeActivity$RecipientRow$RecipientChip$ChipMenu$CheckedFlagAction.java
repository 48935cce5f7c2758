package com.elnerel.PM.Fragment;

import app.actionbar.ActionItemBar;

/**
 * Calls applyCheckedFlag on the menu's chip with true.
 */
public class ComposeActivity$RecipientRow$RecipientChip$ChipMenu$CheckedFlagAction extends ActionItemBar.RunnableItem
  {
    public final ComposeActivity$RecipientRow$RecipientChip$ChipMenu menu;

    public ComposeActivity$RecipientRow$RecipientChip$ChipMenu$CheckedFlagAction(ComposeActivity$RecipientRow$RecipientChip$ChipMenu menu, int textId, int iconId)
    {
      super(textId, iconId);
      this.menu = menu;
    }

    @Override
    public void run()
    {
      ComposeActivity.RecipientRow.RecipientChip.applyCheckedFlag(menu.chip, true);
    }
  }
