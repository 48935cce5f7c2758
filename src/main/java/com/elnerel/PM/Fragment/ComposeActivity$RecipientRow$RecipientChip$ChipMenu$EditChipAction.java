package com.elnerel.PM.Fragment;

import android.widget.AutoCompleteTextView;

import app.actionbar.ActionItemBar;
import unnamed.EmailAddress;
import unnamed.ParsedEmailAddress;

/**
 * Turns a chip back into editable text in the row's input.
 */
public class ComposeActivity$RecipientRow$RecipientChip$ChipMenu$EditChipAction extends ActionItemBar.RunnableItem
  {
    public final ComposeActivity$RecipientRow$RecipientChip$ChipMenu menu;

    public ComposeActivity$RecipientRow$RecipientChip$ChipMenu$EditChipAction(ComposeActivity$RecipientRow$RecipientChip$ChipMenu menu, int textId, int iconId)
    {
      super(textId, iconId);
      this.menu = menu;
    }

    @Override
    public void run()
    {
      // The chip is removed before its text is put back, so the address never appears as both a
      // chip and input text.
      ComposeActivity.RecipientRow.RecipientChip chip = menu.chip;
      ComposeActivity.RecipientRow.removeChipOf(chip.row, chip);
      EmailAddress container = chip.container;
      CharSequence text = container.address;
      // prefer the text as it was originally entered, when known
      if (container instanceof ParsedEmailAddress)
      {
        CharSequence sourceText = ((ParsedEmailAddress)container).sourceText;
        if (sourceText != null)
          text = sourceText;
      }
      // Falls back to the bare address when the container is not parsed or has no source text.
      chip.row.input.setText(text);
      AutoCompleteTextView input = menu.chip.row.input;
      // Puts the cursor after the last character so typing continues at the end.
      input.setSelection(input.length());
    }
  }
