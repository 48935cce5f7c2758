/*
 * Saves a set of mail attachments as files in a directory and shows a progress dialog while doing
 * so. The action creates the directory and shows the dialog fragment, whose onCreate starts a
 * background task. The task picks a free file name for each attachment, copies its stream there
 * and publishes first the file name and then absolute byte positions. Positions run over the
 * summed sizes of all attachments. When the task ends it dismisses the dialog and passes the last
 * IOException message, or null, to the callback; cancelling the dialog or destroying it stops the
 * loop before the next attachment.
 */
package app.actions;

import app.base.MimeTypes;
import app.base.Utils;
import app.util.AppUtils;
import app.util.BackgroundTask;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;

import com.elnerel.PM.CoreObjects.Attachment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class SaveAttachmentsAction extends Dialogs {
	private final String dir;
	private final SaveAttachmentsCallback callback;
	private final Attachment[] attachments;

	public SaveAttachmentsAction(Fragment f, SaveAttachmentsCallback callback, Attachment[] attachments, String dir) {
		super(f, 2131821113, 2131165454);
		this.callback = callback;
		this.attachments = attachments;
		this.dir = dir;
	}

	@Override
	public void run() {
		// The result of mkdirs is not checked; a failure shows up later when a file cannot be
		// written.
		new File(dir).mkdirs();
		SaveAttachmentsDialog sd = new SaveAttachmentsDialog(this, fragment, attachments, dir, callback);
		showDialog(fragment.getFragmentManager(), sd);
	}

	public static class SaveAttachmentsDialog extends DialogBase {
		private final SaveTask saveTask = new SaveTask();
		private int progressIndex;
		private Attachment[] attachments;
		private String dir;
		private int totalSize;
		private String currentName;
		private SaveAttachmentsCallback callback;

		public SaveAttachmentsDialog() {
		}

		public SaveAttachmentsDialog(SaveAttachmentsAction action, Fragment fragment, Attachment[] attachments, String dir, SaveAttachmentsCallback callback) {
			super(action);
			this.attachments = attachments;
			this.dir = dir;
			this.callback = callback;
			setTargetFragment(fragment, 0);

			// Progress maximum: for sizes 1000 and 500, totalSize is 1500, and the second file's
			// progress starts at 1000.
			for (Attachment att : attachments)
				totalSize += att.getSize();
		}

		private File destFileFor(Attachment att) {
			String fileName = att.fileName;
			if (fileName != null) {
				// Keeps only the last path segment, so a name like "../x/report.pdf" becomes
				// "report.pdf" inside dir.
				fileName = new File(fileName).getName();
				if (fileName.isEmpty() || fileName.equals(".") || fileName.equals(".."))
					fileName = null;
			}
			if (fileName == null) {
				// Falls back to the row id, with an extension taken from the mime type when one is
				// known, for example 42 with image/jpeg gives "42.jpg".
				fileName = String.valueOf(att.rowId);

				if (att.mimeType != null) {
					String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(att.mimeType);
					if (ext != null)
						fileName = fileName + "." + ext;
				}
			}

			File res = uniqueFile(fileName);
			// If no free variant of the name exists, the bare row id is tried; that can also give
			// null.
			if (res == null)
				return uniqueFile(String.valueOf(att.rowId));
			return res;
		}

		private File uniqueFile(String fileName) {
			File res = new File(dir, fileName);
			if (!res.exists())
				return res;

			// try "name (1).ext", "name (2).ext", ... until a free name is found
			String ext = Utils.getFileExtension(fileName);
			if (ext != null)
				fileName = fileName.substring(0, fileName.length() - ext.length() - 1);
			// With "a.pdf" taken, tries "a (1).pdf" up to "a (100).pdf" and returns null when all
			// 100 exist; Locale.US keeps the digits ASCII.
			for (int i = 0; i < 100; ++i) {
				String s = String.format(Locale.US, "%s (%d)", fileName, i + 1);
				if (ext != null)
					s = s + "." + ext;
				res = new File(dir, s);
				if (!res.exists())
					return res;
			}

			return null;
		}

		private void setProgressMessage(ProgressDialog dlg) {
			// For several attachments the message reads like "2/3 name"; for one it is just the
			// name.
			String s = attachments.length > 1 ? String.format(Locale.US, "%d/%d ", progressIndex + 1, attachments.length) : "";
			s += currentName;
			dlg.setMessage(s);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Destroying the fragment also cancels the save, as the cancel button does.
			onNegative(null);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog dlg = new ProgressDialog(getActivity());
			dlg.setTitle(2131821119);
			dlg.setIcon(2131165454);
			// currentName is null until the task has published its first file name.
			if (currentName != null)
				setProgressMessage(dlg);
			else
				dlg.setMessage("");
			dlg.setMax(totalSize);
			// An empty number format hides the byte counts under the bar.
			dlg.setProgressNumberFormat("");
			dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			setButtons(dlg, 0, 2131820640, 0);

			return dlg;
		}

		@Override
		protected void onNegative(AlertDialog dlg) {
			saveTask.cancelSave();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The copy starts as soon as the fragment is created, before the dialog is shown.
			saveTask.execute2();
		}

		private class SaveTask extends BackgroundTask {
			private String error;

			SaveTask() {
				super("Saving attachments");
			}

			AppUtils.ProgressCallback progressListener = new AppUtils.ProgressCallback() {
				@Override
				public void onProgress(long absolutePos) {
					// Positions come from the copy helper already offset by progressBase and are
					// cut to int for the progress bar.
					publishProgressThrottled((int) absolutePos);
				}
			};

			private void copyStream(InputStream is, File destFile, int progressBase) throws IOException {
				OutputStream os = null;
				try {
					try {
						os = new FileOutputStream(destFile);
						// progressBase makes the reported positions absolute across all
						// attachments.
						AppUtils.copyStreamWithProgress(is, os, null, -1, progressListener, progressBase, 1, 1);
						String mimeType = MimeTypes.getMimeTypeFromFileName(destFile.getName());
						String mimeMainType = MimeTypes.getMimeMainType(mimeType);
						// Only files whose name maps to an image type are passed to the media
						// scanner.
						if ("image".equals(mimeMainType))
							scanMedia(destFile.getAbsolutePath());
					} catch (IOException e) {
						// don't leave a partially written file behind
						destFile.delete();
						throw e;
					}
				} finally {
					// Both streams are closed whatever happened, and errors while closing are
					// ignored.
					try {
						is.close();
					} catch (IOException ignored) {
					}
					if (os != null) {
						try {
							os.close();
						} catch (IOException ignored) {
						}
					}
				}

			}

			void cancelSave() {
				cancel(false);
				// The flag is checked before each attachment, so the file being copied may still
				// finish.
				progressListener.cancelled = true;
			}

			@Override
			protected void doInBackground2() {
				int progressBase = 0;
				for (int i = 0; i < attachments.length; ++i) {
					Attachment att = attachments[i];
					setIndex(SaveAttachmentsDialog.this, i);
					if (progressListener.cancelled)
						break;
					File destFile = getDestFile(SaveAttachmentsDialog.this, att);
					// An attachment without a usable file name is logged and skipped; the others
					// are still saved.
					if (destFile == null) {
						AppUtils.logError("Can't get valid destination name for att " + att);
						continue;
					}

					// The name goes out before the copy, so the dialog names the file while its
					// bytes are counted.
					publishProgress(Utils.getLastPathSegment(destFile.toString()));

					try {
						copyStream(att.openInputStream(), destFile, progressBase);
					} catch (IOException e) {
						error = e.getMessage();
						// The first failing attachment stops the loop; its message is what the
						// callback gets.
						break;
					}
					progressBase += att.getSize();
				}
			}

			@Override
			protected void onPostExecute() {
				// State loss is allowed because the task can finish after the activity has saved
				// its state.
				SaveAttachmentsDialog.this.dismissAllowingStateLoss();
				// error is null when every copy succeeded.
				getCallback(SaveAttachmentsDialog.this).onSaved(error);
			}

			@Override
			protected void onProgressUpdate(Object param) {
				// a String is the name of the file being saved, an Integer the byte position
				if (param instanceof String) {
					setCurrentName(SaveAttachmentsDialog.this, (String) param);
					refreshProgressMessage(SaveAttachmentsDialog.this, (ProgressDialog) getDialog());
				} else {
					Integer prog = (Integer) param;
					((ProgressDialog) getDialog()).setProgress(prog);
				}
			}

			void scanMedia(String fileName) {
				MediaScannerConnection.scanFile(app, new String[]{fileName}, null, null);
			}
		}

		/**
		 * These static accessors let the inner task reach the dialog's private fields and methods.
		 */
		static SaveAttachmentsCallback getCallback(SaveAttachmentsDialog saveAttachmentsDialog) {
			return saveAttachmentsDialog.callback;
		}

		static void setIndex(SaveAttachmentsDialog saveAttachmentsDialog, int i) {
			saveAttachmentsDialog.progressIndex = i;
		}

		static void setCurrentName(SaveAttachmentsDialog saveAttachmentsDialog, String param) {
			saveAttachmentsDialog.currentName = param;
		}

		static File getDestFile(SaveAttachmentsDialog saveAttachmentsDialog, Attachment att) {
			return saveAttachmentsDialog.destFileFor(att);
		}

		static Attachment[] getAttachments(SaveAttachmentsDialog saveAttachmentsDialog) {
			return saveAttachmentsDialog.attachments;
		}

		static void refreshProgressMessage(SaveAttachmentsDialog saveAttachmentsDialog, ProgressDialog dlg) {
			saveAttachmentsDialog.setProgressMessage(dlg);
		}
	}

	public interface SaveAttachmentsCallback {
		void onSaved(String error);
	}
}
