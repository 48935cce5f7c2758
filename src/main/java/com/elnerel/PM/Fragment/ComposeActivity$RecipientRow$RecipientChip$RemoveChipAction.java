package com.elnerel.PM.Fragment;

import app.actionbar.ActionItemBar;

/**
 * Menu action that takes its chip out of the chip's own row.
 */
public class ComposeActivity$RecipientRow$RecipientChip$RemoveChipAction extends ActionItemBar.RunnableItem
  {
    public final ComposeActivity.RecipientRow.RecipientChip chip;

    public ComposeActivity$RecipientRow$RecipientChip$RemoveChipAction(ComposeActivity.RecipientRow.RecipientChip chip, int textId, int iconId)
    {
      super(textId, iconId);
      this.chip = chip;
    }

    /**
     * Removes only this chip. The text is not put back in the input, unlike the edit action.
     */
    @Override
    public void run()
    {
      ComposeActivity.RecipientRow.removeChipOf(this.chip.row, this.chip);
    }
  }
