package app.task;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.util.AppUtils;
import app.util.QuoteUtils;

import com.elnerel.PM.CoreObjects.BackgroundTask;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.ListChangeListener;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.DbUtils;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import mail.Folder;
import mail.Message2;

/**
 * Запрос импорта почтового ящика (MBOX)
 */
public class MailboxImportTask extends BackgroundTask implements Runnable {

  private final Folder2 targetFolder;
  private final Uri sourceUri;
  private final AppUtils.CancelFlag cancelToken = new AppUtils.CancelFlag();
  private long fileSize;
  private long bytesRead;
  private long lastProgressTime = System.currentTimeMillis();

  public MailboxImportTask(ProfiMailApp app, Folder2 targetFolder, Uri sourceUri) {
    super(app);
    this.targetFolder = targetFolder;
    this.sourceUri = sourceUri;
    start2(this);
  }

  private void reportError(String msg) {
    app.showToast(msg);
    unregisterOnUi();
  }

  @Override
  public void cancel() {
    cancelToken.cancelled = true;
    super.cancel();
  }

  @Override
  public TaskQueue getQueue() {
    return targetFolder;
  }

  @Override
  public int getMax() {
    // Progress in thousandths of the file, e.g. 250 of 1000 counted gives 250. The value is -1
    // when the size is unknown, which covers every non-file URI because only the file branch sets
    // fileSize.
    return fileSize == 0 ? -1 : (int)(bytesRead * 1000 / fileSize);
  }

  @Override
  public CharSequence getTitle() {
    return app.getString(R.string.import_mailbox);
  }

