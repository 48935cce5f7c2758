/*
 * Runs the message editor over a message that already sits in the outbox, found by the row id in
 * its start intent together with the account and identity index the outbox remembers for it. A
 * message from anywhere else first goes through MessageCreator, which builds a copy in the outbox
 * in the background, remembers its account and identity there and only then starts this activity.
 * onCreate fills the recipient rows, subject, attachment list and rich-text editor from the
 * message, and saveMessage writes them back. Save, send and back all run saveMessage; send then
 * clears the draft flag and refreshes the outbox, and delete removes the message from it.
 * ComposeAction is the menu item that picks between opening in place and copying.
 */
package com.elnerel.PM.Fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import app.actionbar.ActionItemBar;
import app.actionbar.MenuPopup;
import app.actionbar.ToolbarPopup;
import app.base.MimeTypes;
import app.cert.CertificateStore;
import app.html.HtmlEncoder;
import app.task.RefreshTask;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.ContactViewHolder;
import app.util.EmailAddress;
import app.util.QuoteUtils;

import com.elnerel.PM.CoreObjects.AbstractFolder;
import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.AccountFolder;
import com.elnerel.PM.CoreObjects.Attachment;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.Identity;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.CoreObjects.Signature;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;
import com.selrevan.RichTextEditor.RichTextEditor;

import mail.AddressParser;
import mail.MessagePart;
import app.task.BodyDownloadTask;
import app.task.DownloadAttachmentsTask;

/**
 * Writes a message: recipients as chips, subject, a rich-text body with the signature,
 * attachments, the sending identity and the S/MIME choices. While it is edited the message is a
 * draft in the outbox, which remembers its account and identity; send takes the draft flag off
 * and lets the outbox send it, and back keeps it as a draft.
 * <p>
 * Action codes: 0 new, 1 reply, 2 forward, 3 reply to all, 4 edit a draft, 5 edit as new.
 */
public class ComposeActivity extends BaseActivity {
	/**
	 * Intent extra names shared by createIntent, onCreate and send, so all three must use the same
	 * keys.
	 */
	static final String EXTRA_MESSAGE_ID = "messageId";
	static final String EXTRA_SOURCE_ID = "sourceId";
	static final String EXTRA_ACTION = "action";
	/**
	 * Request code for the file picker started by the attach item; onActivityResult acts only on
	 * this code.
	 */
	static final int REQUEST_ATTACH = 1;
	/** Message flags: draft, seen, local to this device, signed and encrypted. */
	static final int DRAFT = 0x04, SEEN = 0x10, HAS_ATTACHMENTS = 0x100, LOCAL = 0x2000, SIGNED = 0x4000000, ENCRYPTED = 0x1000000, ENCRYPT_MASK = 0x3000000;

	/**
	 * Indexed by the action code 0 to 5, in the same order as ACTION_ICONS below.
	 */
	private static final int[] ACTION_TITLES = {R.string.write_email, R.string.reply, R.string.forward, R.string.reply_all, R.string.edit, R.string.edit_as_new};
	private static final int[] ACTION_ICONS = {R.drawable.compose, R.drawable.ic_arrow_back, R.drawable.ic_forward, R.drawable.ic_conversation, R.drawable.cmd_edit, R.drawable.ic_menu_edit};

	/**
	 * Set in onCreate; once onCreate gets past its checks this is a message of the outbox with a
	 * remembered position.
	 */
	MailMessage message;
	/**
	 * The sending account, taken from the outbox position in onCreate and replaced when another
	 * identity is picked.
	 */
	Account account;
	/**
	 * Index 0 is To, 1 is Cc and 2 is Bcc; saveMessage reads them back in that order.
	 */
	final RecipientRow[] rows = new RecipientRow[3];
	EditText subjectView;
	RichTextEditor bodyView;
	TextView fromView;
	ViewGroup attachmentsView;
	/** The message's files; inline parts of the body are not listed. */
	final Attachment.AttachmentList attachments = new Attachment.AttachmentList();
	/**
	 * Their checked states are what saveMessage turns into the SIGNED and ENCRYPTED flags.
	 */
	ActionItemBar.CheckableItem signItem, encryptItem;

	/**
	 * message must not be null since its row id is always put; without a source no source id is
	 * put and send later reads 0 for it.
	 */
	static Intent createIntent(Context context, MailMessage message, MailMessage source, int action) {
		Intent intent = new Intent(context, ComposeActivity.class);
		intent.putExtra(EXTRA_MESSAGE_ID, message.rowId);
		if (source != null)
			intent.putExtra(EXTRA_SOURCE_ID, source.rowId);
		intent.putExtra(EXTRA_ACTION, action);
		return intent;
	}

