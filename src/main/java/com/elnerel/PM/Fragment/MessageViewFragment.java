/*
 * Displays one mail message in a WebView and handles the reader's actions on it: zoom, link and
 * image taps, inline cid: images, blocked remote images, the quoted-text toggle, attachments,
 * signature and encryption details, and reading aloud. A body reaches the screen when loadMessage
 * gives a BodyCallbacks (usually MessageCallback) to the message. That callback calls showBody,
 * which rewrites the text by blocking images, adding the quote button, linkifying and prepending a
 * script policy, then loads it. EmlLoader is a second way in: it parses an .eml source into an
 * EmlMessage, moves its attachments into temporary files, and itself calls setMessage and, once
 * finished, showBody. The flags browsingLink, goingBack and bodyShown are shared by the touch and
 * menu handlers, the WebViewClient and the lifecycle callbacks.
 */
package com.elnerel.PM.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selrevan.RichTextEditor.RichTextEditor;
import com.elnerel.PM.CoreObjects.AbstractFolder;
import com.elnerel.PM.CoreObjects.ParentedList;
import com.elnerel.PM.CoreObjects.Attachment;
import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.Listener;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.CoreObjects.Notice;
import com.elnerel.PM.Preferences.PrefItem;
import com.elnerel.PM.Utils.AttachmentProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.actionbar.ActionItemBar;
import app.actionbar.ActionItemBar.RunnableItem;
import app.actionbar.ActionItemBar.CheckableItem;
import app.actionbar.ActionItemBar.BarItem;
import app.actionbar.ActionItemBar.ItemList;
import app.actionbar.ActionItemBar.ItemListenerAdapter;
import app.actionbar.ActionItemBar.SubmenuItem;
import app.actionbar.ActionItemBar.SpacerItem;
import app.actionbar.MenuPopup;
import app.util.ActionModeWrapper;
import app.util.QuoteUtils;
import app.cert.CertificateStore;
import com.elnerel.PM.R;
import app.util.EmailAddress;
import unnamed.FileOpener;
import app.actions.SaveAttachmentsAction;
import app.base.MimeTypes;
import androidx.fragment.app.FragmentManager;
import app.html.HtmlEncoder;
import app.html.HtmlParser;
import app.task.BodyDownloadTask;
import app.util.AppUtils;
import mail.MailSession;
import mail.Message2;
import unnamed.MenuDialog;
import app.task.FlagUpdateTask;
import mail.MailException;
import com.elnerel.PM.Preferences.PrefFragment;
import unnamed.TextSelectionMenu;
import app.base.Utils;
import unnamed.TrustedPeople;
import app.base.BaseApplication;

public final class MessageViewFragment extends BaseFragment2 {
	/**
	 * A progress notice that builds an EmlMessage from a URI and installs it in the enclosing
	 * fragment; constructing one registers it, and run() does the work.
	 */
	public class EmlLoader extends Notice implements Runnable {
		final Folder folder;
		final Uri uri;
		EmlMessage message;
		/**
		 * Filled in by EmlMessage.load: the sum of the attachment sizes, and the running total
		 * reported while the attachments are saved.
		 */
		int totalBytes, loadedBytes;

		public EmlLoader(Uri uri, Folder folder) {
			super(MessageViewFragment.this.app);
			this.uri = uri;
			this.folder = folder;
			register(this);
		}

		public void notifyUpdate() {
			onProgress();
		}

		/**
		 * Run on the main thread after the message is installed, so the notice and the activity
		 * icon show the new message while its parts are still loading.
		 */
		private void finishLoad() {
			notifyUpdate();
			updateActivityIcon();
		}

		/**
		 * Parses from a local file directly, or first copies content from any other scheme into
		 * the cache. It then installs the message in the fragment and, while holding the message's
		 * lock, loads its parts and drops every attachment that was not actually written.
		 */
		private void loadEml() throws IOException, MailException {
			InputStream is;
			File attFile = null;

			String fname;
			// A file: URI is read in place and attFile stays null, so EmlMessage.release never
			// deletes the user's own file; only a copy made below is temporary.
			if (uri.getScheme().equals("file"))
				fname = uri.getPath();
			else {
				is = context.getContentResolver().openInputStream(uri);
				try {
					// Content URIs can only be streamed, so the bytes are copied to a temp file
					// first; both streams are closed in finally blocks even when the copy fails.
					attFile = File.createTempFile("$$$", "eml", AppUtils.getCacheDirectory(context));
					FileOutputStream os = new FileOutputStream(attFile);
					try {
						AppUtils.copyStream(is, os);
					} finally {
						os.close();
					}
				} finally {
					is.close();
				}
				fname = attFile.toString();
			}

			// The source stream is closed as soon as Message2 has been built from it, so parsing
			// must read everything it needs inside the constructor call.
			InputStream msgSrc = new FileInputStream(fname);
			Message2 ms;
			try {
				ms = new Message2(new MailSession(context.getCacheDir()), msgSrc);
			} finally {
				msgSrc.close();
			}
			message = new EmlMessage(folder, attFile, ms);
			message.setTask(this);
			MessageViewFragment.this.setMessage(message);
			AppUtils.runOnMainThread(this::finishLoad);
			// EmlMessage.release is synchronized on the same object, so a release waits until
			// loading and pruning finish rather than deleting files that are still being written.
			synchronized(message) {
				if (!isCancelled())
					message.load(ms, this);
				com.elnerel.PM.CoreObjects.Message2.AttachmentList parts = message.parts;
				if (parts != null) for (int pass = 0; pass < 2; pass++) {
					Attachment.AttachmentList files = pass == 0 ? parts.inlineFiles : parts.files;
					// Walks the list from the end so that removing index i never shifts an entry
					// that is still to be visited; with three entries the indices checked are 2, 1
					// and 0.
					for (int i=files.size(); --i >= 0;) {
						Attachment att = files.get(i);
						if (!att.isDownloaded()) files.remove(i);
					}
				}
			}
		}

		@Override public String getTitle() {return "EML message loader";}
		@Override public Notice.NoticeKind getKind() {return message;}
		/**
		 * Progress in tenths of a percent, or -1 (indeterminate) until the first bytes arrive; the
		 * 1000L keeps the multiplication in long. For example, 300 of 1200 bytes gives 250.
		 */
		@Override public int getProgress() {return loadedBytes == 0 ? -1 : (int) ((loadedBytes * 1000L) / totalBytes);}
		@Override public CharSequence getDescription() {return context.getString(R.string.loading);}

		/**
		 * On success finish() leads to onFinished. On a MailException or IOException the notice is
		 * not finished and the exception text, or its toString when there is no message, replaces
		 * the body on the main thread.
		 */
		@Override public void run() {
			try {
				loadEml();
				finish();
			} catch (MailException | IOException e) {
				e.printStackTrace();
				String err = e.getMessage() != null ? e.getMessage() : e.toString();
				AppUtils.runOnMainThread(() -> showError(err));
			}
		}

		/**
		 * Tells a MessageViewActivity host that the message is ready, then shows the parsed body.
		 * If the body is null, showBody falls back to reloadBody, and EmlMessage.loadBody then
		 * returns false.
		 */
		@Override public void onFinished() {
			super.onFinished();
			BaseActivity a = MessageViewFragment.this.getHostActivity();
			if (a instanceof MessageViewActivity)
				((MessageViewActivity) a).onMessageLoaded();
			updateActivityIcon();
			showBody(message.body);
		}
	}

	/**
	 * A message that lives only in memory and in cache files, built from an .eml source. Its flags
	 * cannot be changed, and its body and attachments come from the parse, not from storage.
	 */
	public static class EmlMessage extends MailMessage {

		/**
		 * Set by load; null until then, so getAttachments returns null while the loader is still
		 * running.
		 */
		com.elnerel.PM.CoreObjects.Message2.AttachmentList parts;
		QuoteUtils.BodyText body;
		/**
		 * The cache copy of the .eml source, or null when it was read from a file: URI.
		 */
		private final File tempFile;

		@Override
		public com.elnerel.PM.CoreObjects.Message2.AttachmentList getAttachments() {return parts;}

		/**
		 * Flag changes are refused for every flag, because there is nowhere to store them.
		 */
		@Override public boolean setFlag(int flag, boolean enabled) {return false;}

		/** The body is the one read from the file; neither the database nor a server has it. */
		@Override public QuoteUtils.BodyText getBody() {return body;}

		/**
		 * Delivers the body synchronously to the callback; returns false only while the body is
		 * still missing.
		 */
		@Override public boolean loadBody(BodyDownloadTask.BodyCallbacks cb) {
			if (body == null) return false;
			cb.onBodyReady(this, body);
			return true;
		}

		public EmlMessage(Folder fld, File tempFile, Message2 ms) {
			super(fld, ms, 255);
			this.tempFile = tempFile;
			setFlagBits(16, true);
		}

