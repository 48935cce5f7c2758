/*
 * Shows a message's details in a dialog as one styled SpannableStringBuilder: folder path,
 * subject, addresses, date, ids, size, and red debug-only fields. The action passes only the row
 * id, and onCreate reloads the message from it. For a saved, syncable message, a reload item
 * starts HeadersFetchTask, which asks the server for the message's full header list and stores it
 * in headers. When the task unregisters, the text is rebuilt with those headers added in smaller
 * type. The task field is shared between the dialog and the fetch, so that onDestroyView can
 * cancel a fetch that is still running.
 */
package app.actions;

import app.actionbar.ActionItemBar;
import mail.InternetHeaders;
import mail.MailException;
import mail.MailStore;
import app.task.MailTask;
import app.util.AppUtils;
import app.util.BaseDialogFragment;
import app.util.EmailAddress;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elnerel.PM.CoreObjects.BackgroundTask;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.R;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MessageHeadersAction extends Dialogs {
	private final Message2 item;

	public MessageHeadersAction(Fragment f, Message2 m) {
		super(f, R.string.msg_headers, R.drawable.ic_type_page);
		this.item = m;
	}

	@Override
	public void run() {
		// Only the row id goes into the arguments. The dialog looks the message up again in onCreate, so
		// it can be rebuilt from its arguments alone.
		final MessageHeadersDialog d = new MessageHeadersDialog(item.rowId);
		showDialog(fragment.getFragmentManager(), d);
	}

	static public final class MessageHeadersDialog extends BaseDialogFragment {
		private MailMessage message;
		private TextView headersView;
		private BackgroundTask task;
		private Collection headers;

		/**
		 * The bold span covers only the range just appended, from the old length to the new
		 * length; the builder is returned so a call can be chained onto it.
		 */
		private static SpannableStringBuilder appendBold(SpannableStringBuilder ss, String s) {
			int start = ss.length();
			ss.append(s);
			ss.setSpan(new StyleSpan(Typeface.BOLD), start, ss.length(), 0);
			return ss;
		}

		/**
		 * The red span covers both title and value. If value is null, appendField adds nothing and
		 * the span is zero-length.
		 */
		static private void appendHighlighted(SpannableStringBuilder ss, String title, CharSequence value) {
			int start = ss.length();
			appendField(ss, title, value);
			ss.setSpan(new ForegroundColorSpan(Color.RED), start, ss.length(), 0);
		}

		static private void appendField(SpannableStringBuilder ss, String hdr, CharSequence value) {
			// A null value drops the whole line, title included; an empty string still prints
			// "Title: ".
			if (value == null) return;
			appendBold(ss, hdr).append(": ");
			ss.append(value).append('\n');
		}

		static private void appendAddresses(SpannableStringBuilder ss, String hdr, EmailAddress[] addr) {
			if (addr == null) return;
			// Joins the addresses with ", ". An empty array yields "", which still prints the
			// title with an empty value.
			String s = "";
			for (EmailAddress a: addr) {
				if (s.length() > 0) s += ", ";
				s += a.toString();
			}
			appendField(ss, hdr, s);
		}

		@Override public void onDestroyView() {
			super.onDestroyView();
			// The task is copied to a local first because detach sets the field to null.
			BackgroundTask t = task;
			if (t != null) t.cancel();
		}

		void populateHeaders() {
			final FragmentActivity ctx = getActivity();
			SpannableStringBuilder ss = new SpannableStringBuilder();
			if (message.getFolder() != null) {
				StringBuilder sb = new StringBuilder();
				for (String p: message.getFolder().getPathNames(true)) {
					// Joins the path names with '/'; for example, names "INBOX" and "Work" give
					// "INBOX/Work".
					if (sb.length() > 0) sb.append("/");
					sb.append(p);
				}
				appendField(ss, getString(R.string.folder), sb);
			}

			appendField(ss, getString(R.string.subject), message.subject);
			if (message.fromAddress != null) {
				appendField(ss, getString(R.string.from), message.fromAddress.toString());
			}
			appendAddresses(ss, getString(R.string.to), message.toAddresses);
			appendAddresses(ss, "Cc", message.ccAddresses);
			appendAddresses(ss, "Bcc", message.bccAddresses);

			long time = message.getSentMillis();
			String date = app.getFolderText(time) + "  " + app.formatDateShort(time);
			appendField(ss, getString(R.string.date), date);

			if (message.replyToAddress != null) appendField(ss, "Reply-To",  message.replyToAddress.toString());
			// Because the right operand is a String, the char concatenates as text, giving <id>.
			if (message.messageId != null) appendField(ss, "Message-ID", '<' + message.messageId + '>');
			appendField(ss, "References", message.getReferencesText());
			appendField(ss, getString(R.string.size), AppUtils.formatSize(ctx, message.size));
			// Internal ids are shown, highlighted in red, only in debug builds.
			if (app.isDebugBuild()) {
				if (message.isSaved()) {
					appendHighlighted(ss, "dbId",  String.valueOf(message.rowId));
					// Accounts where isSelectableFolder is true use the numeric UID; other
					// accounts show the string UID, and skip it when it is null.
					if (message.getAccount().isSelectableFolder()) {
						appendHighlighted(ss, "UID",  String.valueOf(message.getUidInt()));
					} else {
						String uid = message.getUid();
						if (uid != null) appendHighlighted(ss, "UID",  uid);
					}
				}
				if (message.hasPendingAttachments()) {
					appendHighlighted(ss, "Inline attachments", String.valueOf(message.getAttachments().inlineFiles.size()));
				}
			}
			if (headers != null) {
				ss.append('\n');
				// The empty value prints a bold "Headers: " line that acts as a section title.
				appendField(ss, getString(R.string.headers), "");
				// Marks where the raw header lines begin, so the 0.8 size span applies to them
				// only.
				int start = ss.length();
				for (InternetHeaders.Header r: (Collection<InternetHeaders.Header>)headers) {
					appendField(ss, r.name, r.getValue());
				}
				ss.setSpan(new RelativeSizeSpan(0.8f), start, ss.length(), 0);
			}
			headersView.setText(ss);
		}

		@Override protected void initDialog(AlertDialog dialog) {
			// message is null when the lookup in onCreate found nothing; the dialog then gets no
			// content.
			if (message == null) return;

			ViewGroup v = (ViewGroup)dialog.getLayoutInflater().inflate(R.layout.fragment_message_headers, null);
			headersView = v.findViewById(R.id.headers);
			setIconAndTitle(dialog, R.drawable.ic_type_page, R.string.message_details);
			dialog.setView(v);

			populateHeaders();
			// The reload item is offered only when headers have not been fetched yet and the
			// message is both syncable and saved.
			if (headers == null && message.isSyncable() && message.isSaved()) {
				itemBar.setItems(new ActionItemBar.ItemList(new ActionItemBar.BarItem[] {
					new ActionItemBar.RunnableItem(R.string.headers, R.drawable.ic_reload) {
						public void run() {
							// Clearing the items removes the button, so the fetch cannot be
							// started twice. The HeadersFetchTask constructor queues the task
							// itself.
							itemBar.setItems(null);
							task = new HeadersFetchTask();
							itemBar.setSubtitle("Getting headers...");
						}
					}
				}));
			}
		}

		class HeadersFetchTask extends MailTask {

			protected HeadersFetchTask() {
				// Constructing the task also adds it to the message's queue and enqueues it on the
				// account, so creating it is enough to start it.
				super(MessageHeadersDialog.this.message.getAccount(), MessageHeadersDialog.this.message.getFolder());
				MessageHeadersDialog.this.message.add(this);
				account.enqueue(this);
			}

			/**
			 * Clearing task means onDestroyView never cancels a task that has already ended.
			 */
			@Override protected void detach() {
				super.detach();
				if (itemBar != null) itemBar.setSubtitle(null);
				task = null;
			}

			@Override protected boolean runWork(MailStore ms) throws MailException {
				mail.Folder folder = getStore(ms);

				// Queries the single message. A null first result means the server no longer has
				// it, and a MailException is thrown.
				List fetchedMessage = MailTask.queryMessages(folder, Collections.singletonList(MessageHeadersDialog.this.message), true);
				mail.Message2 ms0 = (mail.Message2) fetchedMessage.get(0);
				if (ms0 == null) throw new MailException("Message doesn't exist on server.");

				// Sets the shared field that populateHeaders reads after unregister.
				headers = ms0.getAllHeaders();
				return true;
			}

			@Override public BackgroundTask.TaskQueue getQueue() {
				// Returns the same queue that the constructor added the task to.
				return MessageHeadersDialog.this.message;
			}

			@Override public CharSequence getTitle() {
				return app.getString(R.string.download_headers);
			}

			@Override public void unregister() {
				detach();
				// Redraws with the fetched headers. This is skipped when getDialog() is null.
				if (MessageHeadersDialog.this.getDialog() != null) populateHeaders();
			}
		}

		public MessageHeadersDialog() {}

		@Override public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Reads the "id" argument written by the package-private constructor.
			long id = getArguments().getLong("id");
			message = app.loadMessage(id);
			// When no message has this id, dismiss() is called and message stays null.
			if (message == null) dismiss();
		}

		MessageHeadersDialog(long id) {
			Bundle args = new Bundle();
			// The bundle is passed before the id is put in, which still works because the same
			// Bundle object holds the value.
			setArguments(args);
			args.putLong("id", id);
		}

	}




}