	/**
	 * Opens a message in the composer: one of the outbox as it is, taken back from sending, any
	 * other (a draft on the server, or a message of a virtual folder) as a copy in the outbox.
	 * While the outbox is sending, its messages can't be opened, and then the result is false.
	 */
	public static boolean startCompose(AbstractFolder account, Activity activity, MailMessage message, int action) {
		// Anything outside the outbox is copied by MessageCreator; true comes back before the copy
		// exists, so a later failure shows only as its onError toast.
		if (!message.getFolder().isOutbox()) {
			new MessageCreator(account, activity, message, action);
			return true;
		}
		// A running RefreshTask is the outbox sending, so its messages stay untouched until it
		// ends.
		if (message.getFolder().getCurrent() instanceof RefreshTask)
			return false;
		// a draft again, so the outbox doesn't send it while it is edited
		message.setFlag(DRAFT, true);
		// No source is passed, so sending this message later marks no other message as answered or
		// forwarded.
		activity.startActivity(createIntent(activity, message, null, action));
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives id 0.
		message = app.loadMessage(getIntent().getLongExtra(EXTRA_MESSAGE_ID, 0));
		// The pair's first element is the account the outbox remembered for this message.
		Pair position = message == null || !message.getFolder().isOutbox() ? null : app.getOutbox().findPosition(message);
		// Without a message in the outbox and an account for it, the activity closes before any
		// view is built.
		if (position == null || position.first == null) {
			finish();
			return;
		}
		account = (Account) position.first;
		setContentView(R.layout.compose);

		fromView = (TextView) findViewById(R.id.compose_from);
		fromView.setOnClickListener(v -> showIdentityMenu(v));
		ViewGroup recipients = (ViewGroup) findViewById(R.id.compose_recipients);
		int[] labels = {R.string.to, R.string.cc, R.string.bcc};
		EmailAddress[][] addresses = {message.toAddresses, message.ccAddresses, message.bccAddresses};
		// The rows are built in To, Cc, Bcc order; a null address array just leaves that row
		// without chips.
		for (int i = 0; i < 3; i++) {
			View rowView = getLayoutInflater().inflate(R.layout.compose_recipient_row, recipients, false);
			((TextView) rowView.findViewById(R.id.compose_row_label)).setText(labels[i]);
			recipients.addView(rowView);
			rows[i] = new RecipientRow(this, rowView);
			if (addresses[i] != null)
				for (EmailAddress a : addresses[i])
					rows[i].addChip(a);
		}
		subjectView = (EditText) findViewById(R.id.compose_subject);
		subjectView.setText(message.subject);

		attachmentsView = (ViewGroup) findViewById(R.id.compose_attachments);
		// showAttachment also adds each file to attachments, so the list starts with the stored
		// files and saveMessage's HAS_ATTACHMENTS test sees them.
		for (Attachment a : message.getAttachments().files)
			showAttachment(a);

		bodyView = (RichTextEditor) findViewById(R.id.compose_body);
		// The text menu's listener adds nothing of its own; the editor takes the bar through
		// initialize.
		ActionItemBar textMenu = new ActionItemBar(this, (ViewGroup) findViewById(R.id.compose_text_menu), null, new ActionItemBar.ItemListenerAdapter() {
		});
		textMenu.setItems(bodyView.buildTextMenuItems());
		bodyView.initialize(this, textMenu);
		// A message without a body leaves the editor empty; an html body goes through
		// setTextFromHtml, a plain one through setText.
		QuoteUtils.BodyText body = message.hasBody() ? message.getBody() : null;
		if (body != null) {
			if (body.html)
				bodyView.setTextFromHtml(body.text);
			else
				bodyView.setText(body.text);
		}
		// The bar creates signItem, which updateIdentity uses, so this call has to come first.
		setupActionBar(getIntent().getIntExtra(EXTRA_ACTION, 0));
		updateIdentity();
	}

	private void setupActionBar(int action) {
		ToolbarPopup bar = new ToolbarPopup(this, (ViewGroup) findViewById(R.id.compose_toolbar), new ActionItemBar.ItemListenerAdapter() {
			@Override
			public void onNavigateUp() {
				onBackPressed();
			}
		});
		bar.setDisplayHomeAsUpEnabled(true);
		// An action code outside 0 to 5 falls back to the title of a new message.
		bar.setTitle(ACTION_TITLES[action < 0 || action >= ACTION_TITLES.length ? 0 : action]);
		signItem = new ActionItemBar.CheckableItem(R.string.signed, R.drawable.ic_signed);
		// Both items start from the flags already stored on the message.
		signItem.checked = message.isSigned();
		encryptItem = new ActionItemBar.CheckableItem(R.string.encrypted, R.drawable.i_padlock_24dp);
		encryptItem.checked = message.isEncrypted();
		bar.setItems(new ActionItemBar.ItemList(
			new ActionItemBar.RunnableItem(R.string.send, R.drawable.ic_email) {
				@Override
				public void run() {
					send();
				}
			},
			new ActionItemBar.RunnableItem(R.string.attach, R.drawable.ic_attachment) {
				@Override
				public void run() {
					// Any openable content type may be picked; the chosen uri comes back in
					// onActivityResult under REQUEST_ATTACH.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					startActivityForResult(Intent.createChooser(intent, getString(R.string.attach)), REQUEST_ATTACH);
				}
			},
			new ActionItemBar.RunnableItem(R.string.save, R.drawable.ic_save) {
				@Override
				public void run() {
					// Save only stores the message; it stays a draft in the outbox.
					saveMessage();
					app.showToastResource(R.string.saved);
				}
			},
			signItem,
			encryptItem,
			new ActionItemBar.RunnableItem(R.string.delete, R.drawable.delete) {
				@Override
				public void run() {
					discard();
				}
			}));
	}

	/** Shows the sending identity; signing is offered only with the account's own certificate. */
	void updateIdentity() {
		// The shown sender is the message's fromAddress, which setIdentity replaces.
		fromView.setText(getString(R.string.from) + ": " + message.fromAddress.format(true));
		// When the account has no private certificate the item is hidden, and saveMessage then
		// stores no SIGNED flag even if the item was checked.
		signItem.setVisible(account.hasPrivateCert());
	}

	/** The identities of every enabled account; one picked sends the message from it. */
	void showIdentityMenu(View anchor) {
		ActionItemBar.ItemList items = new ActionItemBar.ItemList();
		// Identities of every enabled account are listed, not only the current account's, so a
		// pick may switch the account.
		for (final Account a : app.accounts) {
			if (!a.enabled)
				continue;
			List ids = Identity.listForAccount(a, true);
			for (int i = 0; i < ids.size(); i++) {
				final Identity id = (Identity) ids.get(i);
				// The position in the account's identity list is what the outbox remembers next to
				// the account's row id, as build does for a new draft.
				final int index = i;
				items.add(new ActionItemBar.RunnableItem(id.toString(), R.drawable.ic_identities) {
					@Override
					public void run() {
						// account has to change before updateIdentity so that the sign item
						// follows the new account's certificate.
						account = a;
						setIdentity(message, id);
						app.getOutbox().rememberPosition(message, a.rowId, index);
						updateIdentity();
					}
				});
			}
		}
		new MenuPopup(this, items, null, anchor).show();
	}

