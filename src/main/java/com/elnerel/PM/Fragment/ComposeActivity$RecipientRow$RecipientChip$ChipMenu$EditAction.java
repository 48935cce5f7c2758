package com.elnerel.PM.Fragment;

import unnamed.ActionMenus;

/**
 * Menu action that passes the menu's chip to handleEdit.
 */
public class ComposeActivity$RecipientRow$RecipientChip$ChipMenu$EditAction extends ActionMenus.Action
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
