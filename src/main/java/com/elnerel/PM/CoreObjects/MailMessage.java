/*
 * A mail message model that is stored as one database row and can be built from a parsed
 * mail.Message2. It keeps addresses, subject, Message-ID and reference ids, an unsigned sent time
 * and a second flags word. It writes them back with saveToDatabase, which also refreshes a search
 * entry. At most one Notice is attached as the message's task: setTask cancels the previous one
 * and posts event 16, and onTaskFinished clears it. Inner classes delete the message, load its
 * body (falling back to a queued download), draw its state icon, and assemble an outgoing MIME
 * tree with optional S/MIME encryption and signing.
 */
package com.elnerel.PM.CoreObjects;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import com.elnerel.PM.ProfiMailApp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mail.MessagePart;
import app.cms.ContentTypeAttribute;
import app.cms.SmimeCapabilities;
import app.cms.SigningCertificateAttribute;
import app.util.EmailAddress;
import mail.MimeBodyPart;
import mail.Message2.RecipientType;
import com.elnerel.PM.R;
import mail.MimeMultipart;
import mail.MimeEntity;
import mail.MimeTypes.ContentType;
import app.cms.ContentSource;
import app.util.BackgroundTask;
import mail.DataContent;
import mail.DataContent.Body;
import mail.DataContent.SmimePart;
import app.util.AppUtils;
import app.util.QuoteUtils;
import app.html.HtmlParser;
import app.html.HtmlEncoder;
import app.task.BodyDownloadTask;
import app.task.BodyDownloadTask.BodyCallbacks;
import app.base.Utils;
import app.cert.CertificateStore;
import app.x500.X500Name;
import app.cms.IssuerAndSerial;
import app.cms.AttributeList;
import app.cms.SignedAttributeTable;
import app.cms.CmsEnvelope;
import app.cms.CmsSigner;
import app.base.MimeTypes;
import mail.MailException;
import app.util.ImageUtils;
import mail.MailSession;
import mail.MailSession.SessionException;
import support.MimeUtil;

public class MailMessage extends Message2 implements Notice.NoticeKind {
	/**
	 * The order must match the cursor constructor, which reads these columns one by one right
	 * after idFlagsColumns. The backquoted names are SQL keywords, so they are quoted as
	 * identifiers.
	 */
	public static final String[] ownColumns= {"date", "size", "msgId", "`references`", "subject", "`from`", "`to`", "cc", "bcc", "replyTo", "flags2"};
	/**
	 * idFlagsColumns followed by ownColumns. With N id/flag columns this holds N+11 names, and
	 * allColumns holds N+12.
	 */
	public static final String[] baseColumns;
	public static final String[] allColumns;
	/**
	 * The one Notice attached to this message, or null. It is volatile, so a task set or cleared
	 * on one thread is seen by reads on other threads.
	 */
	public volatile Notice task;
	/**
	 * sentSeconds holds epoch seconds as an unsigned 32-bit value packed into an int. Read it
	 * through getSentSeconds, never directly as a signed number.
	 */
	public int sentSeconds, size;
	public String subject, messageId, references;
	public EmailAddress fromAddress, replyToAddress;
	public EmailAddress[] toAddresses, ccAddresses, bccAddresses;
	/**
	 * Only the low 16 bits are written by setFlagsValue, and the upper 16 bits are kept as they
	 * are.
	 */
	public int flags2;

	static {
		// Two copies lay out the cursor column order: the inherited id/flag columns first, then
		// this class's own columns.
		baseColumns = new String[idFlagsColumns.length + ownColumns.length];
		System.arraycopy(idFlagsColumns, 0, baseColumns, 0, idFlagsColumns.length);
		System.arraycopy(ownColumns, 0, baseColumns, idFlagsColumns.length, ownColumns.length);

		// folderId goes last, so code that reads by position through ownColumns never reaches it.
		allColumns = new String[baseColumns.length+1];
		System.arraycopy(baseColumns, 0, allColumns, 0, baseColumns.length);
		allColumns[baseColumns.length] = "folderId";
	}

	/**
	 * The account must be the concrete Account type; any other account kind gives false.
	 */
	public boolean hasCertificate() {
		return getAccount() instanceof Account && ((Account) getAccount()).hasPrivateCert();
	}

	public void setFolder(Folder f) {
		folder = f;
	}

	public int getFlagsValue() {
		// Zero is returned as zero without expansion. Any other low 16-bit value goes through
		// expand4444, the counterpart of compress4444 in setFlagsValue.
		int f = flags2 & 0xffff;
		if(f != 0) f = ImageUtils.expand4444((short)(flags2 & 0xffff));
		return f;
	}

	public long getSentSeconds() {
		// The mask reads the int as unsigned, so a stored -1 comes back as 4294967295 rather than
		// a negative time.
		return ((long) sentSeconds) & 0xffffffffL;
	}

	public long getSentMillis() {
		return getSentSeconds() * 1000L;
	}

	public String getFromEmail()	{
		return fromAddress == null ? null : fromAddress.address;
	}

	/**
	 * Creating a DeleteTask makes it the message's task, cancelling any earlier one, and registers
	 * it. run does the deletion work and then calls finish.
	 */
	public class DeleteTask extends Notice implements Runnable {
		public DeleteTask() {
			super(MailMessage.this.getApp());
			MailMessage.this.setTask(this);
			register(this);
		}

		@Override
		public String getTitle() {
			return "Deleting message";
		}

		@Override
		public NoticeKind getOwner() {
			return MailMessage.this;
		}

		@Override
		public CharSequence getDescription() {
			return app.getString(R.string.deletingMessage);
		}

		@Override
		public void run() {
			Folder f = MailMessage.this.getFolder();
			// outgoing messages are removed at once, others only get flagged as deleted
			if(MailMessage.this.isOutgoing()) {
				// The id list is built before the row is removed, so listeners of event 102 still
				// receive the removed rowId.
				ListChangeListener.IdList kind = new ListChangeListener.IdList((Folder2) MailMessage.this.folder);
				kind.add(MailMessage.this.rowId);
				superDelete();
				app.postEvent(102, kind);
			} else {
				// Flag 2 only marks the message. The row stays in the table until the folder
				// upload that follows.
				MailMessage.this.setFlag(2, true);
				MailMessage.this.notifyUpdated();
			}
			((Folder2) f).uploadFolder();
			finish();
		}
	}