	static void setIdentity(MailMessage m, Identity id) {
		// An empty identity name gives an address without a name, and an empty reply-to gives no
		// reply-to address at all.
		m.fromAddress = new EmailAddress(TextUtils.isEmpty(id.name) ? null : id.name, id.email);
		m.replyToAddress = TextUtils.isEmpty(id.replyTo) ? null : new EmailAddress(null, id.replyTo);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or a result without a uri adds nothing.
		if (requestCode == REQUEST_ATTACH && resultCode == RESULT_OK && data != null && data.getData() != null)
			addAttachment(data.getData());
	}

	/** Stores a copy of the file that uri names as one of the message's attachments. */
	void addAttachment(final Uri uri) {
		final ContentResolver resolver = getContentResolver();
		// The attachment reads its data straight from the picked uri, which copyAttachment reads
		// to make the stored copy.
		Attachment a = new Attachment(message) {
			@Override
			public InputStream openInputStream() throws IOException {
				return resolver.openInputStream(uri);
			}
		};
		a.storage = 1;
		// A content uri gets the provider's display name; any other uri uses its last path
		// segment, e.g. "a.pdf" from a uri ending in "/docs/a.pdf".
		a.fileName = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? AppUtils.getDisplayName(resolver, uri) : uri.getLastPathSegment();
		a.mimeType = resolver.getType(uri);
		// When the resolver gives no usable type, the type is looked up from the lower-cased file
		// name, so "Report.PDF" is looked up as "report.pdf".
		if (!AppUtils.isMimeType(a.mimeType) && a.fileName != null)
			a.mimeType = MimeTypes.getMimeTypeFromFileName(a.fileName.toLowerCase(Locale.US));
		try {
			// Only the copy returned here is listed; when copying throws, the error text is shown
			// as a toast and nothing is added.
			showAttachment(Attachment.copyAttachment(message, a, null));
		} catch (IOException e) {
			app.showToast(e.getMessage());
		}
	}

	void showAttachment(final Attachment a) {
		// Every shown attachment is also in attachments, and the delete item below removes it from
		// both.
		attachments.add(a);
		final TextView view = (TextView) getLayoutInflater().inflate(R.layout.compose_attachment, attachmentsView, false);
		// A negative size shows the file name alone; otherwise the size follows in short form
		// after the name.
		int size = a.getSize();
		view.setText(size < 0 ? a.fileName : a.fileName + " (" + Formatter.formatShortFileSize(this, size) + ")");
		// A click offers one delete item, which drops the attachment from the list and the view
		// and then deletes it through delete2.
		view.setOnClickListener(v -> new MenuPopup(this, new ActionItemBar.ItemList(new ActionItemBar.RunnableItem(R.string.delete, R.drawable.delete) {
			@Override
			public void run() {
				attachments.remove(a);
				attachmentsView.removeView(view);
				a.delete2();
			}
		}), null, v).show());
		attachmentsView.addView(view);
	}

	/** Writes the recipients, subject, body and S/MIME choices to the message. */
	void saveMessage() {
		// Typed text not yet turned into chips is committed first; text that fails to parse stays
		// in its input and is not saved.
		for (RecipientRow row : rows)
			row.commitInput();
		message.toAddresses = rows[0].getAddresses();
		message.ccAddresses = rows[1].getAddresses();
		message.bccAddresses = rows[2].getAddresses();
		message.subject = subjectView.getText().toString();
		// The send time is set again on each save.
		message.sentSeconds = (int) (System.currentTimeMillis() / 1000);
		message.saveToDatabase();
		message.setBody(new QuoteUtils.BodyText(bodyView.getHtml(false), true));
		// E.g. sign shown and checked, encrypt unchecked, one file: flags 0x4000100 under mask
		// 0x7000100, so SIGNED and HAS_ATTACHMENTS are set and both ENCRYPT_MASK bits are cleared.
		int flags = (signItem.isVisible() && signItem.checked ? SIGNED : 0) | (encryptItem.checked ? ENCRYPTED : 0) | (attachments.isEmpty() ? 0 : HAS_ATTACHMENTS);
		message.updateFlagsInDb(flags, SIGNED | ENCRYPT_MASK | HAS_ATTACHMENTS);
		// The size is recomputed from the message's attachments after the body is stored.
		message.updateSize(message.getAttachments());
	}

	/**
	 * Saves the message and hands it to the outbox, which sends it through the account's SMTP
	 * server; the message that was replied to or forwarded gets marked so.
	 */
	void send() {
		// The recipients, body and flags are stored before the draft flag is cleared, so the
		// outbox sends what is on screen.
		saveMessage();
		message.setFlag(DRAFT, false);
		int action = getIntent().getIntExtra(EXTRA_ACTION, 0);
		// Without a source id this loads id 0; the source counts only when that load returns a
		// message.
		MailMessage source = app.loadMessage(getIntent().getLongExtra(EXTRA_SOURCE_ID, 0));
		// Only reply, forward and reply to all mark their source; new messages and the edits leave
		// it as it was.
		if (source != null && action >= 1 && action <= 3) {
			// 0x01 answered, 0x20 forwarded
			source.setFlag(action == 2 ? 0x20 : 0x01, true);
			// Pushes the changed flag of the source's folder, presumably to its server.
			source.getFolder().uploadFolder();
		}
		// refresh2 is what starts the outbox sending the message that is no longer a draft.
		app.getOutbox().refresh2();
		finish();
	}

	void discard() {
		// The message is removed through the outbox's own delete, then the composer closes.
		app.getOutbox().deleteMessages(Collections.singletonList(message));
		finish();
	}

	/** Back keeps the message as a draft in the outbox. */
	@Override
	public void onBackPressed() {
		// Saving runs before super.onBackPressed, which closes the activity, so nothing typed is
		// lost.
		saveMessage();
		super.onBackPressed();
	}

