package com.elnerel.PM.Fragment;

import app.actionbar.ActionItemBar;

/**
 * Menu action that passes the menu's chip to handleEdit.
 */
public class ComposeActivity$RecipientRow$RecipientChip$ChipMenu$EditAction extends ActionItemBar.RunnableItem
  {
    public final ComposeActivity$RecipientRow$RecipientChip$ChipMenu menu;

    public ComposeActivity$RecipientRow$RecipientChip$ChipMenu$EditAction(ComposeActivity$RecipientRow$RecipientChip$ChipMenu menu, int textId, int iconId)
    {
      super(textId, iconId);
      this.menu = menu;
    }

    @Override
    public void run()
    {
      ComposeActivity.RecipientRow.RecipientChip.handleEdit(menu.chip);
    }
  }