	/**
	 * Gives the inner DeleteTask a way to call Message2's delete2 directly.
	 */
	private void superDelete() {
		super.delete2();
	}

	/**
	 * A DebugTask is started only when no task is attached, so a real task is never cancelled by
	 * this call.
	 */
	public void ensureTask() {
		if(task == null) setTask(new DebugTask());
	}

	/**
	 * The message_icon drawable is treated as a StateListDrawable. The states from collectStates
	 * pick the image that matches this message.
	 */
	public Bitmap drawIcon(ProfiMailApp app, Bitmap btm) {
		Resources res = app.getResources();
		Drawable d = res.getDrawable(R.drawable.message_icon);
		int sz = res.getDimensionPixelSize(R.dimen.messageIconSize);
		d.setBounds(0, 0, sz, sz);
		StateListDrawable s = (StateListDrawable)d;
		int[] states = MessageIcon.collectStates(this);
		s.setState(states);

		// with a source bitmap the result is twice the icon size, the bitmap goes to the top right corner
		int outSz = (btm != null) ? sz << 1 : sz;
		Bitmap out = Bitmap.createBitmap(outSz, outSz, Bitmap.Config.ARGB_8888);
		out.setDensity(res.getDisplayMetrics().densityDpi);
		Canvas c = new Canvas(out);
		if(btm != null) {
			float scl = 0.75f;
			int bsz = (int)(outSz * scl);
			Matrix mSrc2dst = new Matrix();
			mSrc2dst.setRectToRect(new RectF(0, 0, btm.getWidth(), btm.getHeight()), new RectF(outSz - bsz, 0, outSz, bsz), Matrix.ScaleToFit.CENTER);
			Paint p = new Paint();
			p.setFilterBitmap(true);
			c.drawBitmap(btm, mSrc2dst, p);
		}
		c.translate(0, outSz - sz);
		d.draw(c);
		return out;
	}

	/**
	 * The BodyLoader starts its background work in its own constructor. It becomes the message's
	 * task only if no task is attached yet. The method returns true in every case.
	 */
	public boolean loadBody(BodyCallbacks cb) {
		Notice t = new BodyLoader(getApp(), cb);
		if(task == null) setTask(t);
		return true;
	}

	public CharSequence getToText()	{
		return (toAddresses != null) ? EmailAddress.joinAddresses(toAddresses, false) : "";
	}

	/**
	 * references holds bare ids separated by spaces, and this rebuilds the header form: "a@x b@y"
	 * becomes "<a@x> <b@y>".
	 */
	public String getReferencesText() {
		if(references == null) return null;
		StringBuilder sb = new StringBuilder();
		String[] a = references.split(" ");
		for(String s: a) {
			if(sb.length() > 0) sb.append(' ');
			sb.append('<');
			sb.append(s);
			sb.append('>');
		}
		return sb.toString();
	}

	/**
	 * The target shares this message's address array objects, because only the references are
	 * assigned. Bits 16-23 of flags are cleared, and 0x2000 is added when the target folder is an
	 * outbox.
	 */
	public synchronized void copyTo(MailMessage message) {
		message.fromAddress = fromAddress;
		message.replyToAddress = replyToAddress;
		message.toAddresses = toAddresses;
		message.ccAddresses = ccAddresses;
		message.bccAddresses = bccAddresses;
		message.subject = subject;
		message.messageId = messageId;
		message.references = references;
		message.size = size;
		message.sentSeconds = sentSeconds;
		message.flags = flags & ~0xff0000;
		if(message.folder.isOutbox())
			message.flags |= 0x2000;
		message.flags2 = flags2;
		// Saving first gives a new target its rowId before the attachments and body are copied to
		// it.
		message.saveToDatabase();
		for(Attachment a: getAttachments().getAll())
			a.copyTo(message);
		// The body is copied only when one is present locally and getBody returns non-null.
		if(hasBody()) {
			QuoteUtils.BodyText body = getBody();
			if(body != null) message.setBody(body);
		}
	}

	/**
	 * Holds From, then To and Cc, each followed by a space, so the text ends with a trailing
	 * space. Bcc is left out.
	 */
	public final String getAddressText() {
		StringBuilder sb = new StringBuilder();
		EmailAddress a = fromAddress;
		if(a != null) {
			sb.append(a);
			sb.append(' ');
		}
		appendAddresses(sb, toAddresses);
		appendAddresses(sb, ccAddresses);
		return sb.toString();
	}

	/**
	 * Gathers To, Cc and Bcc in turn and skips empty addresses. Lower-casing with Locale.US,
	 * together with the set, merges duplicates that differ only in case.
	 */
	public Set getRecipientEmails() {
		HashSet s = new HashSet();
		for(int i=0; i<3; i++) {
			EmailAddress[] pp;
			if(i == 0) pp = toAddresses;
			else if (i == 1) pp = ccAddresses;
			else pp = bccAddresses;
			if(pp != null) for(EmailAddress p: pp) if(!TextUtils.isEmpty(p.address)) s.add(p.address.toLowerCase(Locale.US));
		}
		return s;
	}

	/**
	 * The row uses docid = rowId, so the old entry is deleted first and one row per message
	 * remains. Subject or addresses are omitted when empty, and both are normalized to lower case.
	 */
	public final void updateSearchIndex() {
		ContentValues cv = new ContentValues();
		cv.put("docid", rowId);
		if(!TextUtils.isEmpty(subject))
			cv.put("subject", AppUtils.normalizeLower(subject));
		String s = getAddressText();
		if(!TextUtils.isEmpty(s))
			cv.put("addresses", AppUtils.normalizeLower(s));
		deleteSearchEntry();
		getDatabase().insert("search", null, cv);
	}