  @Override
  public void run() {
    InputStream in;
    try {
      if (sourceUri.getScheme().equals("file")) {
        File file = new File(sourceUri.getPath());
        fileSize = file.length();
        in = new FileInputStream(file);
      } else {
        in = app.getContentResolver().openInputStream(sourceUri);
      }
    } catch (FileNotFoundException e) {
      reportError("Failed to import: " + e.getMessage());
      return;
    }

    // The duplicate lookup is limited to the target folder, and the message ID is bound as a
    // parameter.
    final String where = "folderId=" + targetFolder.rowId + " AND msgId=?";
    final SQLiteDatabase db = app.getDatabase();
    ListChangeListener.SortedMessageList list = null;
    long lastFlush = System.currentTimeMillis();
    // The import runs in one transaction that is committed and reopened every 5 s. Batches flushed
    // before a failure stay committed, and the open batch rolls back.
    db.beginTransaction();
    try {
      mail.MailSession ctx = new mail.MailSession(app.getCacheDir());
      for(MboxInputStream msgIn = new MboxInputStream(in); msgIn.nextMessage();) {
        // A cancel still reaches setTransactionSuccessful, so messages imported so far are kept.
        if (cancelToken.cancelled) break;
        Message2 mm = new Message2(ctx, msgIn);
        MailMessage m = new MailMessage(targetFolder, mm, 255);
        // Messages without a Message-ID are never checked for duplicates.
        if (m.messageId != null) {
          final Cursor cursor = db.query("messages", DbUtils.ID_COLUMNS, where, new String[]{m.messageId}, null, null, null, "1");
          boolean isDup = cursor.getCount() > 0;
          cursor.close();
          if (isDup) {
            AppUtils.logDebug("Import: skipping duplicate message :" + m.messageId);
            continue;
          }
        }

        m.applyFlagMask(8208, 8208);
        final QuoteUtils.SmimeParser parser = new QuoteUtils.SmimeParser(targetFolder.account, mm);
        boolean hasAttachment = parser.attachments.size() > 0;
        boolean hasInline = parser.inlineParts.size() > 0;
        // Attachment bit 256 plus inline bit 4096 gives mask 4352, so a bit is cleared when the
        // parser found no such parts.
        int htmlForm = 0;
        if (hasAttachment) htmlForm |= 256;
        if (hasInline) htmlForm |= 4096;
        m.applyFlagMask(htmlForm, 4352);

        m.saveToDatabase();
        m.setBody(parser.buildBody());
        parser.saveAttachments(db, parser.toAttachmentRecords(m, db).getAll(), null, null);

        // The list is created lazily and reset after each flush, so every posted batch holds only
        // messages added since the last post.
        if (list == null) list = new ListChangeListener.SortedMessageList(targetFolder, ListChangeListener.SortedMessageList.SORT_SUBJECT);
        list.add(m);

        long t = System.currentTimeMillis();
        if (t - lastFlush >= 5000) {
          lastFlush = t;
          db.setTransactionSuccessful();
          db.endTransaction();
          app.postEvent(101, list);
          list = null;
          targetFolder.scheduleSave();
          db.beginTransaction();
        } else {
          // Between flushes, other database users get a chance to run.
          db.yieldIfContendedSafely();
        }
      }

      db.setTransactionSuccessful();

      if (list != null) {
        app.postEvent(101, list);
        targetFolder.scheduleSave();
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
    }
    try {
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    unregisterOnUi();
  }

  @Override
  protected void unregister() {
    super.unregister();
    // A cancelled import shows a cancellation message instead of the normal notification.
    if (!cancelToken.cancelled) notifyUser();
    else app.showToast(app.getString(R.string.op_cancelled, getTitle()));
  }

  /**
   * n counts chars delivered by the reader. Nothing is counted when the size is unknown.
   */
  void onBytesRead(int n) {
    if (fileSize == 0) return;
    bytesRead += n;
    final long t = System.currentTimeMillis();
    // Progress updates are throttled to at most one per 50 ms.
    if ((int)(t - lastProgressTime) > 50) {
      lastProgressTime = t;
      finishTask();
    }
  }

  /**
   * Presents one mbox message at a time as a stream. Each line is re-terminated with '\n', and a
   * line starting with "From " ends the current message.
   */
  private class MboxInputStream extends InputStream {
    private final BufferedReader reader;
    private byte[] buffer;
    private int bufferPos;
    private final boolean hasFromLine;
    private boolean endOfStream;

    private boolean fillBuffer() throws IOException {

      final String line = reader.readLine();
      if (line == null) {
        buffer = null;
        return false;
      }
      // Without a leading From line, the whole input is read as a single message.
      if (hasFromLine && line.startsWith("From ")) {
        endOfStream = true;
        buffer = null;
        return false;
      }

      bufferPos = 0;
      // Uses the platform default charset.
      byte[] data = line.getBytes();
      buffer = new byte[data.length + 1];

      System.arraycopy(data, 0, buffer, 0, data.length);
      buffer[data.length] = (byte) '\n';
      return true;
    }

    MboxInputStream(InputStream in) throws IOException {
      // Single-char reads throw, so every read goes through the bulk read that reports progress.
      reader = new BufferedReader(new InputStreamReader(in) {
        @Override
        public int read() {
          throw new IllegalStateException();
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
          int n = super.read(cbuf, off, len);
          if (n > 0) onBytesRead(n);
          return n;
        }
      });
      // reset() returns to the start of input, so leading blank lines are kept. The skipped text
      // must fit in the 1024-char mark limit.
      reader.mark(1024);

      boolean hasFrom = false;
      while(true) {
        String line = reader.readLine();

        if (line.startsWith("From ")) {
          hasFrom = true;
          break;
        }

        if (line.length() > 0) {
          reader.reset();
          break;
        }
      }
      hasFromLine = hasFrom;
      // Set so that the first nextMessage() call returns true and loads the first line.
      endOfStream = true;
    }

    @Override
    public int available() {
      if (buffer == null) return -1;
      return buffer.length - bufferPos;
    }

    /**
     * Returns false unless the previous message was read through to its terminating From line. The
     * From line itself is consumed, and the next line is preloaded.
     */
    boolean nextMessage() throws IOException {
      boolean res = endOfStream;
      endOfStream = false;
      if (res) fillBuffer();
      return res;
    }

    @Override
    public int read() {
      throw new IllegalStateException();
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
      // Refills once the current line is used up, and returns -1 at the end of the message.
      if (this.buffer == null || bufferPos == this.buffer.length) {
        if (!fillBuffer()) return -1;
      }
      // Returns at most one line per call.
      int len = Math.min(count, available());
      System.arraycopy(this.buffer, bufferPos, buffer, offset, len);
      bufferPos += len;
      return len;
    }
  }
}
