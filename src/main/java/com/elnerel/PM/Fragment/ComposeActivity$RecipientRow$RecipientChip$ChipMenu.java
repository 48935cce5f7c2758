package com.elnerel.PM.Fragment;

import unnamed.ActionMenus;
import unnamed.DrawableIds;
import unnamed.StringIds;

/**
 * Popup menu for one recipient chip. Its items depend on the chip's contact id, its name and
 * showCertificate.
 */
public class ComposeActivity$RecipientRow$RecipientChip$ChipMenu extends ActionMenus.Group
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
    public ActionMenus.ItemList buildMenu()
    {
      // A new list is built each time, so the items reflect the chip's state at the moment the
      // menu opens.
      ActionMenus.ItemList items = new ActionMenus.ItemList();
      items.add(new ComposeActivity$RecipientRow$RecipientChip$ChipMenu$EditChipAction(this, StringIds.editChip, DrawableIds.editChip));
      // A nonzero contact id gives the removeContact item. Zero gives editContact instead, so
      // exactly one of the two ever appears.
      if (ComposeActivity.RecipientRow.RecipientChip.getContactId(chip) != 0L)
        items.add(new ComposeActivity$RecipientRow$RecipientChip$ChipMenu$RemoveAction(this, StringIds.removeContact, DrawableIds.removeContact));
      else
        items.add(new ComposeActivity$RecipientRow$RecipientChip$ChipMenu$EditAction(this, StringIds.editContact, DrawableIds.editContact));
      if (showCertificate)
        items.add(new ComposeActivity$RecipientRow$RecipientChip$ChipMenu$CertificateAction(this, StringIds.certificate, DrawableIds.certificate));
      // The checkedState item is offered only when the chip's container has a name.
      if (chip.container.name != null)
        items.add(new ComposeActivity$RecipientRow$RecipientChip$ChipMenu$CheckedStateAction(this, StringIds.checkedState, DrawableIds.checked));
      items.add(new ComposeActivity$RecipientRow$RecipientChip$ChipMenu$CheckedFlagAction(this, StringIds.checkedFlag, DrawableIds.checked));
      return items;
    }
  }