	/**
	 * A rowId of 0 means the message was never stored: the insert assigns the id. An existing row
	 * is updated and listeners are notified. The address lists are packed and joined with
	 * newlines, in the form parseAddressList splits again.
	 */
	public void saveToDatabase() {
		ContentValues cv = new ContentValues();
		cv.put("folderId", folder.rowId);
		cv.put("subject", subject);
		cv.put("`from`", addressToString(fromAddress));
		cv.put("`to`", joinAddresses(toAddresses));
		cv.put("cc", joinAddresses(ccAddresses));
		cv.put("bcc", joinAddresses(bccAddresses));
		cv.put("replyTo", addressToString(replyToAddress));
		cv.put("date", sentSeconds);
		cv.put("msgId", messageId);
		cv.put("`references`", references);
		cv.put("size", size);
		cv.put("flags", flags);
		cv.put("flags2", flags2);
		cv.put("searchVersion", 37);
		if(rowId == 0) rowId = getDatabase().insert(getTableName(), null, cv);
		else {
			update2(cv);
			notifyUpdated();
		}
		// The search entry is rebuilt after both insert and update, so it always uses the current
		// rowId.
		updateSearchIndex();
	}

	/**
	 * The old task is cancelled before it is replaced. Event 16 then tells listeners that the
	 * message's task changed.
	 */
	@Override
	public void setTask(Notice task) {
		if(this.task != null)
			this.task.cancel();
		this.task = task;
		getApp().postEvent(16, this);
	}

	/** A reply to all reaches more than the sender: the message went to more than one address. */
	public boolean canReplyAll() {
		// Only To and Cc are counted: one To and no Cc gives 1, so false; one To and one Cc gives
		// 2, so true.
		return (toAddresses == null ? 0 : toAddresses.length) + (ccAddresses == null ? 0 : ccAddresses.length) > 1;
	}

	/** The message's task when it is work the message waits for, else null. */
	public PendingAction getPendingAction() {
		return task instanceof PendingAction ? (PendingAction) task : null;
	}

	public String[] getReferenceIds()	{
		return splitWords(references);
	}

	public MailMessage(Folder parent) {
		super(parent);
	}

	public static MailMessage fromCursor(Folder folder, Cursor c) {
		return new MailMessage(folder, c);
	}

	/**
	 * The cursor must be queried with baseColumns or allColumns. The reads below walk ownColumns
	 * in order from the offset where idFlagsColumns ends.
	 */
	public MailMessage(Folder parent, Cursor c) {
		super(parent, c);
		int colOffset = idFlagsColumns.length;
		sentSeconds = c.getInt(colOffset++);
		size = c.getInt(colOffset++);
		messageId = c.getString(colOffset++);
		references = c.getString(colOffset++);
		subject = c.getString(colOffset++);
		fromAddress = parseAddress(c.getString(colOffset++));
		toAddresses = parseAddressList(c.getString(colOffset++));
		ccAddresses = parseAddressList(c.getString(colOffset++));
		bccAddresses = parseAddressList(c.getString(colOffset++));
		replyToAddress = parseAddress(c.getString(colOffset++));
		flags2 = c.getInt(colOffset++);
	}

	/**
	 * Builds the fields from a parsed message. The reference ids end up in one space-separated
	 * string with no angle brackets.
	 */
	public MailMessage(Folder folder, mail.Message2 source, int flags) {
		super(folder);
		String tmpVal;
		subject = source.getSubject();
		MessagePart tmpAddress = source.getFrom();
		if(tmpAddress != null) fromAddress = new EmailAddress(tmpAddress);
		toAddresses = EmailAddress.fromList(source.getRecipients(RecipientType.TO));
		ccAddresses = EmailAddress.fromList(source.getRecipients(RecipientType.CC));
		bccAddresses = EmailAddress.fromList(source.getRecipients(RecipientType.BCC));

		// The received date is used when there is no sent date. With neither, sentSeconds stays 0,
		// and formatDateLine then returns null.
		Date d = source.getSentDate();
		if(d == null) d = source.getReceivedDate();
		// Seconds are clamped to 0..4294967295 before the int cast. A value such as 3000000000 is
		// stored as -1294967296, and getSentSeconds reads it back as 3000000000.
		if(d != null) sentSeconds = (int)(Math.max(0L, Math.min(4294967295L, d.getTime()/1000L)));

		size = source.getSize();
		// A size of -1 from the source is stored as 0.
		if(size == -1) size = 0;

		List l = source.getReplyTo();
		// Only the first Reply-To entry is kept, and only when it differs from From.
		if(l != null && !l.isEmpty() && !l.get(0).equals(tmpAddress))
			replyToAddress = new EmailAddress((MessagePart)l.get(0));

		Matcher m;
		// The first bracketed id is taken, with the brackets removed.
		tmpVal = source.getJoinedHeader("Message-ID", null);
		if(tmpVal != null) {
			m = angleAddressPattern.matcher(tmpVal);
			if(m.find()) messageId = m.group(1);
		}

		ArrayList<String> referencesList = null;
		// Every bracketed id in References is collected except the message's own id. Repeated ids
		// within the header are kept.
		tmpVal = source.getJoinedHeader("References", null);
		if(tmpVal != null)
			for(m = angleAddressPattern.matcher(tmpVal); m.find();) {
				String ref = m.group(1);
				if(ref.equals(messageId)) continue;
				if(referencesList == null) referencesList = new ArrayList<>();
				referencesList.add(ref);
			}

		// The In-Reply-To id is appended when it is not already listed, so it comes last.
		// References "<a> <b>" with In-Reply-To "<c>" gives "a b c". MimeBuilder later writes "c"
		// back as In-Reply-To, because it is the last id.
		tmpVal = source.getJoinedHeader("In-Reply-To", null);
		if(tmpVal != null) {
			m = angleAddressPattern.matcher(tmpVal);
			if(m.find()) {
				String replyId = m.group(1);
				if(!TextUtils.isEmpty(replyId)) {
					if(referencesList != null) {
						if(!referencesList.contains(replyId)) referencesList.add(replyId);
					} else {
						referencesList = new ArrayList<>();
						referencesList.add(replyId);
					}
				}
			}
		}

		// references stays null when no ids were found.
		if(referencesList != null) {
			StringBuilder sb = new StringBuilder();
			for(String s: referencesList) {
				if(sb.length() > 0) sb.append(' ');
				sb.append(s);
			}
			references = sb.toString();
		}
		// Server flags are applied only when the account keeps a local copy.
		if(getAccount().hasLocalCopy())
			applyFlagSet(source.getFlags(), flags, false);
		// mark as unseen
		if(!isSeen())
			this.flags |= 0x400;
	}

