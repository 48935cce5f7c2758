package com.elnerel.PM.Fragment;

import app.actionbar.ActionItemBar;
import com.elnerel.PM.R;

/**
 * Popup menu for one recipient chip. Its items depend on the chip's contact id, its name and
 * showCertificate.
 */
public class ComposeActivity$RecipientRow$RecipientChip$ChipMenu extends ActionItemBar.SubmenuItem
  {
    public final ComposeActivity.RecipientRow.RecipientChip chip;
    public final boolean showCertificate;

    public ComposeActivity$RecipientRow$RecipientChip$ChipMenu(ComposeActivity.RecipientRow.RecipientChip chip, int textId, int iconId, boolean showCertificate)
    {
      super(textId, iconId);
      this.showCertificate = showCertificate;
      this.chip = chip;
    }

    @Override
    public ActionItemBar.ItemList getSubmenu()
    {
      // A new list is built each time, so the items reflect the chip's state at the moment the
      // menu opens.
      ActionItemBar.ItemList items = new ActionItemBar.ItemList();
      items.add(new ComposeActivity$RecipientRow$RecipientChip$ChipMenu$EditChipAction(this, R.string.editChip, R.drawable.edit_chip));
      // A nonzero contact id gives the removeContact item. Zero gives editContact instead, so
      // exactly one of the two ever appears.
      if (ComposeActivity.RecipientRow.RecipientChip.getContactId(chip) != 0L)
        items.add(new ComposeActivity$RecipientRow$RecipientChip$ChipMenu$RemoveAction(this, R.string.removeContact, R.drawable.remove_contact));
      else
        items.add(new ComposeActivity$RecipientRow$RecipientChip$ChipMenu$EditAction(this, R.string.editContact, R.drawable.edit_contact));
      if (showCertificate)
        items.add(new ComposeActivity$RecipientRow$RecipientChip$ChipMenu$CertificateAction(this, R.string.certificate, R.drawable.certificate));
      // The checkedState item is offered only when the chip's container has a name.
      if (chip.container.name != null)
        items.add(new ComposeActivity$RecipientRow$RecipientChip$ChipMenu$CheckedStateAction(this, R.string.checkedState, R.drawable.checked));
      items.add(new ComposeActivity$RecipientRow$RecipientChip$ChipMenu$CheckedFlagAction(this, R.string.checkedFlag, R.drawable.checked));
      return items;
    }
  }