		/**
		 * Keeps the metadata of a parsed attachment but points its storage at a fresh temp file in
		 * the cache directory, which EmlLoader later fills and release deletes.
		 */
		public static class TempAttachment extends Attachment {
			private File tempFile;

			public TempAttachment(Attachment src) {
				super(src.getMessage());
				fileName = src.fileName;
				mimeType = src.mimeType;
				size = src.getSize();
				contentId = src.contentId;
				partId = src.partId;
				createTempFile();
			}

			/**
			 * Splits fileName at its last dot into a prefix and an extension. "a.pdf" gives prefix
			 * "a$$$" and suffix ".pdf"; a null name gives prefix "$$$" with a null suffix, for
			 * which File.createTempFile uses ".tmp".
			 */
			private void createTempFile() {
				File dir = AppUtils.getCacheDirectory(getApp());
				String name = fileName;
				String ext = null;
				if (name != null) {
					int pos = name.lastIndexOf('.');
					if (pos != -1) {
						ext = name.substring(pos);
						name = name.substring(0, pos);
					}
					// File.createTempFile rejects prefixes shorter than three characters, so short
					// names are padded.
					if (name.length() < 3)
						name += "$$$";
				} else
					name = "$$$";
				// If the temp file cannot be created, tempFile stays null and only a stack trace
				// is printed.
				try {
					tempFile = File.createTempFile(name, ext, dir);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			@Override public File getStorageFile() {return tempFile;}
		}

		/**
		 * Cancels a load still in progress, deletes every attachment file, then the .eml copy. The
		 * synchronized modifier makes it wait for EmlLoader's locked section.
		 */
		synchronized void release() {
			Notice task = getTask();
			if (task != null)
				task.cancel();
			if (parts != null) for (Attachment att : parts.getAll())
				att.deleteFile();

			if (tempFile != null) //noinspection ResultOfMethodCallIgnored
				tempFile.delete();
		}

		/**
		 * Splits the parsed message into inline parts and attachments, and swaps each for a
		 * TempAttachment while adding its size to the loader's total. It then builds the body and
		 * saves all parts to their temp files, reporting progress to the loader.
		 */
		void load(Message2 ms, EmlLoader ldr) throws InterruptedIOException, MailException {
			QuoteUtils.SmimeParser loader = new QuoteUtils.SmimeParser(getAccount(), ms);
			// With no parts at all an empty list is still created, so later code can call
			// parts.getAll without a null check.
			if (loader.inlineParts.isEmpty() && loader.attachments.isEmpty())
				parts = new com.elnerel.PM.CoreObjects.Message2.AttachmentList();
			else {
				if (!loader.inlineParts.isEmpty()) flags |= 0x1000;
				if (!loader.attachments.isEmpty()) flags |= 0x100;
				parts = loader.toAttachmentRecords(this, null);
				for (int pass = 0; pass < 2; pass++) {
					Attachment.AttachmentList files = pass == 0 ? parts.inlineFiles : parts.files;
					if (files.isEmpty()) continue;
					// The records are replaced rather than edited, so that each one's storage file
					// is the temp file chosen by TempAttachment.
					Attachment.AttachmentList copy = new Attachment.AttachmentList(files.size());
					for (Attachment att : files) {
						copy.add(new TempAttachment(att));
						ldr.totalBytes += att.getSize();
					}
					files.clear();
					files.addAll(copy);
				}
			}
			body = loader.buildBody();
			flags |= 0x80000000;

			Attachment.AttachmentList all = parts.getAll();
			if (!all.isEmpty()) {
				// The callback runs during saving. It stores the total byte count, cast to int,
				// and triggers notifyUpdate, which drives the progress that getProgress reports.
				loader.saveAttachments(null, all, new AppUtils.ProgressCallback() {
					@Override public void onProgress(long ttl) {
						ldr.loadedBytes = (int) ttl;
						ldr.notifyUpdate();
					}
				}, null);
			}
		}
	}

	public MessageViewFragment() {
	}

	public MessageViewFragment(Bundle args) {
		setArguments(args);
	}

	/**
	 * A WebView whose scroll metrics can be read from outside and whose key and horizontal touch
	 * handling is narrowed for use inside a scrolling host.
	 */
	public static class ZoomableWebView extends WebView {
		public ZoomableWebView(Context context, AttributeSet attrs) {super(context, attrs);}
		/**
		 * These overrides only call super; overriding widens the protected View methods to public
		 * so other classes can query scroll offsets, ranges and extents.
		 */
		@Override public int computeHorizontalScrollOffset() {return super.computeHorizontalScrollOffset();}
		@Override public int computeVerticalScrollOffset() {return super.computeVerticalScrollOffset();}
		@Override public int computeHorizontalScrollRange() {return super.computeHorizontalScrollRange();}
		@Override public int computeHorizontalScrollExtent() {return super.computeHorizontalScrollExtent();}
		@Override public int computeVerticalScrollRange() {return super.computeVerticalScrollRange();}
		@Override public int computeVerticalScrollExtent() {return super.computeVerticalScrollExtent();}

		private int lastX;

		// letter keys are not consumed by the web view
		@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
			// A key counts as handled only when the WebView handled it and it is not a letter from
			// A to Z, so letters propagate to the activity.
			if (!super.onKeyDown(keyCode, event)) return false;
			return (keyCode < KeyEvent.KEYCODE_A) || (keyCode > KeyEvent.KEYCODE_Z);
		}

		/**
		 * During a drag, the event is reported as consumed only while the page can still scroll
		 * horizontally in the direction of the drag; at either edge it returns false.
		 */
		@Override public boolean onTouchEvent(MotionEvent event) {
			boolean res = super.onTouchEvent(event);
			int x = (int) event.getX();

			// Example: range 2000, extent 1000, offset 1000 and a leftward drag (dx < 0) gives
			// 1000 < 1000, which is false, so the move is not claimed; the same drag at offset 400
			// returns true.
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				int pos = computeHorizontalScrollOffset();
				int dx = x - lastX;
				if (dx < 0)
					res = pos < computeHorizontalScrollRange() - computeHorizontalScrollExtent();
				else
					res = dx > 0 && pos > 0;
			}
			lastX = x;
			return res;
		}
	}

	MsgViewViewRoot rootView;
	MailMessage message;
	ZoomableWebView webView;
	MenuDialog popupMenu;
	/**
	 * The delayed markAsRead posted by scheduleAutoLoad; kept so cancelScheduledLoad can remove
	 * exactly that callback.
	 */
	Runnable pendingRunnable;
	/**
	 * The current message's attachments, refreshed on each showBody; cid: requests and the
	 * certificate lookup resolve against it.
	 */
	com.elnerel.PM.CoreObjects.Message2.AttachmentList attachmentInfo;
	boolean loadingBody;
	/**
	 * True while the WebView shows a followed link instead of the message; it shows the back
	 * button and turns off cid: interception.
	 */
	boolean browsingLink;
	AttachmentListFragment attachmentListFragment;
	/**
	 * The attachment menu waiting for a folder picker result (request 1); cleared after the save
	 * or when the picker is cancelled.
	 */
	AttachmentMenu pendingFile;
	/**
	 * Set between onResume and onPause; showBody only rebuilds the attachment list while it is
	 * true.
	 */
	boolean visible;
	/**
	 * True once a real body was loaded; it gates mark-as-read on scroll and on resume.
	 */
	boolean bodyShown;
	/**
	 * The callback of the last loadMessage, reused when back navigation returns to the blank page.
	 */
	private BodyDownloadTask.BodyCallbacks bodyCallback;
	/**
	 * Set by the back button so that onPageStarted can tell a return to the message apart from a
	 * new navigation.
	 */
	private boolean goingBack;
	private String blockedImagesHtml;

	/**
	 * A two-item popup for a tapped image: open with another app, or save to the download
	 * directory. Building it shows it at the last touch point.
	 */
	public class AttachmentMenu implements MenuPopup.MenuListener, SaveAttachmentsAction.SaveAttachmentsCallback {

		private final Attachment attachment;
		private final Uri uri;