	/**
	 * Optional leading whitespace, then a capture of everything between '<' and '>'. find() scans
	 * forward, so text before the bracket is skipped.
	 */
	public static final Pattern angleAddressPattern = Pattern.compile("\\s*<([^>]*)>");

	/**
	 * Returns null for a null array. The entries are packed and separated by '\n', which
	 * parseAddressList splits on.
	 */
	public static String joinAddresses(EmailAddress[] a) {
		if(a == null) return null;
		StringBuilder sb = new StringBuilder();
		for(EmailAddress e: a) {
			if(sb.length() > 0) sb.append('\n');
			sb.append(e.toPacked());
		}
		return sb.toString();
	}

	public static String addressToString(EmailAddress a) {
		return (a == null) ? null : a.toPacked();
	}

	public static EmailAddress parseAddress(String s) {
		return (s != null) ? new EmailAddress(s) : null;
	}

	public static EmailAddress[] parseAddressList(String s) {
		if(s == null) return null;
		// Each line becomes one EmailAddress, the reverse of joinAddresses.
		String[] a = s.split("\n");
		EmailAddress[] ee = new EmailAddress[a.length];
		for(int i=0; i<a.length; i++) ee[i] = new EmailAddress(a[i]);
		return ee;
	}

	/**
	 * The value is compressed to 16 bits and only replaces the low half of flags2. The database is
	 * written only when the value changed and the row already exists.
	 */
	public void setFlagsValue(int flags) {
		flags = ImageUtils.compress4444(flags) & 0xffff;
		if(flags != (this.flags2 & 0xffff)) {
			this.flags2 = (this.flags2 & ~0xffff)|flags;
			if(isSaved()) setInt("flags2", this.flags2);
		}
	}

	/** Returns 1 for today, 2 for yesterday, 0 otherwise. */
	public static int dayBucket(long timeStamp) {
		// startOfWeek actually holds local midnight of today. With midnight M: M+3h gives 1, M-3h
		// gives 2, and M-25h or M+25h gives 0.
		Time now = new Time();
		now.setToNow();
		now.second = 0;
		now.minute = 0;
		now.hour = 0;
		long startOfWeek = now.toMillis(true);
		if(timeStamp < startOfWeek - 86400000 || timeStamp >= startOfWeek + 86400000) return 0;
		return (timeStamp < startOfWeek) ? 2 : 1;
	}

	/**
	 * Returns null when no date is known. Otherwise it gives the today/yesterday label, or the
	 * folder text for other days, then sep, then the short date.
	 */
	public CharSequence formatDateLine(String sep) {
		if(sentSeconds == 0) return null;
		long tm = getSentMillis();
		ProfiMailApp app = getApp();
		StringBuilder sb = new StringBuilder();
		switch(dayBucket(tm)) {
			default:
				sb.append(app.getFolderText(tm));
				break;
			case 1:
				sb.append(app.getText(R.string.today));
				break;
			case 2:
				sb.append(app.getText(R.string.yesterday));
				break;
		}
		String dateShort = getApp().formatDateShort(tm);
		sb.append(sep);
		sb.append(dateShort);
		return sb;
	}

	/**
	 * Counts up in the background as a progress demo. It adds 14 every 16 ms until the counter
	 * reaches 1000 (after 72 steps, at 1008) or the task is cancelled, then clears itself as the
	 * message's task.
	 */
	public class DebugTask extends Notice {
		public int counter;

		public DebugTask() {
			super(MailMessage.this.getApp());
			new BackgroundTask() {
				@Override
				public void doInBackground2() {
					while(!isCancelled() && counter < 1000) {
						counter += 14;
						Utils.sleepQuietly(16);
						DebugTask.this.publishProgress();
					}
				}

				@Override
				public void onPostExecute() {
					MailMessage.this.onTaskFinished(DebugTask.this);
				}
			}.execute2();
		}

		@Override
		public int getProgress() {
			return counter;
		}

		@Override
		public CharSequence getDescription() {
			return "Debug msg task";
		}

		@Override
		public NoticeKind getOwner() {
			return MailMessage.this;
		}
	}

	@Override
	public Notice getTask() {
		return task;
	}