	/** One of the To, Cc and Bcc rows: a chip for each address, and the input for more. */
	public static class RecipientRow {
		/**
		 * The owning composer, used for inflating chip views, looking up certificates and checking
		 * for duplicate recipients.
		 */
		public final ComposeActivity activity;
		public final AutoCompleteTextView input;
		final ViewGroup chipsView;
		/**
		 * Chips in screen order; getAddresses and hasRecipient read this list, not the views.
		 */
		final List<RecipientChip> chips = new ArrayList<>();

		RecipientRow(final ComposeActivity activity, View rowView) {
			this.activity = activity;
			chipsView = (ViewGroup) rowView.findViewById(R.id.compose_row_chips);
			input = (AutoCompleteTextView) rowView.findViewById(R.id.compose_row_input);
			// suggestions leave out the addresses already chosen; those with a certificate are
			// marked
			Set<String> known = new HashSet<>();
			// Lower-cased addresses that have a public certificate, handed to the adapter so those
			// suggestions can be marked.
			for (Object e : activity.app.syncHelper.getPublicCerts())
				known.add(((CertificateStore.PublicCertEntry) e).email.toLowerCase(Locale.US));
			// The filter asks the composer, so an address chosen in any of the three rows is left
			// out of every row's suggestions.
			final ContactSuggestAdapter adapter = new ContactSuggestAdapter(activity, address -> !activity.hasRecipient(address), known);
			input.setAdapter(adapter);
			input.setOnItemClickListener((parent, view, position, id) -> {
				// A picked suggestion becomes a chip at once and the input is emptied for the next
				// address.
				addChip(adapter.getContactAt(activity, position));
				input.setText(null);
			});
			// a comma or semicolon ends an address, as does leaving the input
			input.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					int n = s.length();
					if (n > 0 && (s.charAt(n - 1) == ',' || s.charAt(n - 1) == ';'))
						commitInput();
				}
			});
			input.setOnFocusChangeListener((v, hasFocus) -> {
				if (!hasFocus)
					commitInput();
			});
			// Returning false lets the editor action go on to its default handling after the
			// commit.
			input.setOnEditorActionListener((v, actionId, event) -> {
				commitInput();
				return false;
			});
		}

		/**
		 * Turns the typed addresses into chips. Text that doesn't parse as addresses stays in the
		 * input.
		 */
		void commitInput() {
			String text = input.getText().toString().trim();
			while (text.endsWith(",") || text.endsWith(";"))
				text = text.substring(0, text.length() - 1).trim();
			if (text.isEmpty())
				return;
			List<MessagePart> parts;
			try {
				// A parse error leaves the text in the input untouched.
				parts = MessagePart.parseList(text, false);
			} catch (AddressParser.AddressParseException e) {
				return;
			}
			if (parts == null || parts.isEmpty())
				return;
			// All or nothing: if any parsed part isn't an email address no chip is added and the
			// whole text stays.
			for (MessagePart p : parts)
				if (!AppUtils.isEmail(p.getAddress()))
					return;
			for (MessagePart p : parts)
				addChip(new MessageBodyPart(p.getName(), p.getAddress(), 0, parts.size() == 1 ? text : p.toString(), null));
			// The input is cleared only after the chips exist.
			input.setText(null);
		}

		RecipientChip addChip(EmailAddress address) {
			RecipientChip chip = new RecipientChip(this, address);
			chips.add(chip);
			chipsView.addView(chip.view);
			return chip;
		}

		/**
		 * Removes the chip from both the list and the row's view so the two stay in step.
		 */
		static void removeChipOf(RecipientRow row, RecipientChip chip) {
			row.chips.remove(chip);
			row.chipsView.removeView(chip.view);
		}

		/** The chips' addresses, or null without any. */
		EmailAddress[] getAddresses() {
			// With no chips the message field is set to null rather than an empty array.
			if (chips.isEmpty())
				return null;
			EmailAddress[] a = new EmailAddress[chips.size()];
			for (int i = 0; i < a.length; i++) {
				// Only name and address are copied into new plain addresses, so what
				// MessageBodyPart adds to a chip's address isn't written to the message.
				EmailAddress c = chips.get(i).container;
				a[i] = new EmailAddress(c.name, c.address);
			}
			return a;
		}

		/** One address, shown as a chip; a click opens its menu. */
		public static class RecipientChip {
			public final RecipientRow row;
			public final EmailAddress container;
			final TextView view;

			RecipientChip(RecipientRow row, EmailAddress container) {
				this.row = row;
				this.container = container;
				view = (TextView) row.activity.getLayoutInflater().inflate(R.layout.compose_chip, row.chipsView, false);
				// A chip without a name shows the bare address; one with a name shows the
				// formatted name and address.
				view.setText(container.name == null ? container.address : container.format(true));
				view.setOnClickListener(v -> showMenu());
			}

			void showMenu() {
				boolean showCertificate;
				try {
					// A CertificateException is treated as having no certificate, so the menu just
					// leaves out its certificate item.
					showCertificate = row.activity.app.syncHelper.getPublicCert(container.address) != null;
				} catch (CertificateException e) {
					showCertificate = false;
				}
				// The chip menu's items are shown directly, with delete appended at the end.
				ActionItemBar.ItemList items = new ChipMenu(this, R.string.menu, R.drawable.menu, showCertificate).getSubmenu();
				items.add(new RemoveChipAction(this, R.string.delete, R.drawable.delete));
				new MenuPopup(row.activity, items, new EmptyDismissListener(this), view).show();
			}

			/** The contact the address was picked from, else the one holding the address, else 0. */
			static long getContactId(RecipientChip chip) {
				// A nonzero value in the chip's MessageBodyPart is taken as the contact id;
				// otherwise the contacts are searched by address.
				if (chip.container instanceof MessageBodyPart && ((MessageBodyPart) chip.container).length != 0)
					return ((MessageBodyPart) chip.container).length;
				ContactViewHolder.ContactMatch match = ContactViewHolder.queryContactByEmail(chip.row.activity, chip.container.address);
				return match == null ? 0 : match.contactId;
			}

			/** Opens the card of the chip's contact. */
			static void showContact(RecipientChip chip) {
				// Uses the id from getContactId; ChipMenu offers this item only when that id is
				// nonzero.
				Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, getContactId(chip));
				ContactsContract.QuickContact.showQuickContact(chip.row.activity, chip.view, contact, ContactsContract.QuickContact.MODE_LARGE, null);
			}

			/** Asks the contacts app to make a contact of the chip's name and address. */
			static void createContact(RecipientChip chip) {
				// SHOW_OR_CREATE_CONTACT with a mailto uri for the address; a name, when present,
				// is passed along for the new contact.
				Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("mailto:" + chip.container.address));
				if (chip.container.name != null)
					intent.putExtra(ContactsContract.Intents.Insert.NAME, chip.container.name);
				try {
					// Failing to start the contacts app, e.g. none installed, shows the
					// exception's message as a toast.
					chip.row.activity.startActivity(intent);
				} catch (Exception e) {
					chip.row.activity.app.showToast(e.getMessage());
				}
			}

			/** Copies the chip's name, or with address its address, to the clipboard. */
			static void copyText(RecipientChip chip, boolean address) {
				ClipboardManager cm = (ClipboardManager) chip.row.activity.getSystemService(Context.CLIPBOARD_SERVICE);
				// Called for the name only by the copy-name item, which appears only when the name
				// isn't null.
				cm.setPrimaryClip(ClipData.newPlainText(null, address ? chip.container.address : chip.container.name));
			}

			public static class ChipMenu extends ActionItemBar.SubmenuItem
			  {
			    /**
			     * The chip whose menu this is; every action below reaches it through its menu.
			     */
			    public final ComposeActivity.RecipientRow.RecipientChip chip;
			    /**
			     * Worked out once in showMenu from the certificate lookup and fixed for this menu.
			     */
			    public final boolean showCertificate;

			    public ChipMenu(ComposeActivity.RecipientRow.RecipientChip chip, int textId, int iconId, boolean showCertificate)
			    {
			      super(textId, iconId);
			      this.showCertificate = showCertificate;
			      this.chip = chip;
			    }

			    @Override
			    public ActionItemBar.ItemList getSubmenu()
			    {
			      ActionItemBar.ItemList items = new ActionItemBar.ItemList();
			      // Edit comes first in every chip menu.
			      items.add(new EditChipAction(this, R.string.editChip, R.drawable.edit_chip));
			      // A nonzero contact id gives the show-contact item. Zero gives add-contact instead, so
			      // exactly one of the two ever appears.
			      if (ComposeActivity.RecipientRow.RecipientChip.getContactId(chip) != 0L)
			        items.add(new RemoveAction(this, R.string.showContact, R.drawable.contact));
			      else
			        items.add(new EditAction(this, R.string.addContact, R.drawable.add_contact));
			      // The certificate item appears only when showMenu found a public certificate for
			      // the address.
			      if (showCertificate)
			        items.add(new CertificateAction(this, R.string.certificate, R.drawable.certificate));
			      // The copy-name item is offered only when the chip's container has a name.
			      if (chip.container.name != null)
			        items.add(new CheckedStateAction(this, R.string.copyName, R.drawable.copy));
			      // Copy address is offered for every chip.
			      items.add(new CheckedFlagAction(this, R.string.copyAddress, R.drawable.copy));
			      return items;
			    }

			    public static class EditChipAction extends ActionItemBar.RunnableItem
			      {
			        public final ChipMenu menu;

			        public EditChipAction(ChipMenu menu, int textId, int iconId)
			        {
			          super(textId, iconId);
			          this.menu = menu;
			        }

			        @Override
			        public void run()
			        {
			          // The chip is removed before its text is put back, so the address can be
			          // typed again without a duplicate chip.
			          ComposeActivity.RecipientRow.RecipientChip chip = menu.chip;
			          ComposeActivity.RecipientRow.removeChipOf(chip.row, chip);
			          EmailAddress container = chip.container;
			          // Starts from the bare address and takes the typed text instead when the
			          // chip kept it.
			          CharSequence text = container.address;
			          // prefer the text as it was originally entered, when known
			          if (container instanceof MessageBodyPart)
			          {
			            CharSequence sourceText = ((MessageBodyPart)container).text;
			            if (sourceText != null)
			              text = sourceText;
			          }
			          chip.row.input.setText(text);
			          AutoCompleteTextView input = menu.chip.row.input;
			          // Puts the cursor at the end of the restored text.
			          input.setSelection(input.length());
			        }
			      }

			    /**
			     * Menu action that opens the card of the menu's chip's contact.
			     */
			    public static class RemoveAction extends ActionItemBar.RunnableItem
			      {
			        public final ChipMenu menu;

			        public RemoveAction(ChipMenu menu, int textId, int iconId)
			        {
			          super(textId, iconId);
			          this.menu = menu;
			        }

			        @Override
			        public void run()
			        {
			          // Runs showContact for this menu's chip.
			          ComposeActivity.RecipientRow.RecipientChip.showContact(menu.chip);
			        }
			      }

			    /**
			     * Menu action that makes a contact of the menu's chip.
			     */
			    public static class EditAction extends ActionItemBar.RunnableItem
			      {
			        public final ChipMenu menu;

			        public EditAction(ChipMenu menu, int textId, int iconId)
			        {
			          super(textId, iconId);
			          this.menu = menu;
			        }

			        @Override
			        public void run()
			        {
			          // Runs createContact for this menu's chip.
			          ComposeActivity.RecipientRow.RecipientChip.createContact(menu.chip);
			        }
			      }

			    /**
			     * Copies the name of the menu's chip.
			     */
			    public static class CheckedStateAction extends ActionItemBar.RunnableItem
			      {
			        public final ChipMenu menu;

			        public CheckedStateAction(ChipMenu menu, int textId, int iconId)
			        {
			          super(textId, iconId);
			          this.menu = menu;
			        }

			        @Override
			        public void run()
			        {
			          // false selects the name for copying.
			          ComposeActivity.RecipientRow.RecipientChip.copyText(menu.chip, false);
			        }
			      }

			    /**
			     * Copies the address of the menu's chip.
			     */
			    public static class CheckedFlagAction extends ActionItemBar.RunnableItem
			      {
			        public final ChipMenu menu;

			        public CheckedFlagAction(ChipMenu menu, int textId, int iconId)
			        {
			          super(textId, iconId);
			          this.menu = menu;
			        }

			        @Override
			        public void run()
			        {
			          // true selects the address for copying.
			          ComposeActivity.RecipientRow.RecipientChip.copyText(menu.chip, true);
			        }
			      }

			    public static class CertificateAction extends ActionItemBar.RunnableItem
			      {
			        public final ChipMenu menu;

			        public CertificateAction(ChipMenu menu, int textId, int iconId)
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
			            // The certificate is looked up again by address when the item is run, not
			            // taken from showMenu.
			            CertificateStore.CertEntry certificateEntry = chip.row.activity.app.syncHelper.getPublicCert(chip.container.address);
			            CertificateInfoDialog viewer = new CertificateInfoDialog(certificateEntry.certificate, false);
			            viewer.show(menu.chip.row.activity.getSupportFragmentManager(), "Certificate Viewer");
			          }
			          catch (GeneralSecurityException e)
			          {
			            // Any security exception from the lookup or viewer setup ends in a toast
			            // showing its message.
			            menu.chip.row.activity.app.showToast(e.getMessage());
			          }
			        }
			      }
			  }

			public static class RemoveChipAction extends ActionItemBar.RunnableItem
			  {
			    public final ComposeActivity.RecipientRow.RecipientChip chip;

			    public RemoveChipAction(ComposeActivity.RecipientRow.RecipientChip chip, int textId, int iconId)
			    {
			      super(textId, iconId);
			      this.chip = chip;
			    }

			    @Override
			    public void run()
			    {
			      // Removes just this chip from its row; the message changes only when saveMessage
			      // runs.
			      ComposeActivity.RecipientRow.removeChipOf(this.chip.row, this.chip);
			    }
			  }

			/**
			 * Every callback is empty and the chip is not kept, so closing the menu does nothing
			 * extra.
			 */
			public static class EmptyDismissListener
			  implements MenuPopup.MenuListener
			{
			  public EmptyDismissListener(ComposeActivity.RecipientRow.RecipientChip chip)
			  {
			  }

			  @Override
			  public void onItemSelected(ActionItemBar.BarItem item)
			  {
			  }

			  @Override
			  public void onItemAction(ActionItemBar.BarItem item, View view, View other)
			  {
			  }

			  @Override
			  public void onDismiss()
			  {
			  }
			}
		}
	}

	/**
	 * Case-insensitive match over all three rows; rows still null while onCreate builds them are
	 * skipped.
	 */
	boolean hasRecipient(String address) {
		for (RecipientRow row : rows)
			if (row != null)
				for (RecipientRow.RecipientChip chip : row.chips)
					if (chip.container.address != null && chip.container.address.equalsIgnoreCase(address))
						return true;
		return false;
	}

	/**
	 * Opens the composer on a message: for reply, forward and the edits it waits for the source's
	 * body, then builds the draft in the outbox in the background (from the sending identity, with
	 * recipients, subject, quote, attachments and signature as the action asks), and starts the
	 * composer. onFinished follows, or onError with the reason.
	 */
	public static class MessageCreator {
		/**
		 * Taken from the activity, so it must be a ProfiMailApp.
		 */
		protected final ProfiMailApp app;
		protected final AbstractFolder account;
		protected final Activity activity;
		protected final MailMessage source;
		protected final int action;
		/** The source's body, once it is loaded. */
		protected QuoteUtils.BodyText sourceBody;

		/**
		 * The work starts from the constructor itself; creating the object is all a caller does.
		 */
		public MessageCreator(AbstractFolder account, Activity activity, MailMessage source, int action) {
			this.app = (ProfiMailApp) activity.getApplication();
			this.account = account;
			this.activity = activity;
			this.source = source;
			this.action = action;
			// A new message needs no source body and is built at once.
			if (source == null) {
				create(null);
				return;
			}
			source.loadBody(new BodyDownloadTask.BodyCallbacks() {
				@Override
				public void onBodyReady(Message2 m, QuoteUtils.BodyText body) {
					// forward and the edits fetch the attachments not yet downloaded first
					Attachment.AttachmentList missing = new Attachment.AttachmentList();
					// Only forward and the two edits take attachments along, so only they wait for
					// downloads.
					if (action == 2 || action == 4 || action == 5)
						for (Attachment a : source.getAttachments().getAll())
							if (!a.isDownloaded())
								missing.add(a);
					if (missing.isEmpty()) {
						create(body);
						return;
					}
					// create runs from unregister, i.e. once the download task ends;
					// getAttachments then takes just the attachments downloaded by that time.
					DownloadAttachmentsTask task = new DownloadAttachmentsTask(app, source, null, missing) {
						@Override
						public void unregister() {
							super.unregister();
							create(body);
						}
					};
					// The task is added to the source message and then queued on its account.
					source.add(task);
					source.getAccount().enqueue(task);
				}

				@Override
				public void onMissing(Collection attachments) {
				}

				@Override
				public void onError(String s) {
					// A failed body load ends as this creator's onError, by default a toast.
					MessageCreator.this.onError(s);
				}
			});
		}

		private void create(final QuoteUtils.BodyText sourceBody) {
			// build runs in doInBackground2; any exception becomes the error text, its message or
			// else its toString.
			new BackgroundTask("Compose") {
				MailMessage msg;
				String error;

				@Override
				protected void doInBackground2() {
					try {
						msg = build(sourceBody);
					} catch (Exception e) {
						error = e.getMessage() != null ? e.getMessage() : e.toString();
					}
				}

				@Override
				protected void onPostExecute() {
					// No message means build threw, so the error text is reported instead of
					// opening the composer.
					if (msg == null) {
						onError(error);
						return;
					}
					// The source goes into the intent so that send can mark it answered or
					// forwarded.
					activity.startActivity(createIntent(activity, msg, source, action));
					onFinished();
				}
			}.execute2();
		}

		/** The account the message goes out from: the given one, else the source's, else the default. */
		private Account resolveAccount() {
			// A folder that isn't an Account, such as the unified "All accounts" folder, falls
			// through to the next choice.
			if (account instanceof Account)
				return (Account) account;
			// A source in the outbox keeps the account the outbox remembered for it.
			if (source != null && source.getFolder().isOutbox()) {
				Account a = (Account) app.getOutbox().findPosition(source).first;
				if (a != null)
					return a;
			}
			return app.findDefaultAccount();
		}

		MailMessage build(QuoteUtils.BodyText sourceBody) throws IOException {
			this.sourceBody = sourceBody;
			Account acc = resolveAccount();
			// This message reaches the user through create's error path.
			if (acc == null)
				throw new IOException("No sending account found.");
			AccountFolder outbox = app.getOutbox();
			MailMessage msg = new MailMessage(outbox);
			List ids = Identity.listForAccount(acc, true);
			// A new message uses the account's first identity.
			int index = source == null ? 0 : findIdentity(ids);
			setIdentity(msg, (Identity) ids.get(index));
			// DRAFT keeps the outbox from sending the message until send clears it.
			int flags = DRAFT | SEEN | LOCAL;
			// Signing is on by default only when the settings ask for it and the account has a
			// private certificate.
			if (app.config.signMessages && acc.hasPrivateCert())
				flags |= SIGNED;
			if (app.config.encryptMessages)
				flags |= ENCRYPTED;
			msg.setFlags(flags);
			msg.sentSeconds = (int) (System.currentTimeMillis() / 1000);
			String email = msg.fromAddress.address;
			msg.messageId = UUID.randomUUID() + email.substring(email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
			if (source != null)
				fillFromSource(msg, ids);
			// The starting body comes from the source body loaded before, kept in sourceBody by
			// the first line of build.
			QuoteUtils.BodyText body = getBody(msg);
			msg.saveToDatabase();
			// The same account row id and identity index that onCreate reads back through
			// findPosition and that the identity menu rewrites.
			outbox.rememberPosition(msg, acc.rowId, index);
			// the outbox counts it, so its row shows in the account list
			outbox.scheduleSave();

			// A plain text body is converted with toHtml, since the editor works in HTML.
			String html = body == null ? "" : body.html ? body.text : toHtml(body.text);
			// The edits keep the source's body as it is and get no new signature.
			Signature signature = action == 4 || action == 5 ? null : findSignature(acc);
			if (signature != null) {
				String sig = "<br><br>" + signature.text;
				// A new message gets "<br><br>" and the signature after its body; replies and
				// forwards get "<br><br><br>" and the signature before the quote.
				html = action == 0 ? html + sig : "<br>" + sig + html;
				// Signature images are stored as attachments of the new message.
				if (signature.images != null)
					for (Signature.SignatureImage image : signature.images)
						Attachment.createFromSignatureImage(msg, image);
			}
			msg.setBody(new QuoteUtils.BodyText(html, true));
			Message2.AttachmentList attachments = getAttachments(msg);
			if (attachments != null) {
				// Every attachment, inline ones included, is copied, but HAS_ATTACHMENTS is set
				// only when there are files.
				for (Attachment a : attachments.getAll())
					Attachment.copyAttachment(msg, a, null);
				if (!attachments.files.isEmpty())
					msg.setFlag(HAS_ATTACHMENTS, true);
			}
			// The size is set once the body and attachments are all stored.
			msg.updateSize(msg.getAttachments());
			return msg;
		}

		/** The identity that received the source (that wrote it, for the edits), else the account's own. */
		private int findIdentity(List ids) {
			Set emails;
			// The edits look for the identity that wrote the source; the other actions look for
			// one it was sent to.
			if (action == 4 || action == 5) {
				emails = new HashSet();
				if (source.fromAddress != null && source.fromAddress.address != null)
					emails.add(source.fromAddress.address.toLowerCase(Locale.US));
			} else
				emails = source.getRecipientEmails();
			for (int i = 0; i < ids.size(); i++) {
				String e = ((Identity) ids.get(i)).email;
				// Case-insensitive; the first matching identity wins and no match gives index 0.
				if (e != null && emails.contains(e.toLowerCase(Locale.US)))
					return i;
			}
			return 0;
		}

		/** Recipients, subject and references from the source, as the action asks. */
		private void fillFromSource(MailMessage msg, List ids) {
			String subject = source.subject == null ? "" : source.subject;
			if (action == 1 || action == 3) {
				// Replies go to the reply-to address when the source has one, else to its sender.
				EmailAddress to = source.replyToAddress != null ? source.replyToAddress : source.fromAddress;
				if (to != null)
					msg.toAddresses = new EmailAddress[]{to};
				if (action == 3) {
					// everybody else the source went to, but not this account's identities
					Set<String> skip = new HashSet<>();
					for (Object id : ids)
						if (((Identity) id).email != null)
							skip.add(((Identity) id).email.toLowerCase(Locale.US));
					if (to != null && to.address != null)
						skip.add(to.address.toLowerCase(Locale.US));
					List<EmailAddress> cc = new ArrayList<>();
					for (EmailAddress[] list : new EmailAddress[][]{source.toAddresses, source.ccAddresses})
						if (list != null)
							for (EmailAddress a : list)
								if (a.address != null && skip.add(a.address.toLowerCase(Locale.US)))
									cc.add(a);
					if (!cc.isEmpty())
						msg.ccAddresses = cc.toArray(new EmailAddress[0]);
				}
				// The prefix test ignores case, so "RE: hi" stays as it is and "hi" becomes "Re:
				// hi".
				msg.subject = subject.regionMatches(true, 0, "Re:", 0, 3) ? subject : "Re: " + subject;
			} else if (action == 2) {
				// Likewise "fwd: x" is kept and "x" becomes "Fwd: x".
				msg.subject = subject.regionMatches(true, 0, "Fwd:", 0, 4) ? subject : "Fwd: " + subject;
			} else {
				// Any other action, the edits included, copies all recipients and the subject
				// unchanged.
				msg.toAddresses = source.toAddresses;
				msg.ccAddresses = source.ccAddresses;
				msg.bccAddresses = source.bccAddresses;
				msg.subject = source.subject;
				// Only a draft edit keeps the references; edit as new starts without them.
				if (action == 4)
					msg.references = source.references;
			}
			// The source's id is appended after its references, separated by a space, so
			// references "<a>" and id "<b>" give "<a> <b>".
			if ((action == 1 || action == 2 || action == 3) && source.messageId != null)
				msg.references = source.references == null ? source.messageId : source.references + ' ' + source.messageId;
		}

		/**
		 * The body the composer starts with: the quote of the source for reply and forward, the
		 * source's body for the edits, none for a new message.
		 */
		protected QuoteUtils.BodyText getBody(MailMessage msg) {
			if (source == null)
				return null;
			QuoteUtils.BodyText body = sourceBody;
			// A missing body gives an empty string; plain text goes through toHtml.
			String html = body == null ? "" : body.html ? body.text : toHtml(body.text);
			// The edits start from the source's body as it is, with no quote around it.
			if (action == 4 || action == 5)
				return new QuoteUtils.BodyText(html, true);
			String from = source.fromAddress == null ? "" : source.fromAddress.format(true).toString();
			// Date with year and time, formatted by the system for the current locale.
			String date = DateUtils.formatDateTime(app, source.getSentMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
			if (action == 2) {
				// Each header line is escaped before it goes into the HTML, so names with markup
				// characters show as text.
				StringBuilder sb = new StringBuilder("<br><br>").append(HtmlEncoder.escape(app.getString(R.string.forward_header))).append("<br>");
				sb.append(HtmlEncoder.escape(app.getString(R.string.from) + ": " + from)).append("<br>");
				sb.append(HtmlEncoder.escape(app.getString(R.string.date) + ": " + date)).append("<br>");
				sb.append(HtmlEncoder.escape(app.getString(R.string.subject) + ": " + (source.subject == null ? "" : source.subject))).append("<br>");
				// A To line is written only when the source has recipients there.
				if (source.toAddresses != null)
					sb.append(HtmlEncoder.escape(app.getString(R.string.to) + ": " + EmailAddress.joinAddresses(source.toAddresses, true))).append("<br>");
				return new QuoteUtils.BodyText(sb.append("<br>").append(html).toString(), true);
			}
			// A reply puts the quote header before the source body and wraps that body in a
			// blockquote.
			return new QuoteUtils.BodyText("<br><br>" + HtmlEncoder.escape(app.getString(R.string.quote_header, date, from)) + "<blockquote>" + html + "</blockquote>", true);
		}

		/** Forward and the edits take the source's attachments along, downloaded by then. */
		protected Message2.AttachmentList getAttachments(MailMessage msg) {
			Message2.AttachmentList list = new Message2.AttachmentList();
			// Only downloaded attachments are taken; the constructor fetched the missing ones
			// before build ran.
			if (source != null && (action == 2 || action == 4 || action == 5))
				for (Attachment a : source.getAttachments().getAll())
					if (a.isDownloaded())
						list.add(a);
			return list;
		}

		/**
		 * Runs after the composer was started; ComposeAction hooks onStarted here.
		 */
		protected void onFinished() {
		}

		protected void onError(String error) {
			// The default reaction to any failure is a toast with the reason.
			app.showToast(error);
		}

		private Signature findSignature(Account acc) {
			// A disabled signature gives none, whatever signatureId holds.
			if (!acc.isSignatureEnabled())
				return null;
			// The account's signatureId is matched against each signature's row id; no match gives
			// null.
			for (Signature s : Signature.loadAll(app))
				if (s.rowId == acc.signatureId)
					return s;
			return null;
		}
	}

	static String toHtml(String text) {
		// "\r\n" becomes "\n" first so each line break yields one "<br>", e.g. "x\r\ny" ends as
		// "x<br>y"; null gives "".
		return text == null ? "" : HtmlEncoder.escape(text).replace("\r\n", "\n").replace("\n", "<br>");
	}

	/**
	 * A menu item that opens the composer on a message with one of the action codes; onAction
	 * starts it, and onStarted runs once the composer opens.
	 */
	public static class ComposeAction extends ActionItemBar.RunnableItem {
		protected final AbstractFolder account;
		protected final Activity activity;
		protected final MailMessage message;
		protected final int action;

		public ComposeAction(AbstractFolder account, Activity activity, MailMessage message, int action) {
			// The action code indexes both arrays directly, so it has to be 0 to 5 here.
			super(ACTION_TITLES[action], ACTION_ICONS[action]);
			this.account = account;
			this.activity = activity;
			this.message = message;
			this.action = action;
		}

		@Override
		public void run() {
			onAction();
		}

		protected void onAction() {
			// A draft edit of an outbox message opens it in place; when the outbox is sending,
			// startCompose returns false and onStarted isn't called.
			if (action == 4 && message != null && message.getFolder().isOutbox()) {
				if (startCompose(account, activity, message, action))
					onStarted();
				return;
			}
			// Everything else is copied by a MessageCreator, whose onFinished calls onStarted once
			// the composer has been started.
			new MessageCreator(account, activity, message, action) {
				@Override
				protected void onFinished() {
					super.onFinished();
					onStarted();
				}
			};
		}

		protected void onStarted() {
		}
	}
}
