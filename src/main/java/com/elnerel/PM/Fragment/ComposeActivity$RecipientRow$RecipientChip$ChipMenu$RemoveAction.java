package com.elnerel.PM.Fragment;

import app.actionbar.ActionItemBar;

/**
 * Menu action that passes the menu's chip to handleRemove.
 */
public class ComposeActivity$RecipientRow$RecipientChip$ChipMenu$RemoveAction extends ActionItemBar.RunnableItem
  {
    public final ComposeActivity$RecipientRow$RecipientChip$ChipMenu menu;

    public ComposeActivity$RecipientRow$RecipientChip$ChipMenu$RemoveAction(ComposeActivity$RecipientRow$RecipientChip$ChipMenu menu, int textId, int iconId)
    {
      super(textId, iconId);
      this.menu = menu;
    }

    @Override
    public void run()
    {
      ComposeActivity.RecipientRow.RecipientChip.handleRemove(menu.chip);
    }
  }