	/**
	 * The task is cleared only if it is still the current one. A replaced task that finishes late
	 * leaves its successor in place.
	 */
	@Override
	public void onTaskFinished(Notice task) {
		if(this.task == task) {
			this.task = null;
			getApp().postEvent(16, this);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id: ");
		sb.append(rowId);
		sb.append(" [");
		sb.append((subject == null) ? "" : subject);
		sb.append(']');
		if(messageId != null) {
			sb.append("\nMessage-ID: ");
			sb.append(messageId);
		}
		{
			ProfiMailApp app = getApp();
			long tm = getSentMillis();
			sb.append("\nDate: ");
			sb.append(app.getFolderText(tm));
			sb.append(' ');
			sb.append(app.formatDateShort(tm));
		}
		return sb.toString();
	}

	@Override
	public boolean isOurs() {
		// Besides the inherited check, a From address exactly equal (case-sensitive) to the parent
		// account's email counts as ours.
		if(super.isOurs()) return true;
		return fromAddress != null && folder.getParentFolder() instanceof Account && ((Account)folder.getParentFolder()).email.equals(fromAddress.address);
	}

	public static void sendViaActivity(final MailMessage m, final Activity activity, QuoteUtils.BodyText body) {
		m.sendIntent(activity, body);
	}

	/**
	 * Loads the body and then hands it to sendIntent. Missing attachments are ignored, and errors
	 * are shown as a toast.
	 */
	public void share(final Activity activity) {
		BodyCallbacks cb = new BodyCallbacks() {
			@Override
			public void onBodyReady(Message2 m, QuoteUtils.BodyText body) {
				sendViaActivity(MailMessage.this, activity, body);
			}

			@Override
			public void onMissing(Collection attachments) {
			}

			@Override
			public void onError(String s) {
				MailMessage.this.getApp().showToast(s);
			}
		};
		loadBody(cb);
	}

	/**
	 * Builds an ACTION_SEND chooser. A text header of subject, from, recipients and date is put
	 * before the body. Plain bodies are sent as text only. HTML bodies also get an HTML extra and
	 * HTML clip data.
	 */
	public final void sendIntent(Activity activity, QuoteUtils.BodyText body) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		StringBuilder sb = new StringBuilder();
		if(subject != null) {
			sb.append(activity.getString(R.string.subject));
			sb.append(": ");
			sb.append(subject);
			sb.append('\n');
		}
		if(fromAddress != null) {
			sb.append(activity.getString(R.string.from));
			sb.append(": ");
			sb.append(fromAddress.toString());
			sb.append('\n');
		}
		for(int i=0; i<3; i++) {
			EmailAddress[] addr;
			if(i == 0) addr = toAddresses;
			else if(i == 1) addr = ccAddresses;
			else addr = bccAddresses;
			if(addr != null) {
				sb.append((i == 0) ? activity.getString(R.string.to) : ((i == 1) ? "Cc" : "Bcc"));
				sb.append(": ");
				for(int j=0; j<addr.length; j++) {
					if(j > 0) sb.append(", ");
					sb.append(addr[j].toString());
				}
				sb.append('\n');
			}
		}
		sb.append(activity.getString(R.string.date));
		sb.append(": ");
		sb.append(DateUtils.formatDateTime(activity, getSentMillis(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR));
		sb.append('\n');
		sb.append('\n');
		String hdr = sb.toString();
		CharSequence txt;
		boolean isHtml = body.html;
		txt = body.text;
		if(!isHtml) {
			sb = new StringBuilder(hdr);
			sb.append(txt);
			intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		} else {
			// The parsed text of the HTML body goes into EXTRA_TEXT, after the header.
			HtmlParser hp = new HtmlParser((String)txt);
			hp.parse();
			SpannableStringBuilder	cst = hp.getText();
			String sTxt = new StringBuilder(hdr).append(cst.toString()).toString();
			intent.putExtra(Intent.EXTRA_TEXT, sTxt);

			// The code uses each span record's start and end as offsets into body.text. Sorting by
			// start keeps st moving forward, since substring fails when a start lies before st.
			ArrayList<HtmlParser.SpanRecord> tags = new ArrayList<>(hp.spanMap.values());
			Collections.sort(tags, (tag, tag2) -> {
				if(tag.start < tag2.start) return -1;
				if(tag.start > tag2.start) return 1;
				return 0;
			});
			// html text without the img tags
			sb = new StringBuilder();
			int st = 0;
			// Each img tag is cut out of the raw HTML: "a<img src=x>b" becomes "ab".
			for(HtmlParser.SpanRecord tag: tags) {
				if(!tag.name.equals("img")) continue;
				sb.append(body.text.substring(st, tag.start));
				st = tag.end;
			}
			sb.append(body.text.substring(st));
			// The header is escaped so that it shows as text inside the HTML.
			String htmlTxt = new StringBuilder(HtmlEncoder.escape(hdr)).append(sb.toString()).toString();
			intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlTxt);
			intent.setClipData(ClipData.newHtmlText(subject, sTxt, htmlTxt));
		}
		if(subject != null)
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Only non-empty addresses are passed. A list with none of them adds no extra.
		for(int i=0; i<3; i++) {
			EmailAddress[] addr;
			if(i == 0) addr = toAddresses;
			else if(i == 1) addr = ccAddresses;
			else addr = bccAddresses;
			if(addr != null) {
				Collection<String> emails = new ArrayList<>();
				for(EmailAddress e: addr) if(!TextUtils.isEmpty(e.address)) emails.add(e.address);
				if(!emails.isEmpty()) {
					intent.putExtra((i == 0) ? Intent.EXTRA_EMAIL : ((i == 1) ? Intent.EXTRA_CC : Intent.EXTRA_BCC), emails.toArray(new String[0]));
				}
			}
		}
		activity.startActivity(Intent.createChooser(intent, getApp().getString(R.string.share)));
	}

	/**
	 * Every address is followed by a space, including the last one.
	 */
	public static void appendAddresses(StringBuilder sb, EmailAddress[] array) {
		if(array != null) for(EmailAddress a: array) {
			sb.append(a.toString());
			sb.append(' ');
		}
	}

	/**
	 * The new size is the stored body length plus every attachment whose size is known; -1 sizes
	 * are skipped. A missing row counts as 0. The column is written only when the value changes.
	 */
	public void updateSize(Message2.AttachmentList attachments) {
		Cursor c = getDatabase().query(getTableName(), new String[]{"length(body)"}, "_id=" + rowId, null, null, null, null, "1");
		int newSize = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		if(attachments != null)
			for(Attachment a: attachments.getAll()) {
				int sz = a.getSize();
				if(sz != -1) newSize += sz;
			}
		if(size != newSize) {
			size = newSize;
			setInt("size", size);
		}
	}

	/**
	 * A view that shows one message's state through the message_icon selector. The message is kept
	 * in the view's tag, and the view always measures to messageIconSize.
	 */
	public static class MessageIcon extends View {
		public int cachedState;
		public int[] cachedStates;

		public MessageIcon(Context ctx, MailMessage m) {
			super(ctx);
			setTag(m);
			setBackgroundResource(R.drawable.message_icon);
		}

		public MessageIcon(Context ctx, AttributeSet attrs) {
			super(ctx, attrs);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if(isInEditMode()) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			int sz = getResources().getDimensionPixelSize(R.dimen.messageIconSize);
			setMeasuredDimension(sz, sz);
		}

