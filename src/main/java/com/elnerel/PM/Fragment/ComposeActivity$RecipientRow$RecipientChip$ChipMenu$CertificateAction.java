package com.elnerel.PM.Fragment;

import java.security.GeneralSecurityException;

import app.actionbar.ActionItemBar;
import unnamed.CertificateStore;

/**
 * Looks up the recipient's certificate by address and opens it in a viewer.
 */
public class ComposeActivity$RecipientRow$RecipientChip$ChipMenu$CertificateAction extends ActionItemBar.RunnableItem
  {
    public final ComposeActivity$RecipientRow$RecipientChip$ChipMenu menu;

    public ComposeActivity$RecipientRow$RecipientChip$ChipMenu$CertificateAction(ComposeActivity$RecipientRow$RecipientChip$ChipMenu menu, int textId, int iconId)
    {
      super(textId, iconId);
      this.menu = menu;
    }

    @Override
    public void run()
    {
      try
      {
        ComposeActivity.RecipientRow.RecipientChip chip = menu.chip;
        CertificateStore.Entry certificateEntry = chip.row.activity.app.syncHelper.findCertificate(chip.container.address);
        // The viewer is built with false as its second argument.
        CertificateInfoDialog viewer = new CertificateInfoDialog(certificateEntry.certificate, false);
        viewer.show(menu.chip.row.activity.getSupportFragmentManager(), "Certificate Viewer");
      }
      catch (GeneralSecurityException e)
      {
        // A GeneralSecurityException from the lookup or the viewer only shows its message as a
        // toast, and no viewer opens.
        menu.chip.row.activity.app.showToast(e.getMessage());
      }
    }
  }