		public AttachmentMenu(Uri uri, Attachment att) {
			this.uri = uri;
			attachment = att;
			BarItem openItem = new RunnableItem(R.string.open_with, 0) {
				@Override public void run() {
					FileOpener.openWith(AttachmentMenu.this.uri, getHostActivity());
				}
			};
			openItem.setIcon2(FileOpener.getIcon(app));
			BarItem[] items = {
				openItem,
				new RunnableItem(R.string.save, R.drawable.ic_save) {
					@Override public void run() {
						saveToDefault();
					}
				}
			};

			ItemList mnu = new ItemList(items);
			MenuPopup popup = new MenuPopup(app, mnu, this, webView);
			popup.setAnchorPosition(touchX, touchY, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			popup.show();
		}

		@Override public void onItemSelected(BarItem item) { }

		@Override public void onItemAction(BarItem item, View container, View view) {}
		@Override public void onDismiss() { }
		@Override public void onSaved(String error) {
			if (error != null) app.showToast(error);
			else app.showToastTextResource(R.string.saved);
		}

		/**
		 * With an attachment, the save goes through SaveAttachmentsAction. Without one, the URI is
		 * queued with DownloadManager to path plus the URI's last segment. For example, ".../pic"
		 * becomes "<path>/pic.jpg", because "pic" maps to no known MIME type. Any error is shown
		 * as a toast.
		 */
		private void saveToPath(String path) {
			if (attachment != null) new SaveAttachmentsAction(MessageViewFragment.this, this, new Attachment[]{attachment}, path).run();
			else try {
				DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Request req = new DownloadManager.Request(uri);
				String fname = path + '/';
				String uriPath = uri.toString();
				String name = Utils.getLastPathSegment(uriPath);
				if (name != null) {
					fname += name;
					if (MimeTypes.getMimeTypeFromFileName(name) == null)
						fname = fname + ".jpg";
				}
				Uri dst = Uri.parse("file://" + fname);
				req.setDestinationUri(dst);
				req.allowScanningByMediaScanner();
				dm.enqueue(req);
			} catch (Exception e) {
				app.showToast(e.getMessage());
			}
		}

		private void saveToDefault() {
			saveToPath(AppUtils.getDownloadDir().toString());
		}
	}

	/**
	 * Ends link browsing and hides the back button before stopping the WebView, and closes the
	 * menu if it is open.
	 */
	public void stopLoading() {
		browsingLink = false;
		goingBack = false;
		updateImageButtons();
		webView.stopLoading();
		if (popupMenu != null)
			popupMenu.dismiss();
	}

	public MailMessage getMessage() {return message;}

	/**
	 * Returns null when the host is another activity type; loadMessage uses that to refuse
	 * encrypted bodies outside the viewer.
	 */
	public final MessageViewActivity getViewActivity() {
		BaseActivity a = getHostActivity();
		if (a instanceof MessageViewActivity)
			return (MessageViewActivity) a;
		return null;
	}

	/**
	 * Only messages with unsynced flag changes (non-zero dirty bits) in an account that reports
	 * isExpandable get a FlagUpdateTask. The task is attached to the message and then queued on
	 * the account.
	 */
	public void startMessageTask() {
		MailMessage msg = getMessage();
		if (msg != null && msg.getDirtyBits() != 0) {
			Folder2 folder = msg.getFolder();
			AbstractFolder account = folder.account;
			if (account.isExpandable()) {
				FlagUpdateTask task = new FlagUpdateTask(folder, msg, Collections.singletonList(msg));
				msg.add(task);
				account.enqueue(task);
			}
		}
	}

	/**
	 * Shows the list when the message has attachments, or when the user asked for all attachments
	 * of a local message; otherwise it removes the list. An existing list fragment is rebuilt if
	 * hasChanged reports that the mode differs.
	 */
	private void updateAttachmentList() {
		if (message != null && (message.hasAttachments() || (showAttachmentList && message.isLocal()))) {
			if (attachmentListFragment != null)
				if (attachmentListFragment.hasChanged(showAttachmentList))
					removeAttachmentList();
			showAttachmentFragment();
		} else
			removeAttachmentList();
	}

	private void updateActivityIcon() {
		BaseActivity a = getHostActivity();
		if (a instanceof MessageViewActivity)
			((MessageViewActivity) a).updateMessageIcon();
	}

	/**
	 * The transaction is committed only while the fragment is added, but the reference is always
	 * dropped, so the next show creates a new list fragment.
	 */
	private void removeAttachmentList() {
		if (attachmentListFragment != null) {
			FragmentManager fm = isAdded() ? getChildFragmentManager() : null;
			if (fm != null)
				fm.beginTransaction().remove(attachmentListFragment).commit();
			attachmentListFragment = null;
		}
	}

	/**
	 * Toggled by ShowAttachmentsItem and reset to false by setMessage, so each new message starts
	 * in the default attachment mode.
	 */
	private boolean showAttachmentList;
	private void showAttachmentFragment() {
		if (attachmentListFragment == null) {
			attachmentListFragment = new AttachmentListFragment(message, sideBySide, showAttachmentList);
			getChildFragmentManager().beginTransaction().replace(R.id.attachment_list, attachmentListFragment).commit();
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.message_view, container, false);
	}

	/**
	 * Reads the background colour used for status texts, the HTML-to-text setting (config flag
	 * 2048) and the stored zoom before any view exists.
	 */
	public @Override void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//noinspection deprecation
		quoteColor = app.getResources().getColor(R.color.message_background);
		htmlMode = app.config.hasFlag(2048);
		loadZoom();
	}

	/**
	 * Re-reads the stored zoom; if it differs from the value in the field, applies it and reloads
	 * the body so the page renders at the new scale.
	 */
	@Override public void onStart() {
		super.onStart();
		int oldZoom = zoom;
		loadZoom();
		if (zoom != oldZoom) {
			AppUtils.logDebug("Zoom changed, reloading body (%d -> %d)", oldZoom, zoom);
			webView.setInitialScale(zoom);
			if (message != null)
				reloadBody();
		}
	}