		/**
		 * starred is added only for unread messages. Each other state is added on its own test.
		 */
		public static int[] collectStates(MailMessage m) {
			ArrayList<Integer> st = new ArrayList<>();
			if(!m.isSeen()) {
				st.add(R.attr.unread);
				if(m.isFlagged()) st.add(R.attr.starred);
			}
			if(m.hasAttachments()) st.add(R.attr.hasAttachment);
			if(m.isAnswered()) st.add(R.attr.replied);
			if(m.isForwarded()) st.add(R.attr.forwarded);
			if(m.isHidden()) st.add(R.attr.blocked);
			if(m.getDirtyBits() != 0) st.add(R.attr.pending);
			if(m.isDraft()) st.add(R.attr.draft);
			if(m.isFlaggedForSync()) st.add(R.attr.important);
			if(m.isOutgoing()) st.add(R.attr.outgoing);
			if(m.isSigned()) st.add(R.attr.signed);
			if(m.isEncrypted()) st.add(R.attr.encrypted);
			if(!m.hasBody()) st.add(R.attr.bodyNotLoaded);
			int[] stt = new int[st.size()];
			for(int i=0; i<stt.length; i++) stt[i] = st.get(i);
			return stt;
		}

		/**
		 * The state array is rebuilt only when getStateHash changes, and the cached array is
		 * returned otherwise. extraSpace is not used. Without a tagged message, null is returned.
		 */
		@Override
		public int[] onCreateDrawableState(int extraSpace) {
			MailMessage m = (MailMessage)getTag();
			if(m == null) return null;
			int newState = m.getStateHash();
			if(cachedStates != null && cachedState == newState)
				return cachedStates;
			cachedStates = collectStates(m);
			cachedState = newState;
			return cachedStates;
		}
	}

	/**
	 * Checks in the background whether the body is available locally. On the UI side it then
	 * either reports the body or queues a BodyDownloadTask on the account.
	 */
	public class BodyLoader extends Notice {
		public final BodyCallbacks callback;
		public final BackgroundTask loader;
		public QuoteUtils.BodyText body;

		public BodyLoader(ProfiMailApp app, final BodyCallbacks callback) {
			super(app);
			this.callback = callback;
			loader = new BackgroundTask("Body loader") {
				public boolean deferred;

				@Override
				public void doInBackground2() {
					// A syncable message is deferred when no local body was found, or when the
					// attachment selection is non-empty. Non-syncable messages report whatever
					// body was found, which may be null.
					if(MailMessage.this.hasBody())
						BodyLoader.this.body = MailMessage.this.getBody();
					if(MailMessage.this.isSyncable()) {
						if(BodyLoader.this.body == null) deferred = true;
						else if(MailMessage.this.hasPendingAttachments()) {
							if(!MailMessage.this.getAttachments().select(false, true).isEmpty()) deferred = true;
						}
					}
				}

				@Override
				public void onPostExecute() {
					// The loader clears itself as the message's task before it either starts the
					// download or calls back.
					MailMessage.this.onTaskFinished(BodyLoader.this);
					if(deferred) {
						BodyDownloadTask ml = new BodyDownloadTask(app, MailMessage.this.getFolder(), MailMessage.this, callback, Collections.singletonList(MailMessage.this));
						MailMessage.this.add(ml);
						AbstractFolder account = MailMessage.this.folder.getAccount();
						account.enqueue(ml);
						// Offline the account drops the task and shows its warning: the load fails with it.
						if(!account.isExpandable()) ml.openTarget(String.valueOf(account.getCurrent().getTitle()));
					} else callback.onBodyReady(MailMessage.this, BodyLoader.this.body);
				}
			};
			loader.execute2();
		}

		@Override
		public String getTitle() {
			return "Loading body";
		}

		@Override
		public MailMessage getOwner() {
			return MailMessage.this;
		}

		/**
		 * Cancelling the notice also cancels the background loader.
		 */
		@Override
		public void onCancel() {
			super.onCancel();
			loader.cancel(false);
		}
	}

	/**
	 * An attachment written as a MIME body part. Its data is read from the attachment's stream
	 * when the part is written. The Content-ID and file name are copied, and the disposition
	 * follows inline.
	 */
	public static class AttachmentPart extends MimeBodyPart {
		public AttachmentPart(MailSession s, Attachment source, boolean inline) {
			super(s);

			setBodySource(new AttachmentBodySource(source));
			setContentId(source.contentId);
			setDisposition(inline ? "inline" : "attachment");
			String name = source.fileName;
			if(name != null) setFileName(name);
		}

		public static class AttachmentBodySource implements Body {
			public final ContentType contentType;
			public final Attachment part;

			public AttachmentBodySource(Attachment source) {
				part = source;

				// Falls back from the stored type, to a lookup on the lower-cased file name
				// ("Photo.JPG" is looked up as "photo.jpg"), to application/octet-stream.
				String ct = source.mimeType;
				if(ct == null) {
					String fName = source.fileName;
					if(fName != null) ct = MimeTypes.getMimeTypeFromFileName(fName.toLowerCase(Locale.US));
				}
				if(ct == null) ct = "application/octet-stream";
				contentType = new ContentType(MimeTypes.getMimeMainType(ct), MimeTypes.getMimeSubtype(ct));
			}

			@Override
			public InputStream openStream() throws IOException {
				return part.openInputStream();
			}

			@Override
			public ContentType getContentType() {
				return contentType;
			}
		}
	}

	/**
	 * The constructor builds the whole outgoing message: headers, then body text, then the file
	 * attachment list, then encryption, then signing, and finally the content. With both flags
	 * set, this message is the encrypted envelope. Its inner part psm holds multipart/signed, and
	 * the text and attachments go into the signed part.
	 */
	public class MimeBuilder extends mail.Message2 {
		public final Message2.AttachmentList attachments;

