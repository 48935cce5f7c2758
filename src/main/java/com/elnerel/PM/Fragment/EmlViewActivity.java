/*
 * Opens a standalone message in the inherited message view by wrapping a placeholder folder, whose
 * processMessage does nothing, in a Folder2 and setting it as the thread before the inherited
 * onCreate runs.
 */
package com.elnerel.PM.Fragment;

import android.os.Bundle;

import com.elnerel.PM.CoreObjects.AbstractFolder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.ProfiMailApp;

import com.elnerel.PM.CoreObjects.MailMessage;

public class EmlViewActivity extends MessageViewActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    AbstractFolder account = new AbstractFolder((ProfiMailApp)getApplication())
    {
      @Override
      public String getName()
      {
        return "Eml message account";
      }

      public synchronized void processMessage(MailMessage message)
      {
      }
    };
    // Set before super.onCreate so the thread is already in place for whatever the inherited
    // onCreate does with it.
    this.thread = new Folder2(account, null);
    super.onCreate(savedInstanceState);
  }
}