	boolean sideBySide;
	/**
	 * Wires the WebView to this fragment, gives it zoom, JavaScript and layout settings, routes
	 * its touches and long presses, and installs MessageWebViewClient. It must run after rootView
	 * is set, as onViewCreated does.
	 */
	private void setupWebView() {
		rootView.owner = this;
		webView = (ZoomableWebView) rootView.findViewById(R.id.web_view);

		// Records the raw position and time of each touch, which the link popups and the
		// URL-loading gate use. A drag can mark the message read, and lifting the finger persists
		// a pinch-zoom change. Returning false leaves the event to the WebView.
		webView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchX = (int) event.getRawX();
                    touchY = (int) event.getRawY();
                    touchTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (app.config.markMsgAsReadAfterScroll && bodyShown) {
                        markAsRead();
                        cancelScheduledLoad();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The scale is read on ACTION_UP, so a pinch is saved once, at the end of the
                    // gesture.
                    int z = getZoomPercentInt();
                    if (zoom != z) {
                        zoom = z;
                        saveZoomPref();
                    }
                    touchTime = System.currentTimeMillis();
                    break;
            }
            return false;
        });

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setJavaScriptEnabled(true);
		settings.setFixedFontFamily(settings.getSansSerifFontFamily());
		settings.setDefaultFixedFontSize(settings.getDefaultFontSize());
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		// -1 means no zoom was ever stored; the WebView's current scale then becomes the starting
		// zoom.
		if (zoom == -1)
			zoom = getZoomPercentInt();

		settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		settings.setUseWideViewPort(false);
		settings.setLoadWithOverviewMode(false);

		updateLayoutAlgorithm();

		webView.setInitialScale(zoom);
		// Phone numbers, email addresses and links open the link popup; images, with or without a
		// link, go to openLink. Empty hit data is ignored, and false lets the WebView keep its
		// default long-press handling.
		webView.setOnLongClickListener(v -> {
            if (webView != null) {
                WebView.HitTestResult result = webView.getHitTestResult();
                if (result != null) {
                    String extra = result.getExtra();
                    if (!TextUtils.isEmpty(extra))
                        switch (result.getType()) {
                            case WebView.HitTestResult.PHONE_TYPE:
                            case WebView.HitTestResult.EMAIL_TYPE:
                            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                                showLinkPopup(extra, result.getType());
                                break;
                            case WebView.HitTestResult.IMAGE_TYPE:
                            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                                openLink(extra);
                                break;
                        }
                }
            }
            return false;
        });
		View.OnClickListener ocl = this::onBarClick;
		rootView.findViewById(R.id.menu_button).setOnClickListener(ocl);
		rootView.findViewById(R.id.back_button).setOnClickListener(ocl);
		updateImageButtons();
		// The WebView database path is built by appending "WebViewDb" to the temp directory path
		// and creating those directories first.
		File cache = AppUtils.getTempDir(app);
		if (cache != null) {
			File wvDir = new File(cache + "WebViewDb");
			//noinspection ResultOfMethodCallIgnored
			wvDir.mkdirs();
			settings.setDatabasePath(wvDir.toString());
		}

		webView.setWebViewClient(new MessageWebViewClient());
	}

	public final class MessageWebViewClient extends WebViewClient {
		/**
		 * A load of any URL other than about:blank means a link is being followed, so the back
		 * button appears. Message bodies are loaded with a null base URL and so appear as
		 * about:blank; reaching one through Back re-requests the message body with the stored
		 * callback.
		 */
		@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				browsingLink = true;
				updateImageButtons();
			} else if (goingBack)
				loadMessage(bodyCallback, false);
			goingBack = false;
		}

		/**
		 * While the message is shown, cid: URLs are answered from downloaded attachments matched
		 * by name. A null return lets the WebView handle the request itself, which is also what
		 * happens for unknown or undownloaded ids and on an IOException.
		 */
		@Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			if (browsingLink) return null;
			if (url.startsWith("cid:")) {
				String id = url.substring(4);
				Attachment att = attachmentInfo.findByName(id);
				if ((att != null) && att.isDownloaded()) {
					try {
						InputStream is = att.openInputStream();
						return new WebResourceResponse(att.mimeType, null, is);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			WebSettings settings = view.getSettings();
			settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}

		/**
		 * cmd: URLs come from the viewer's own markup (the images banner and the quote button) and
		 * are always consumed. mailto: opens the address popup. Other non-http schemes go to an
		 * external app. http and https are further checked against touch timing and the
		 * external-links setting.
		 */
		@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean isHttp;
			if (url.startsWith("cmd:")) {
				String cmd = url.substring(4);
				if (cmd.startsWith("load_images"))
					showImageDialog();
				else if (cmd.equals("toggle_quoted"))
					view.evaluateJavascript("toggleBlockQuotes();", null);
				return true;
			}
			if (!(isHttp = (url.startsWith("http:") || url.startsWith("https:")))) {
				if (url.startsWith("mailto:")) {
					showLinkPopup(url.substring(7), WebView.HitTestResult.EMAIL_TYPE);
					return true;
				}
			} else if (touchTime == 0 || (System.currentTimeMillis() - touchTime) > 500) {
				AppUtils.logInfo("Ignoring url load request, WebView is not touched");
				return true;
			} else if (!app.config.openLinksExternally) {
				if (isHttp && !goingBack) {
					browsingLink = true;
					updateImageButtons();
				}
				return false;
			}

			openExternal(url);
			return true;
		}
	}

	/**
	 * Narrow columns when the narrowHtmlView setting is on, normal layout otherwise; it is applied
	 * again whenever that setting changes.
	 */
	void updateLayoutAlgorithm() {
		webView.getSettings().setLayoutAlgorithm(
				app.config.narrowHtmlView
						? WebSettings.LayoutAlgorithm.NARROW_COLUMNS
						:	WebSettings.LayoutAlgorithm.NORMAL);
	}

	/**
	 * Flips the setting in memory and in the stored preferences in one step, then re-applies the
	 * layout algorithm.
	 */
	public void toggleNarrowView() {
		SharedPreferences prefs = app.getSettingsPrefs();
		prefs.edit().putBoolean("narrowHtmlView", app.config.narrowHtmlView = !app.config.narrowHtmlView).apply();
		updateLayoutAlgorithm();
	}

	private void updateImageButtons() {
		View rootView = getView();
		if (rootView != null)
			rootView.findViewById(R.id.back_button).setVisibility(browsingLink ? View.VISIBLE : View.GONE);
	}

	/**
	 * When the message is unseen and a delay is configured, posts markAsRead after that many
	 * seconds; for example, a setting of 3 gives a 3000 ms delay.
	 */
	private void scheduleAutoLoad() {
		if (message != null && !message.isSeen() && app.config.markMsgAsReadAfterSeconds != 0) {
			pendingRunnable = this::markAsRead;
			BaseApplication.mainHandler.postDelayed(pendingRunnable, app.config.markMsgAsReadAfterSeconds * 1000L);
		}
	}

	private void cancelScheduledLoad() {
		if (pendingRunnable != null) {
			BaseApplication.mainHandler.removeCallbacks(pendingRunnable);
			pendingRunnable = null;
		}
	}

	private void hideAttachmentButton() {
		View v = getHostActivity().findViewById(R.id.security_button);
		if (v != null)
			v.setVisibility(View.GONE);
	}

	/**
	 * The back button sets goingBack before calling goBack, so that onPageStarted reloads the
	 * message when history reaches the blank page.
	 */
	private void onBarClick(View view) {
		int id = view.getId();
		if (id == R.id.menu_button)
			showMenu();
		else if (id == R.id.back_button) {
			goingBack = true;
			webView.goBack();
		}
	}

	/**
	 * Acts as a toggle: a second tap dismisses the open menu, and ZoomMenu.onCommandClosed then
	 * clears popupMenu. Without a message only the settings entry is offered.
	 */
	private void showMenu() {
		if (popupMenu == null) {
			ZoomMenu menu = new ZoomMenu();
			ItemList items = getMessage() != null ? menu.menuGroup : new ItemList(new BarItem[]{menu.settingsItem});
			popupMenu = new MenuDialog(getHostActivity(), items, menu);
			menu.onShown();
		} else
			popupMenu.dismiss();
	}

	private static final Pattern IMG_TAG_PATTERN = Pattern.compile("<img\\s.*?(src\\s*=\\s*([\'\"])(.*?)\\2){1}?.*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Lists the signed and encrypted states. Sync state 1 gets the OK icon, 2 an add-ons notice,
	 * and any other non-zero value a decryption-failed notice. When an attachment named
	 * "---signing certificate---" exists, an item parses and displays it as an X.509 certificate.
	 */
	private void showSecurityMenu(View anchor) {
		MailMessage msg = message;
		if (msg == null) return;
		boolean signed = msg.isSigned();
		int encrMode = msg.getSyncState();
		ItemList menu = new ItemList();
		if (signed)
			menu.add(new SpacerItem(R.string.signed, R.drawable.ic_signed));
		if (encrMode != 0) {
			menu.add(new SpacerItem(R.string.encrypted, signatureIconRes(encrMode)));
			if (encrMode != 1) {
				int msgId = encrMode == 2 ? R.string.addons_needed : R.string.decryption_failed;
				menu.add(new SpacerItem(msgId, 0));
			}
			if (!attachmentInfo.files.isEmpty()) {
				ArrayList<Attachment> certs =  attachmentInfo.files;
				Attachment att = null;
				for (Attachment cert : certs) {
					if ("---signing certificate---".equals(cert.fileName)) {
						att = cert;
						break;
					}
				}
				if (att != null) {
					Attachment certificate = att;
					menu.add(new RunnableItem(R.string.show_certificate, 0) {
						@Override public void run() {
							try {
								InputStream is = certificate.openInputStream();
								X509Certificate cert;
								try {
									CertificateStore.CertificateReader rd = new CertificateStore.CertificateReader(is);
									cert = rd.readCertificate();
								} finally {
									is.close();
								}
								CertificateInfoDialog cd = new CertificateInfoDialog(cert, false);
								cd.show(getChildFragmentManager(), "Certificate Viewer");
							} catch (Exception e) {
								app.showToast(e.getMessage());
							}
						}
					});
				}
			}
		}
		new MenuPopup(getHostActivity(), menu, null, anchor).show();
	}

	/**
	 * Finds the custom root before setupWebView needs it; the useSwLayer argument switches the
	 * WebView to software rendering, and a blank body is shown until a message is loaded.
	 */
	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		rootView = (MsgViewViewRoot) view.findViewById(R.id.root);
		setupWebView();
		Bundle args = getArguments();
		if (args != null && args.getBoolean("useSwLayer"))
			enableSoftwareLayer();
		showBlankBody();
	}

	private void enableSoftwareLayer() {
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

    /**
     * 1 maps to the OK icon, 2 to the add-ons icon, and every other value to the error icon.
     */
    private static int signatureIconRes(int mode) {
		return mode == 1 ? R.drawable.ic_security_ok : mode == 2 ? R.drawable.ic_security_addons : R.drawable.ic_security_error;
	}

	/**
	 * Despite its name, this returns true only when an application is attached and the current
	 * message reports a body.
	 */
	public boolean hasAttachmentsToShow() {
		return (app != null) && (message != null) && message.hasBody();
	}

	public ZoomableWebView getWebViewOrNull() {return webView;}

	/**
	 * Rounds the WebView's scale to a whole percent: a scale of 1.254 gives 125.4 + 0.5 = 125.9,
	 * truncated to 125.
	 */
	private int getZoomPercentInt() {
		return (int) (webView.getScale() * 100f + .5f);
	}

	/**
	 * The popup always starts with the link text and a copy action, then adds call, open or
	 * write-email according to the hit type, and appears at the last touch point.
	 */
	private void showLinkPopup(final String link, int type) {
		ItemList menu = new ItemList();
		menu.add(new SpacerItem(link));
		menu.add(new RunnableItem(R.string.copy, R.drawable.ic_copy) {
			@Override public void run() {
				ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setText(link);
			}
		});
		switch (type) {
		case WebView.HitTestResult.PHONE_TYPE:
			menu.add(new RunnableItem(R.string.call, R.drawable.ic_phone) {
				@Override public void run() {
					String uri = link.startsWith("tel:") ? link : "tel:" + link;
					openExternal(uri);
				}
			});
			break;
		case WebView.HitTestResult.SRC_ANCHOR_TYPE:
			menu.add(new RunnableItem(R.string.open_link, R.drawable.ic_link) {
				@Override public void run() {
					openExternal(link);
				}
			});
			break;
		case WebView.HitTestResult.EMAIL_TYPE:
			menu.add(new RunnableItem(R.string.write_email, R.drawable.ic_email) {
				@Override public void run() {
					Uri uri = Uri.parse("mailto:" + link);
					Intent intent = new Intent(app, NewMailActivity.class);
					intent.setAction(Intent.ACTION_SENDTO);
					intent.setData(uri);
					// The new mail is started for the account of the message being shown.
					intent.putExtra("accountId", getMessage().getAccount().rowId);
					startActivity(intent);
				}
			});
			break;
		}
		MenuPopup popup = new MenuPopup(getHostActivity(), menu, null, webView);
		popup.setAnchorPosition(touchX, touchY, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		popup.show();
	}

    /**
     * http and https URLs get the attachment menu directly, with no attachment. A cid: URL is
     * mapped to its downloaded attachment and served through AttachmentProvider. Any other scheme,
     * or a cid that is missing or not yet downloaded, does nothing.
     */
    private void openLink(final String link) {
		Uri uri = Uri.parse(link);
		String scheme = uri.getScheme();
		Attachment att = null;

		if (!scheme.equals("http") && !scheme.equals("https")) {
			if (scheme.equals("cid")) {
				String id = link.substring(4);
				Attachment found = attachmentInfo.findByName(id);
				if (found != null && found.isDownloaded())
					att = found;
			}
			if (att == null) return;
			uri = Uri.parse(AttachmentProvider.buildUri(att));
		}

		new AttachmentMenu(uri, att);
	}

	public void reloadBody() {
		loadMessage(new MessageCallback(), true);
	}

	/**
	 * Stores the callback for later back navigations, leaves link browsing and marks a load in
	 * progress. It then asks the message for its body; the result is the message's loadBody
	 * result, or false when there is no message or an encrypted body is opened outside
	 * MessageViewActivity.
	 */
	public boolean loadMessage(BodyDownloadTask.BodyCallbacks callback, boolean showLoading) {
		bodyCallback = callback;
		browsingLink = false;
		goingBack = false;
		loadingBody = true;
		updateImageButtons();
		MailMessage msg = message;
		if (msg == null)
			return false;
		// Encrypted bodies are decrypted only when the host is MessageViewActivity; elsewhere a
		// centered hint is shown instead.
		if (msg.isEncrypted() && getViewActivity() == null) {
			loadBody(R.string.open_in_viewer, true, quoteColor);
			return false;
		}
		if (showLoading)
			loadBody(R.string.loading, false, -1);
		return message.loadBody(callback);
	}

	/**
	 * Returns HTML for plain text that has links or quoted text, or null when it has neither, so
	 * the caller keeps the plain version. Before the quote, a newline and the marker U+FF00 are
	 * inserted; after encoding, the first "&#65280;" (0xFF00 in decimal) becomes the toggle
	 * button.
	 */
	private String linkifyBody(String body) {
		String quoteScr;
		QuoteUtils.Split split = QuoteUtils.split(body);

		boolean found = Linkify.addLinks(split.text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		if (!split.quoted && !found) return null;
		if (split.quoteIndex >= 0)
			split.text.insert(split.quoteIndex, "\n" + (char) 0xFF00);
		if (split.quoted) {
			if (quoteScript == null)
				buildQuoteScript();
			quoteScr = quoteScript;
			if (app.config.hideQuotedText)
				quoteScr += "<script type='text/javascript' nonce='" + scriptNonce + "'>window.onload = toggleBlockQuotes;</script>";
		}
		else
			quoteScr = "";
		HtmlEncoder enc = new HtmlEncoder(split.text);
		body = enc.toHtml();
		if (split.quoted)
			body = body.replaceFirst("&#65280;", btn);
		String r = quoteScr + body;
		return r;
	}

	/**
	 * A styled link whose cmd:toggle_quoted URL shouldOverrideUrlLoading turns into a call of
	 * toggleBlockQuotes.
	 */
	private final static String btn = "<br><a href='cmd:toggle_quoted' " +
			"style='border:solid 1px #444;border-radius:2px;background:#ccc;padding:0 5px 0 5px;font-weight:bold;text-decoration:none;'>. . .</a>";

	/**
	 * Built once on first use; it carries the HTML header and a toggleBlockQuotes function that
	 * hides or shows every blockquote on each call.
	 */
	private String quoteScript;
	/** Marks the viewer's own scripts: the policy that showBody puts first lets no other script of a mail run. */
	private final String scriptNonce = Long.toHexString(new SecureRandom().nextLong());

	private void buildQuoteScript() {
		quoteScript = QuoteUtils.htmlHeader() +
				"<script type='text/javascript' nonce='" + scriptNonce + "'>" +
				"var hidden = false;" +
				"function toggleBlockQuotes() {" +
				"hidden = !hidden;" +
				"var els = document.getElementsByTagName('blockquote');" +
				"for(i=0; i<els.length; i++){" +
				"els[i].style.display = hidden ? 'none' : '';}" +
				"}</script>\n";
	}

	/**
	 * The loader is created before the loading text is shown; the body is filled in later by
	 * EmlLoader.onFinished.
	 */
	public void loadEml(Uri uri, Folder folder) {
		loadingBody = true;
		new EmlLoader(uri, folder);
		loadBody(R.string.loading, false, quoteColor);
	}

	/**
	 * Fills the banner template from assets with the "images blocked" and "show images" texts; on
	 * an IOException a fixed error string is used instead, so the load is not retried.
	 */
	private void loadBlockedImagesHtml() {
		try {
			blockedImagesHtml = Utils.readString(getResources().getAssets().open("blocked_images.html"));
			blockedImagesHtml = String.format(blockedImagesHtml, getString(R.string.images_blocked), getString(R.string.show_images));
		} catch (IOException e) {
			blockedImagesHtml = "<error 10233>";
		}
	}

	public boolean isTtsActive() {
		return ttsController != null;
	}

	/**
	 * True means HTML bodies are converted to quoted plain text in showBody; HtmlToggleItem shows
	 * it inverted.
	 */
	private boolean htmlMode;
	long touchTime;
	private boolean actionModeActive;

    /**
     * The overflow menu: zoom steps, text selection and the settings dialog; closing it clears
     * popupMenu so showMenu can open it again.
     */
    public class ZoomMenu extends ItemListenerAdapter {
		final BarItem settingsItem = new RunnableItem(R.string.settings, R.drawable.ic_settings) {
			@Override public void run() {
				if (popupMenu != null) popupMenu.dismiss();
				new SettingsFragment(MessageViewFragment.this).showDialog(getChildFragmentManager());
			}
		};
		final ItemList menuGroup = new ItemList (new BarItem[] {
				new RunnableItem(R.string.zoom_out, R.drawable.ic_zoom_out) {
					@Override public void run() {
						applyZoom(0.8f);
					}
				},
				new RunnableItem(R.string.zoom_in, R.drawable.ic_zoom_in) {
					@Override public void run() {
						applyZoom(1.25f);
					}
				},
				new RunnableItem(R.string.select_text, R.drawable.ic_select_text) {
					@Override public void run() {
						if (popupMenu != null) popupMenu.dismiss();
						showTextSizeMenuInternal();
					}
				},
				settingsItem
		});

		/**
		 * Zooms the WebView one step and scales the stored percentage by the same factor,
		 * truncated: 100 × 1.25 = 125, then 125 × 0.8 = 100, and 110 × 1.25 = 137. The value is
		 * saved only when it changed.
		 */
		private void applyZoom(float zoom) {
			if (zoom < 1) webView.zoomOut();
			else
				webView.zoomIn();
			int z = (int) (MessageViewFragment.this.zoom * zoom);
			if (MessageViewFragment.this.zoom != z) {
				MessageViewFragment.this.zoom = z;
				saveZoomPref();
			}
			logScale();
		}

		public void logScale() {
			AppUtils.logDebug("scl: " + getZoomPercentInt());
		}

		@Override public void onCommandClosed() { popupMenu = null; }

		public void onShown() {}
	}

	/**
	 * The message-view settings dialog. Selecting the narrow-view entry re-applies the host's
	 * layout algorithm.
	 */
	public static final class SettingsFragment extends PrefFragment {
		public MessageViewFragment host;

		public SettingsFragment(MessageViewFragment host) {
			this.host = host;
		}

		public SettingsFragment() {
		}

		@Override public int getDialogTitleRes() {
			return R.string.message_view_settings;
		}
		@Override public int getIconRes() {return R.drawable.ic_settings;}

		/**
		 * When built with the no-argument constructor, host is null, so it is taken from the
		 * parent fragment on first use.
		 */
		@Override public void onEntryClick(app.cert.ListItem item, View v) {
			super.onEntryClick(item, v);
			if (host == null)
				host = (MessageViewFragment) getParentFragment();
			if (((PrefItem) item).getTitleResId() == R.string.narrow_view)
				host.updateLayoutAlgorithm();
		}

		@Override protected void loadItems()
		{
			app.config.addPrefItems(this, this, app.getSettingsPrefs());
		}
	}

	/**
	 * Opens the WebView text-selection menu in its own dialog layout.
	 */
	private void showTextSizeMenuInternal() {
		TextSelectionMenu webViewTextMenu = new TextSelectionMenu(webView);
		MenuDialog dlg =  new MenuDialog(getHostActivity(), webViewTextMenu.items, webViewTextMenu);
		dlg.setLayout(R.layout.text_select_menu);
		webViewTextMenu.show(dlg);
	}

	/**
	 * Reads a body aloud with a TextToSpeech engine and offers a popup for choosing the engine and
	 * voice. Engine and locale choices are stored in preferences, and each change rebuilds the
	 * engine. That rebuild calls onInit again, which speaks the text from the start.
	 */
	public class TtsController implements TextToSpeech.OnInitListener {
		List<TextToSpeech.EngineInfo> engines;
		Locale locale;
		TextToSpeech engine;
		List<Locale> voices;
		MenuPopup popup;
		CheckableItem selectedItem;
		final View anchorView;
		private final SharedPreferences prefs;
		private final QuoteUtils.BodyText textSource;
		private String engineName;
		private boolean released;

		/**
		 * The engine's initialisation is asynchronous; engines and the default engine name are
		 * read from it immediately, while speaking waits for onInit.
		 */
		public TtsController(QuoteUtils.BodyText textSrc, View anchorView) {
			textSource = textSrc;
			this.anchorView = anchorView;
			prefs = app.getSettingsPrefs();
			engineName = prefs.getString("TtsEngine", null);
			String str = prefs.getString("TtsLocale", null);
			if (str != null)
				locale = parseLocale(str);
			recreateTts();
			engines = engine.getEngines();
			if (engineName == null)
				engineName = engine.getDefaultEngine();
		}

		/**
		 * Choosing an engine forgets the stored locale, because voices belong to one engine, and
		 * closes the popup before rebuilding.
		 */
		private void applyEngine(String engine) {
			engineName = engine;
			locale = null;
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("TtsEngine", engine);
			ed.remove("TtsLocale");
			ed.apply();
			if (popup != null) {
				popup.dismiss();
				popup = null;
			}
			recreateTts();
		}

		private void applyLocale(Locale loc) {
			locale = loc;
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("TtsLocale", loc.toString());
			ed.apply();
			recreateTts();
		}

		/**
		 * Any earlier engine is shut down first, so only one instance is ever alive.
		 */
		private void recreateTts() {
			if (engine != null) engine.shutdown();
			engine = new TextToSpeech(app, this, engineName);
		}

		/**
		 * Once released, setVoices ignores any voice list that arrives late from the check
		 * activity.
		 */
		public void release() {
			if (popup != null) popup.dismiss();
			engine.stop();
			engine.shutdown();
			released = true;
		}

		/**
		 * Converts the engine's voice strings into locales. If the current locale is unset or
		 * unsupported, it switches to the first voice. A null list keeps only the engine submenu.
		 * Either way the popup is then shown.
		 */
		public void setVoices(Collection<String> voices) {
			if (released) return;
			if (voices != null) {
				this.voices = new ArrayList<>(voices.size());
				for (String str : voices) {
					this.voices.add(parseLocale(str));
				}
				if (locale == null || engine.isLanguageAvailable(locale) < 0)
					if (!this.voices.isEmpty())
						applyLocale(this.voices.get(0));
			} else
				this.voices = null;
			showPopup();
		}

		/**
		 * After a successful start, speaks in the saved locale or the engine's default, if the
		 * engine supports it. When no popup is open yet, it asks the engine's voice check activity
		 * for its voices; the answer comes back as request 2 in onActivityResult.
		 */
		@Override public void onInit(int status) {
			String err = null;
			if (status == TextToSpeech.SUCCESS) {
				if (locale == null)
					locale = engine.getLanguage();
				int test = (locale == null) ? -1 :
						engine.isLanguageAvailable(locale);
				if (test < 0)
					AppUtils.logWarning("No voices available for current TTS engine");
				else
					speak();
				// Once setVoices has shown the popup, later re-inits after an engine or locale
				// change skip this check.
				if (popup == null) {
					Intent intent = new Intent("android.speech.tts.engine.CHECK_TTS_DATA");
					intent.setPackage(engineName);
					try {
						startActivityForResult(intent, 2);
					} catch (Exception e) {
						err = e.getMessage();
					}
				}
			} else
				err = "Failed to initialize text-to-speech system";
			if (err != null)
				app.showToast(err);
		}

		/**
		 * HTML bodies are parsed with spans skipped, so only their text is spoken.
		 */
		private String getTextToRead() {
			HtmlParser pp;
			QuoteUtils.BodyText ss = textSource;
			String s = ss.text;
			if (ss.html) {
				pp = new HtmlParser(s);
				pp.skipSpans = true;
				return pp.parse().toString();
			}
			return s;
		}

		/**
		 * QUEUE_FLUSH drops whatever was being spoken, so each call starts from the beginning of
		 * the body.
		 */
		private void speak() {
			engine.setLanguage(locale);
			String payload = getTextToRead();
			engine.speak(payload, TextToSpeech.QUEUE_FLUSH, null);
		}

		/**
		 * Reads fixed positions: a three-letter language, a country at 4 to 6 and a variant from
		 * 8. "eng" gives new Locale("eng"), "eng-USA" adds the country, and "eng-USA-x" also adds
		 * the variant "x".
		 */
		private Locale parseLocale(String str) {
			String language = str.substring(0, 3);
			if (str.length() < 7)
				return new Locale(language);
			String country = str.substring(4, 7);
			return str.length() < 9 ? new Locale(language, country) :
				new Locale(language, country, str.substring(8));
		}

		/**
		 * Rebuilds the popup each time it is called, replacing any one already shown. The anchor
		 * is marked selected while it is open, unless the anchor is an ActionItemBar.
		 */
		private void showPopup() {
			View anchor = anchorView;
			if (!(anchor instanceof ActionItemBar))
				anchor.setSelected(true);
			ItemList menu = new ItemList();
			if (engines != null)
				menu.add(new SubmenuItem(getEngineMenuName(), 0) {
					@Override public ItemList getSubmenu() {
						final ItemList list = new ItemList();
						PackageManager pm = app.getPackageManager();
						for (final TextToSpeech.EngineInfo info : engines) {
							CheckableItem item = new CheckableItem(info.label, 0) {
								@Override public void onCheckedChanged(boolean checked) {
									applyEngine(info.name);
								}
							};
							// Uses the engine's own icon, falling back to its application icon,
							// and leaves the item without an icon if neither is found.
							Drawable d = pm.getDrawable(info.name, info.icon, null);
							if (d == null)
								try {
									d = pm.getApplicationIcon(pm.getPackageInfo(info.name, 0).applicationInfo);
								} catch (PackageManager.NameNotFoundException e) { }
							if (d != null) item.setIcon2(d);
							item.dismissOnClick = true;
							if (info.name.equals(engineName))
								item.checked = true;
							list.add(item);
						}
						list.add(new RunnableItem(R.string.more_voices, 0) {
							@Override public void run() {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://search?q=tts voice"));
								try {
									startActivity(intent);
								} catch (Exception e) {
									app.showToast("Google Play can't be opened. Do you have Google apps on device?");
								}
							}
						});
						return list;
					}
				});
			if (voices != null) {
				menu.add(new SpacerItem(R.string.language, 0));
				for (final Locale locale : voices) {
					CheckableItem item = new CheckableItem(locale.getDisplayName(), 0) {
						// Works like a radio group: checking another voice unchecks the previous
						// one and applies the new locale, while unchecking the selected voice
						// checks it again.
						@Override public void onCheckedChanged(boolean checked) {
							if (checked) {
								if (selectedItem != this) {
									if (selectedItem != null)
										popup.setItemChecked(selectedItem, false);
									selectedItem = this;
									applyLocale(locale);
								}
							} else
								popup.setItemChecked(selectedItem, true);
						}
					};
					item.setVisible(true);
					item.dismissOnClick = true;
					if (locale.equals(TtsController.this.locale)) {
						selectedItem = item;
						item.checked = true;
					}
					menu.add(item);
				}
			}
			if (popup != null)
				popup.dismiss();
			popup = new MenuPopup(app, menu, new MenuPopup.MenuListener() {
				@Override public void onItemAction(BarItem item, View container, View view) { }
				@Override public void onItemSelected(BarItem item) { }
				// Dismissal clears the anchor highlight and the popup reference, and onInit tests
				// that reference.
				@Override public void onDismiss() {
					if (!(anchorView instanceof ActionItemBar))
						anchorView.setSelected(false);
					popup = null;
				}
			}, anchor);
			popup.show();
		}

		/**
		 * The engine entry's title gets a second line with the current engine's label at 60% size;
		 * the line is omitted when that engine is not in the list.
		 */
		private CharSequence getEngineMenuName() {
			SpannableStringBuilder ss = new SpannableStringBuilder(app.getString(R.string.tts_engine));
			String engineName = this.engineName;
			if (engineName != null && !engines.isEmpty())
				for (TextToSpeech.EngineInfo engine : engines) {
					if (engine.name.equals(engineName)) {
						ss.append('\n');
						final int start = ss.length();
						final String s = engine.label;
						ss.append(s);
						ss.setSpan(new RelativeSizeSpan(0.6f), start, ss.length(), 0);
						break;
					}
				}
			return ss;
		}
	}

	public class ReadAloudItem extends RunnableItem {
		public final ActionItemBar menu;

		public ReadAloudItem(ActionItemBar menu) {
			super(R.string.read_aloud, R.drawable.ic_tts);
			this.menu = menu;
		}

		/**
		 * A second tap only reopens the controller's popup. Otherwise a controller is created for
		 * the message body, anchored at this item's view or, when the item is in the overflow, at
		 * the overflow button.
		 */
		@Override public void run() {
			if (ttsController != null) {
				ttsController.showPopup();
				return;
			}
			QuoteUtils.BodyText body = message.getBody();
			if (body == null) {
				AppUtils.logWarning("No body found in message");
				return;
			}
			View view = menu.getViewForItem(this);
			View anchor = view == null ? menu.getOverflowButtonView() : view;
			ttsController = new TtsController(body, anchor);
		}
	}

	public class ShowAttachmentsItem extends CheckableItem {
		public ShowAttachmentsItem() {
			super(R.string.show_all_attachments, R.drawable.ic_attachment);
			checked = showAttachmentList;
		}

		@Override public void onCheckedChanged(boolean checked) {
			showAttachmentList = checked;
			updateAttachmentList();
		}
	}

	public class HtmlToggleItem extends CheckableItem {
		public HtmlToggleItem() {
			super("HTML", 0);
			checked = !htmlMode;
		}

		/**
		 * Checked means HTML is rendered, so htmlMode stores the opposite, and the body is
		 * reloaded to apply it.
		 */
		@Override public void onCheckedChanged(boolean checked) {
			htmlMode = !checked;
			reloadBody();
		}
	}

	/** Asks whether to load the blocked remote images, and whether to trust the sender from now on. */
	public class ShowImagesItem extends RunnableItem {
		public ShowImagesItem() {
			super(R.string.show_images, R.drawable.ic_images);
		}

		@Override public void run() {
			showImageDialog();
		}
	}

	/**
	 * The fragment's root layout. It starts action modes only for the fragment's WebView and
	 * records in the owner whether such a mode is active.
	 */
	public static class MsgViewViewRoot extends FrameLayout {
		public MessageViewFragment owner;
		public MsgViewViewRoot(Context context, AttributeSet attrs) {super(context, attrs);}

        /**
         * Text-selection modes from other children are refused (null). owner is null after
         * onDestroyView, so the finishing callback checks it.
         */
        @Override public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback) {
			if (originalView != owner.webView) return null;
			owner.actionModeActive = true;
			return new ActionModeWrapper(owner.getHostActivity(), callback) {
				@Override public void onFinished() {
					if (owner != null)
						owner.actionModeActive = false;
					super.onFinished();
				}
			};
		}
	}

	public void showBlankBody() {
		loadBody(null, false, quoteColor);
		bodyShown = false;
	}

	private int quoteColor;

	/**
	 * Request 1 returns a folder picked for pendingFile. Access to the folder is granted and the
	 * save is posted to the main handler. Request 2 returns the TTS engine's available voices; any
	 * result other than cancelled (0) with data passes the list on, otherwise null is passed.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1: {
			if (resultCode == Activity.RESULT_OK && pendingFile != null) {
				final String path = data.getData().getPath();
				Utils.grantAccess(app, path);
				BaseApplication.mainHandler.post(() -> saveToPickedPath(path));
			} else
				pendingFile = null;
			break;
		}
		case 2: {
			if (resultCode != 0 && data != null && ttsController != null) {
				ArrayList<String> voices = data.getStringArrayListExtra("availableVoices");
				ttsController.setVoices(voices);
			} else if (ttsController != null)
				ttsController.setVoices(null);
			break;
		}
		}
	}

	private void saveToPickedPath(String path) {
		pendingFile.saveToPath(path);
		pendingFile = null;
	}

	private int touchX, touchY;
	private TtsController ttsController;

	/**
	 * Speech stops whenever the fragment leaves the foreground, and a pending mark-as-read is
	 * cancelled.
	 */
	@Override public void onPause() {
		releaseTts();
		app.postFragment(51, this);
		super.onPause();
		visible = false;
		cancelScheduledLoad();
	}

	private void releaseTts() {
		if (ttsController != null) {
			ttsController.release();
			ttsController = null;
		}
	}

	/**
	 * Re-arms delayed mark-as-read only if a body was already shown.
	 */
	@Override public void onResume() {
		visible = true;
		super.onResume();
		app.postFragment(50, this);
		if (bodyShown)
			scheduleAutoLoad();
	}

	/**
	 * An EmlMessage owns temp files, so they are deleted with the fragment.
	 */
	@Override public void onDestroy() {
		super.onDestroy();
		if (message instanceof EmlMessage)
			((EmlMessage) message).release();
		releaseTts();
	}

	/**
	 * The WebView is detached from its parent before destroy(), and the root's back-reference is
	 * cleared for MsgViewViewRoot's null check.
	 */
	@Override public void onDestroyView() {
		rootView.owner = null;
		rootView = null;
		ViewGroup vg = (ViewGroup) this.webView.getParent();
		vg.removeView(this.webView);
		webView.destroy();
		webView = null;
		super.onDestroyView();
	}

	/**
	 * Offers to load the blocked images; the "always trust" checkbox names the sender and is
	 * hidden when the message has no sender address.
	 */
	private void showImageDialog() {
		BaseActivity a = getHostActivity();
		AlertDialog.Builder dlg = new AlertDialog.Builder(a, R.style.dialog_theme);
		dlg.setTitle(R.string.load_images);
		dlg.setIcon(R.drawable.ic_images);
		AlertDialog ad = dlg.create();
		LayoutInflater inflater = ad.getLayoutInflater();
		final View vv = inflater.inflate(R.layout.load_images_dialog, null);
		CheckBox cb = (CheckBox) vv.findViewById(R.id.trust_sender);
		EmailAddress from = message.fromAddress;
		if (from != null)
			cb.setText(getString(R.string.always_trust_sender, from.address));
		else
			cb.setVisibility(View.GONE);
		ad.setView(vv);
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.load),
			(dialog, which) -> onTrustDialogClick(cb, dialog, which)
		);
		ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
		ad.show();
	}
	private void onTrustDialogClick(CheckBox cb, DialogInterface dialog, int which) {
		trustSender(cb.isChecked());
	}

	/**
	 * Sets flag 2048 on the message, which showBody checks before blocking images. With forever,
	 * also stores the sender in trustedPeople unless already there. The body is then reloaded with
	 * images.
	 */
	private void trustSender(boolean forever) {
		message.setFlag(2048, true);
		if (forever) {
			SQLiteDatabase dr = app.getDatabase();
			if (!TrustedPeople.isTrusted(dr, message.fromAddress.address)) {
				ContentValues cv = new ContentValues();
				cv.put("email", message.fromAddress.address);
				dr.insert("trustedPeople", null, cv);
			}
		}

		reloadBody();
	}

	/**
	 * Only unseen messages are updated. The change is posted as a list-changed event for the
	 * message's folder so other views can refresh. A disk I/O error leaves the message unread and
	 * only prints a trace.
	 */
	private void markAsRead() {
		MailMessage msg = getMessage();
		if (msg != null && !msg.isSeen())
			try {
				msg.updateFlagsInDb(16, 1040);
				ParentedList.Changed ev = new ParentedList.Changed((Folder2) msg.getFolder());
				ev.add(msg);
				app.postCollection(100, ev);
				updateActivityIcon();
			} catch (SQLiteDiskIOException e) {
				e.printStackTrace();
			}
	}

	public void showError(String errorText) {
		loadBody(errorText, false, quoteColor);
		bodyShown = false;
	}

	public boolean isActionModeActive() {
		return actionModeActive;
	}

	/**
	 * -1 when no zoom was stored; setupWebView then takes the current WebView scale.
	 */
	private void loadZoom() {
		SharedPreferences prefs = app.getSettingsPrefs();
		zoom = prefs.getInt("msgViewZoom", -1);
	}

	private int zoom;

	/**
	 * A resource id of 0 shows an empty page.
	 */
	private void loadBody(int textRes, boolean html, int color) {
		loadBody(textRes == 0 ? null : app.getString(textRes), html, color);
	}

	/**
	 * The text is loaded as plain text unless html is set, in which case it is escaped and
	 * centered. A null string clears the page. Calls after onDestroyView are ignored.
	 */
	private void loadBody(String str, boolean html, int color) {
		WebView webView = this.webView;
		if (webView != null) {
			webView.setBackgroundColor(color);
			String mime = "text/plain";
			if (str != null && html) {
				str = "<center>" + HtmlEncoder.escape(str) + "</center>";
				mime = "text/html";
			}
			webView.loadDataWithBaseURL(null, str, mime, "UTF-8", null);
		}
	}

	/**
	 * The initial scale is updated as well, so the next loaded body starts at the saved zoom.
	 */
	void saveZoomPref() {
		webView.setInitialScale(zoom);
		SharedPreferences.Editor ed = app.getSettingsPrefs().edit();
		ed.putInt("msgViewZoom", zoom);
		ed.apply();
	}

	/**
	 * When no app can open the URL, the failure becomes a "can't open" toast.
	 */
	private void openExternal(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		intent.setData(uri);
		String text = null;
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			text = app.getString(R.string.cant_open, url, "");
		}
		if (text != null)
			app.showToast(text);
	}

	public void showText(String text) {
		loadBody(text, false, -1);
	}

	/**
	 * The default body callback: a ready body is shown, missing parts reset the view, and an error
	 * replaces the body with its text.
	 */
	public class MessageCallback implements BodyDownloadTask.BodyCallbacks {
		@Override public void onBodyReady(com.elnerel.PM.CoreObjects.Message2 action, QuoteUtils.BodyText body) {
			showBody(body);
		}
		@Override public void onMissing(Collection parts) {
			resetView();
		}

		@Override
		public void onError(String text) { showError(text); }
	}

	private void resetView() {
		removeAttachmentList();
		showBlankBody();
	}

	/**
	 * After clearing, the WebView has no history to go back to and shows a blank white page.
	 */
	public void clearContent() {
		message = null;
		if (webView != null) {
			webView.clearHistory();
			showBlankBody();
			webView.setBackgroundColor(Color.WHITE);
		}
		removeAttachmentList();
	}

	/**
	 * Only installs the message and resets per-message state, including speech, the shown flag,
	 * the attachment mode and the pending mark-as-read. Loading the body is left to the caller.
	 */
	public void setMessage(MailMessage msg) {
		releaseTts();
		message = msg;
		bodyShown = false;
		showAttachmentList = false;
		if (msg == null) {
			removeAttachmentList();
			updateAttachmentButton();
		}
		cancelScheduledLoad();
	}

	/**
	 * Turns a body into what the WebView shows and loads it. The steps are: optional HTML-to-text
	 * conversion, remote image blocking, the quote toggle for HTML or linkification for plain
	 * text, and the script policy. A missing body or message triggers reloadBody, and nothing
	 * happens once the view is gone.
	 */
	public void showBody(QuoteUtils.BodyText res) {
		if (res == null || res.text == null || message == null) {
			reloadBody();
		} else {
			if (webView == null) {
				return;
			}
			boolean result;
			if (popupMenu != null) {
				popupMenu.dismiss();
			}

			bodyShown = true;
			loadingBody = false;
			attachmentInfo = message.getAttachments();
			result = res.html;
			// With htmlMode on, HTML is converted to text with "> " marking quoted lines, and the
			// rest of the method treats it as plain text.
			if (result && htmlMode) {
				HtmlParser hp = new HtmlParser(res.text);
				hp.context = getHostActivity();
				res.text = RichTextEditor.convertToText(hp.parse(), "> ", null).toString();
				result = false;
				res.html = false;
			}

			if (result) {
				// Images stay blocked unless downloads are allowed in settings, the message
				// carries flag 2048, the message is the user's own, or its sender is in
				// trustedPeople.
				boolean blockImages = !app.config.downloadExternalImages && !message.hasAnyFlag(2048) && !message.isOurs();
				if (blockImages) {
					if (message.fromAddress != null && TrustedPeople.isTrusted(app.getDatabase(), message.fromAddress.address)) {
						blockImages = false;
					}
				}
				if (blockImages) {
					String html;
					StringBuilder sb = new StringBuilder();
					boolean headerAdded = false;
					int prevEnd = 0;
					// Text between matches is copied unchanged. Each tag whose src starts with
					// http: or https: is rewritten, and other tags, including cid: images, are
					// kept as they are.
					Matcher m = IMG_TAG_PATTERN.matcher(res.text);
					while (m.find()) {
						String tag = m.group();
						String src = m.group(3);
						int tagStart = m.start();
						int tagEnd = m.end();
						int srcStart = m.start(3) - tagStart;
						int srcEnd = m.end(3) - tagStart;
						sb.append(res.text.subSequence(prevEnd, tagStart));
						html = null;

						if (blockImages) {
							if ((src.startsWith("http:") || src.startsWith("https:"))) {
								if (!headerAdded) {
									if (blockedImagesHtml == null) {
										loadBlockedImagesHtml();
									}
									// The banner is inserted once, at the start of the output, the
									// first time a remote image is found.
									sb.insert(0, blockedImagesHtml);
									headerAdded = true;
								}

								html = tag.substring(0, srcStart) +
										tag.charAt(srcEnd) +
										" style='background-image:url(file:///android_asset/web_image.png);background-repeat:no-repeat;'";
								boolean hasSize = tag.contains("width") && tag.contains("height");
								if (!hasSize) {
									html += " width='25' height='25'";
								}
								html += tag.substring(srcEnd + 1);
							}
						}
						if (html != null) tag = html;
						sb.append(tag);
						prevEnd = tagEnd;
					}
					sb.append(res.text.substring(prevEnd));
					res.text = sb.toString();
				}

				String str = res.text;
				// Only the first blockquote gets the toggle button; the scripts go in front of all
				// the content.
				int qo = str.indexOf("<blockquote");
				if (qo != -1) {
					if (quoteScript == null)
						buildQuoteScript();
					String s = "";
					if (app.config.hideQuotedText)
						s = "<script type='text/javascript' nonce='" + scriptNonce + "'>window.onload = toggleBlockQuotes;</script>";
					String code = quoteScript + s;
					res.text = code + str.substring(0, qo) + btn + str.substring(qo);
				}
			} else {
				// Plain text becomes HTML only when it had links or quoted text.
				String linked = linkifyBody(res.text);
				if (linked != null) {
					res.text = linked;
					res.html = true;
				}
			}

			// This covers linkified plain text too, since its html flag was set above.
			if (res.html)
				res.text = "<meta http-equiv='Content-Security-Policy' content=\"script-src 'nonce-" + scriptNonce + "'\">" + res.text;
			// History is cleared so Back cannot return to a previously shown message.
			webView.clearHistory();
			webView.setBackgroundColor(Color.WHITE);
			webView.loadDataWithBaseURL(null, res.text, res.html ? "text/html" : "text/plain", "UTF-8", null);
			updateActivityIcon();
			if (visible)
				updateAttachmentList();
			scheduleAutoLoad();
			updateAttachmentButton();
		}
	}

    /**
     * Shows the security button only for signed or encrypted messages. The ViewStub is inflated on
     * first use and the already-inflated button is reused later. With both states, the icons sit
     * in opposite corners; with one, it is centered.
     */
    private void updateAttachmentButton() {
		Activity a = getHostActivity();
		if (a == null) return;
		MailMessage msg = message;
		if (msg == null) {
			hideAttachmentButton();
			return;
		}
		int signed = msg.isSigned() ? 1 : 0;
		int encrMode = msg.getSyncState();
		int encrypted = encrMode != 0 ? 1 : 0;
		if (signed == 0 && encrypted == 0) {
			hideAttachmentButton();
			return;
		}
		View btn;
		ViewStub vs = (ViewStub) a.findViewById(R.id.security_stub);
		if (vs != null) {
			btn = vs.inflate();
			btn.setOnClickListener(view -> showSecurityMenu(view));
		} else {
			btn = a.findViewById(R.id.security_button);
			btn.setVisibility(View.VISIBLE);
		}
		View signatureOnly = btn.findViewById(R.id.signed_icon);
		signatureOnly.setVisibility(signed != 0 ? View.VISIBLE : View.GONE);
		// Rule values are 1 or 0. Signed only gives signed=1 and encrypted=0, so the signed icon
		// is centered and the security icon is hidden.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) signatureOnly.getLayoutParams();
		int[] rules = lp.getRules();
		rules[RelativeLayout.ALIGN_PARENT_TOP] = encrypted;
		rules[RelativeLayout.ALIGN_PARENT_RIGHT] = encrypted;
		rules[RelativeLayout.CENTER_IN_PARENT] = encrypted ^ 1;

		ImageView iv = (ImageView) btn.findViewById(R.id.security_icon);
		if (encrypted != 0) {
			iv.setVisibility(View.VISIBLE);
			int res = signatureIconRes(encrMode);
			iv.setImageResource(res);
			lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
			rules = lp.getRules();
			rules[RelativeLayout.ALIGN_PARENT_BOTTOM] = signed;
			rules[RelativeLayout.ALIGN_PARENT_LEFT] = signed;
			rules[RelativeLayout.CENTER_IN_PARENT] = signed ^ 1;
		} else
			iv.setVisibility(View.GONE);
	}
 }