		public MimeBuilder(Account account, MailSession s) throws MailException {
			super(s);
			ProfiMailApp app = account.app;

			// fromAddress must be set, since it is dereferenced here.
			setFrom(MailMessage.this.fromAddress.toRecord());
			setSubject(MailMessage.this.subject);
			for(int i=0; i<3; i++) {
				EmailAddress[] pp;
				if(i == 0) pp = MailMessage.this.toAddresses;
				else if(i == 1) pp = MailMessage.this.ccAddresses;
				else pp = MailMessage.this.bccAddresses;
				if(pp != null) {
					ArrayList list = new ArrayList();
					for(int j=0; j<pp.length; j++) list.add(pp[j].toRecord());
					setRecipients((i == 0) ? RecipientType.TO : ((i == 1) ? RecipientType.CC : RecipientType.BCC), list);
				}
			}
			// The stored ids are written back in brackets, and the last one also becomes
			// In-Reply-To, as built by the parsing constructor.
			String refs = MailMessage.this.references;
			Attachment.AttachmentList allAttachments = null;
			if(refs != null) {
				String last = null;
				StringBuilder sb = new StringBuilder();
				for(String s1: refs.split(" ")) {
					last = s1;
					if(sb.length() > 0) sb.append(' ');
					sb.append('<');
					sb.append(s1);
					sb.append('>');
				}
				setHeader("References", MimeUtil.fold(12, sb.toString()));
				if(last != null) setHeader("In-Reply-To", "<" + last + ">");
			}
			if(MailMessage.this.messageId != null) setHeader("Message-ID", "<" + MailMessage.this.messageId + ">");
			setHeader("MIME-Version", "1.0");
			setSentDate(new Date(MailMessage.this.getSentMillis()));
			// The body text is set as plain text before writeContent replaces the content in the
			// chosen part.
			if(MailMessage.this.hasBody()) setBodyText(MailMessage.this.getBody().plainText(), true);
			setHeader("User-Agent", app.getUserAgent());

			attachments = MailMessage.this.getAttachments();
			// allAttachments stays null unless some attachment is a file rather than inline. Without
			// one the content is written straight into the part.
			if(!attachments.files.isEmpty()) {
				allAttachments = new Attachment.AttachmentList();
				for(Object att0: attachments.getAll()) {
					Attachment att = (Attachment)att0;
					if(!att.isInline()) allAttachments.add(att);
				}
			}

			MimeEntity part;
			// Encryption runs first, so part becomes psm, the inner part that gets encrypted. For
			// a draft with no private certificate, encryptBody returns this, and the message stays
			// plain.
			if(MailMessage.this.isEncrypted()) {
				try {
					part = encryptBody(account);
				} catch(GeneralSecurityException e) {
					throw new MailException("Can't encrypt message.\n" + e.getMessage());
				}
			} else part = this;
			// Signing wraps whichever part encryption left. signBody returns the inner signed
			// part, and the content is written there.
			if(MailMessage.this.isSigned()) {
				try {
					part = signBody(account, part);
				} catch(Exception e) {
					throw new MailException("Can't digitally sign message.\n" + e.getMessage());
				}
			}
			if(allAttachments == null) {
				writeContent(part, 0);
				return;
			}

			// The body alternatives come first in multipart/mixed, followed by each non-inline
			// attachment.
			MimeMultipart mixedMultipart = new MimeMultipart(session);
			MimeBodyPart alternativePart = new MimeBodyPart(session);
			writeContent(alternativePart, 0);
			mixedMultipart.addPart(alternativePart);

			for(Object att0: allAttachments) {
				Attachment att = (Attachment)att0;
				mixedMultipart.addPart(new AttachmentPart(session, att, false));
			}

			part.setBody(mixedMultipart);
		}

		@Override
		public void finishParts() throws SessionException {
			// An encrypted inner part is finished before the outer message.
			DataContent b = content;
			if(b instanceof EncryptedPart)
				((EncryptedPart)b).content.finishParts();
			super.finishParts();
		}

		/**
		 * Each lower-cased To, Cc and Bcc address needs a stored public certificate valid at this
		 * moment, or a MailException names the address. The account's own certificate is added as
		 * a recipient when one is configured. Its validity check can throw a
		 * GeneralSecurityException, which the constructor wraps.
		 */
		public final MimeEntity encryptBody(Account account) throws GeneralSecurityException, MailException {
			CertificateStore syncHelper = MailMessage.this.getApp().syncHelper;
			CmsEnvelope.Builder envB = new CmsEnvelope.Builder();
			Date now = new Date();

			// A draft is encrypted only to the account's own certificate. Without one, the
			// encryption flag is cleared and the draft is left plain.
			if(MailMessage.this.isDraft()) {
				if(!account.hasPrivateCert()) {
					AppUtils.logWarning("Not encrypting draft - no private cert set");
					MailMessage.this.setFlag(0x3000000, false);
					return this;
				}
			} else {
				for(Object recipientEmail: MailMessage.this.getRecipientEmails()) {
					String email = (String)recipientEmail;
					CertificateStore.CertEntry ce = syncHelper.getPublicCert(email);
					if(ce == null)
						throw new MailException("No certificate found for email: " + email);
					try {
						ce.certificate.checkValidity(now);
					} catch(CertificateException e) {
						throw new MailException(String.format("Certificate for %s expired on %s", email, ce.certificate.getNotAfter().toString()));
					}
					envB.addRecipient(ce.certificate);
				}
			}
			long privateCertId = account.privateCert;
			if(privateCertId != 0) {
				CertificateStore.CertEntry ce = syncHelper.getPrivateCert(privateCertId);
				ce.certificate.checkValidity(now);
				envB.addRecipient(ce.certificate);
			} else AppUtils.logWarning("Sending encrypting message - not encrypting to self, since no private cert is configured");

			// This message's data becomes the encrypted envelope around psm. psm is returned for
			// the caller to fill, and is encrypted only when the data is written.
			MimeBodyPart psm = new MimeBodyPart(session);
			setDataHandler(new EncryptedPart(psm, envB));
			setFileName("smime.p7m");
			setHeader("Content-Description", "S/MIME Encrypted Message");
			return psm;
		}

		/**
		 * Without a private certificate, the signing flag is cleared in the database and part
		 * comes back unchanged, so the message goes unsigned. Otherwise part's body becomes
		 * multipart/signed, holding the content part and then the signature part, and the content
		 * part is returned for filling.
		 */
		public final MimeEntity signBody(Account account, MimeEntity part) throws GeneralSecurityException {
			long signingCertId = account.privateCert;
			if(signingCertId == 0) {
				AppUtils.logDebug("Message signing required, but account has not private certificate, ignoring");
				MailMessage.this.updateFlagsInDb(0, 0x4000000);
				return part;
			}
			CertificateStore.PrivateCertEntry signer = MailMessage.this.getApp().syncHelper.getPrivateCert(signingCertId);

			MimeBodyPart signedPart = new MimeBodyPart(session);
			SignedPart s = new SignedPart(session, signedPart, signer);
			MimeMultipart mm = new MimeMultipart(session, "signed");
			mm.setParam("protocol", "application/pkcs7-signature");
			mm.setParam("micalg", "sha-256");
			part.setBody(mm);
			mm.addPart(signedPart);
			mm.addPart(s);
			return signedPart;
		}

