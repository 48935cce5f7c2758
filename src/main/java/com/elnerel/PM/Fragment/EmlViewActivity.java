package com.elnerel.PM.Fragment;

import android.os.Bundle;

import com.elnerel.PM.CoreObjects.AccountBase;
import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.ProfiMailApp;

import unnamed.MailMessage;

public class EmlViewActivity extends MessageViewActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Throwaway account for showing a single message. processMessage does nothing, so no message
    // is handed on to it.
    AccountBase account = new AccountBase((ProfiMailApp)getApplication())
    {
      @Override
      public String getDisplayName()
      {
        return "Eml message account";
      }

      @Override
      public synchronized void processMessage(MailMessage message)
      {
      }
    };
    // Set before super.onCreate, so the field already holds this folder while the base onCreate
    // runs.
    this.thread = new Folder(account, null);
    super.onCreate(savedInstanceState);
  }
}