		// mode: 0 = plain and html alternatives, 1 = plain only, 2 = html only
		public final void writeContent(MimeEntity entity, int mode) {
			// Nothing is written when there is no body. A non-HTML body always uses the plain
			// mode.
			QuoteUtils.BodyText body = MailMessage.this.getBody();
			if(body == null) return;
			if(!body.html) mode = 1;
			if(mode == 1)
				entity.setContent(body.plainText(), null, "plain");
			else if(mode == 2)
				writeHtmlPart(body, entity);
			else {
				MimeMultipart multipart = new MimeMultipart(session, "alternative");

				MimeBodyPart plainPart = new MimeBodyPart(session);
				plainPart.setContent(body.plainText(), null, "plain");
				multipart.addPart(plainPart);

				MimeBodyPart htmlPart = new MimeBodyPart(session);
				writeHtmlPart(body, htmlPart);
				multipart.addPart(htmlPart);

				entity.setBody(multipart);
			}
		}

		/**
		 * With no inline files, the HTML goes straight into target. Otherwise it becomes
		 * multipart/related: the HTML first, then each inline attachment, so images referenced by
		 * Content-ID travel with it.
		 */
		public final void writeHtmlPart(QuoteUtils.BodyText body, MimeEntity target) {
			if(attachments.inlineFiles.isEmpty()) {
				target.setContent(body.text, null, "html");
				return;
			}

			MimeMultipart relatedMultipart = new MimeMultipart(session, "related");
			MimeBodyPart htmlPart = new MimeBodyPart(session);
			htmlPart.setContent(body.text, null, "html");
			relatedMultipart.addPart(htmlPart);
			for(Object att0: attachments.inlineFiles) {
				Attachment att = (Attachment)att0;
				if(att.isInline()) relatedMultipart.addPart(new AttachmentPart(session, att, true));
			}

			target.setBody(relatedMultipart);
		}

		@Override
		public int getSizeLimit() {
			return MailMessage.this.size;
		}

		public MailMessage getMessage() {
			return MailMessage.this;
		}

		/**
		 * The pkcs7-mime data for an encrypted message. The inner content is encrypted only when
		 * the data is written, so it can be filled after construction.
		 */
		public static class EncryptedPart extends SmimePart {
			public final MimeBodyPart content;
			public final CmsEnvelope.Builder envelope;

			public EncryptedPart(MimeBodyPart content, CmsEnvelope.Builder envelope) {
				super(content, new ContentType("application", "pkcs7-mime"));
				this.content = content;
				this.envelope = envelope;
			}

			@Override
			public void writeData(OutputStream out) throws IOException {
				try {
					// The envelope is encrypted while writing. On a security error it logs and
					// throws an IOException.
					out.write(envelope.encrypt(content).getEncoded());
				} catch(GeneralSecurityException e) {
					AppUtils.logError(e.getMessage());
					throw new IOException(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * The detached pkcs7-signature part. The signer is set up in the constructor, but the
	 * signature is computed only when the body stream is opened.
	 */
	public static class SignedPart extends MimeBodyPart	{
		/**
		 * Supplies the signature as this part's body. It is also the content source that signs,
		 * through writeTo, the bytes of the signed entity.
		 */
		public class SignedBodySource implements Body, ContentSource  {
			public final MimeEntity content;

			public SignedBodySource(MimeEntity entity) {
				content = entity;
			}

			@Override
			public ContentType getContentType() {
				ContentType b = new ContentType("application", "pkcs7-signature");
				b.setParam("name", "smime.p7s");
				return b;
			}

			@Override
			public InputStream openStream() throws IOException {
				try {
					// The signature is computed only when the stream is opened, over whatever
					// writeTo emits. On a security error it logs and throws an IOException.
					byte[] encoded = SignedPart.this.signer.sign(this, false).toBytes();
					return new ByteArrayInputStream(encoded);
				} catch(GeneralSecurityException e) {
					AppUtils.logError(e.getMessage());
					throw new IOException(e.getMessage(), e);
				}
			}

			@Override
			public void writeTo(OutputStream out) throws IOException {
				content.writeTo(out);
			}
		}

		public final CmsSigner.Builder signer = new CmsSigner.Builder();


		public SignedPart(MailSession s, MimeEntity content, CertificateStore.PrivateCertEntry entry) {
			super(s);

			try {
				setBodySource(new SignedBodySource(content));
				setFileName("smime.p7s");
				setHeader("Content-Description", "S/MIME Cryptographic Signature");

				// The certificate chain goes into a standard "Collection" CertStore, so the chain
				// is embedded in the signature.
				CollectionCertStoreParameters ccp = new CollectionCertStoreParameters(Arrays.asList(entry.chain));
				CertStore certs = CertStore.getInstance("Collection", ccp);
				// The signer certificate is identified by its issuer name and serial number, which
				// is also carried in the signing certificate attribute.
				IssuerAndSerial sid = new IssuerAndSerial(new X500Name(entry.certificate.getIssuerDN().getName()), entry.certificate.getSerialNumber());
				AbstractCollection entries = new AttributeList.Entries();
				entries.add(new ContentTypeAttribute(new SmimeCapabilities()));
				entries.add(new SigningCertificateAttribute(sid));
				signer.addSigner(entry.privateKey, entry.certificate, new SignedAttributeTable.Builder(entries), null);
				signer.addCertificates(certs);
			} catch(Throwable thr) {
				// rethrow never returns. The throw statement only marks this path as ending, so
				// any failure reaches the caller unwrapped.
				throw rethrow(thr);
			}
		}

		// rethrows any exception, checked ones included, unchanged
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			// The cast to T is erased at runtime, so no check happens and checked exceptions pass
			// through without being declared.
			throw (T) thrown;
		}
	}
}
