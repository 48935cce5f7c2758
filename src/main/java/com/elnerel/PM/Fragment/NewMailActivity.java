/*
 * Turns compose requests from other apps into a mail sent in the background. onCreate collects
 * subject, recipients, body and attachment URIs from send, sendto and multiple-send extras, from
 * HTML clip data and from a mailto URI, then passes them to composeAndSend. That method picks the
 * sending account and builds a MessageCreator whose overrides fill the message's fields and
 * attachments and close this activity when it finishes or fails. If nothing could be started the
 * activity finishes at once; otherwise it shows a progress layout that touches outside cannot
 * dismiss. Attachments pointing into the app's own data directory are dropped.
 */
package com.elnerel.PM.Fragment;

import mail.AddressParser;
import app.base.MimeTypes;
import app.base.Utils;
import text.HtmlToText;
import app.util.AppUtils;
import app.util.EmailAddress;
import app.util.QuoteUtils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Attachment;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NewMailActivity extends Activity {
	private ProfiMailApp app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (ProfiMailApp) getApplication();
        app.applyActivityLocale(this);
        boolean ok = false;
		Intent intent = getIntent();
		if (intent != null) {
	        Collection<Uri> attachments = Collections.emptyList();
	        // Zero means no account was requested, and composeAndSend then falls back to the
	        // default account.
	        long accountId = intent.getLongExtra("accountId", 0);
	        String subject = null;
	        CharSequence body = null;
	        String[] toList = null;
	        String[] ccList = null;
	        String[] bccList = null;
	        String mimeType = null;
	        String action = intent.getAction();
	        boolean isHtml = false;
	        
	        // processing standard intent:
	        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
	        	// Multiple-send carries text as a list; only its first entry becomes the body.
	        	boolean multi = action.equals(Intent.ACTION_SEND_MULTIPLE);
	        	if (!multi) {
	    			body = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
	        	} else {
	        		ArrayList<String> bodies = intent.getStringArrayListExtra(Intent.EXTRA_TEXT);
	        		if (bodies != null && bodies.size() >= 1)
	        			body = bodies.get(0);
	        	}
    			// The HTML extra replaces the body only for a single send that also carries plain
    			// text.
    			if (body != null && !multi) {
    				CharSequence csq = intent.getStringExtra(Intent.EXTRA_HTML_TEXT);
    				if (csq != null) {
    					body = csq;
    					isHtml = true;
    				}
    			}
    			if (!multi) {
    				Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    				if (stream != null)
    					attachments = Collections.singletonList(stream);
    				mimeType = intent.getType();
    			} else {
    				attachments = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    			}
    			toList = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
    			ccList = intent.getStringArrayExtra(Intent.EXTRA_CC);
    			bccList = intent.getStringArrayExtra(Intent.EXTRA_BCC);
    			subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
				// HTML clip data, when present, overrides any body taken from the extras.
				ClipData clip = intent.getClipData();
				if (clip != null) {
					int itemCount = clip.getItemCount();
					if (clip.getDescription().hasMimeType("text/html") && itemCount > 0) {
						CharSequence csq = clip.getItemAt(0).getHtmlText();
						if (csq != null) {
							body = csq;
							isHtml = true;
						}
					}
				}
	        }
	        // SENDTO passes both blocks, so a mailto recipient replaces any EXTRA_EMAIL list.
	        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SENDTO.equals(action)) {			
	        	// processing "mailto" URI 
	        	Uri data = intent.getData();
	        	if (data != null) {
	    			String scheme = data.getScheme();
	    			if ("mailto".equals(scheme)) {
	                    String toStr  = data.getSchemeSpecificPart();
	                    int x = toStr.indexOf('?');
	                    if (x != -1) {
	                        toStr  = toStr.substring(0, x);
	                        String query = data.getEncodedQuery();
	    					if (query != null) {
	    						for (String param : query.split("&")) {
	    							String[] parts = param.split("=", 2);
	    							if (parts.length == 2) {
	    								if ("subject".equals(parts[0]))
	    									subject = Uri.decode(parts[1]);
	    								else if ("body".equals(parts[0])) {
	    									body = Uri.decode(parts[1]);
	    									isHtml = false;
	    								}
	    							}
	    						}
	    					}
	                    }
	            	    if (!TextUtils.isEmpty(toStr))
	                        toList = new String[]{ toStr };
	                }
	        	}
	        }

	        // Composing starts when there is no action or any field or attachment is present; an
	        // empty request goes ahead only when the app allows empty compose.
	        if (action == null || subject != null || toList != null || ccList != null || bccList != null || body != null || (attachments != null && !attachments.isEmpty()))
	        	ok = composeAndSend(accountId, subject, toList, ccList, bccList, body, isHtml, attachments, mimeType);
	        else if (app.allowsEmptyCompose())
	        	ok = composeAndSend(accountId, subject, toList, ccList, bccList, body, isHtml, attachments, mimeType);
	        
		}
		if (ok) {
			setContentView(R.layout.new_message_progress);
			setFinishOnTouchOutside(false);
		}
		else
			finish();
	}
	
	
	/**
	 * Returns true once the creator is built; finishing the activity is then left to its
	 * onFinished and onError.
	 */
	private boolean composeAndSend(long accountId, final String subject, final String[] toList, final String[] ccList, final String[] bccList, final CharSequence body, final boolean html, final Collection attachments, String mimeType) {
		// An id that matches no account also falls back to the default account.
		Account account = accountId != 0 ? app.findAccountById(accountId) : null;
		if (account == null)
			account = app.findDefaultAccount();
		if (account == null) {
			app.showToast("No sending account found.");
			return false;
		}
	
		new ComposeActivity.MessageCreator(account, this, null, 0) {
			
			@Override
			protected QuoteUtils.BodyText getBody(MailMessage msg) {
				boolean isHtml = false;
				if (subject != null)
					msg.subject = subject;
				// Fields 0, 1 and 2 stand for to, cc and bcc.
				for (int field = 0; field < 3; field++) {
					String[] list = field == 0 ? toList : field == 1 ? ccList : bccList;
					if (list != null) {
						List<EmailAddress> addrList = new ArrayList<EmailAddress>();
						for (String addr : list)
							try {
								addrList.add(EmailAddress.parse(addr));
							} catch (AddressParser.AddressParseException ignored) {
								ignored.printStackTrace();
							}
						// Unparseable addresses are skipped; when none parse, the message keeps
						// that field unchanged.
						if (!addrList.isEmpty()) {
							EmailAddress[] arr = addrList.toArray(new EmailAddress[0]);  
							if (field == 0)
								msg.toAddresses = arr;
							else if (field == 1)
								msg.ccAddresses = arr;
							else
								msg.bccAddresses = arr;
						}
					}
				}
				if (body == null)
					return null;
				String text;
				// The html flag sends the body as HTML text; a Spanned body is converted by
				// HtmlToText and also sent as HTML; anything else goes as plain text.
				if (html) {
					text = body.toString();
					isHtml = true;
				} else if (body instanceof Spanned) {
					text = new HtmlToText((Spanned) body).convert(); 
					isHtml = true;
				} else
					text = body.toString();
				return new QuoteUtils.BodyText(text, isHtml); 
			}

			@Override
			protected Message2.AttachmentList getAttachments(MailMessage msg) {
				Message2.AttachmentList retVal = new Message2.AttachmentList();
				
				final ContentResolver resolver = NewMailActivity.this.getContentResolver();
				if (attachments != null)
					for (final Uri uri : (Collection<Uri>) attachments) {
						// Files inside the app's own data directory are skipped.
						if (NewMailActivity.this.isAppPrivateFile(uri)) {
							AppUtils.logError("Attachment not allowed: " + uri);
							continue;
						}
						// The resolver's type is lowercased so later MIME comparisons do not
						// depend on case.
						String mimeType = resolver.getType(uri);
						if (mimeType != null)
							mimeType = mimeType.toLowerCase(Locale.US);
	
						Attachment a = new Attachment(msg) {
							@Override
							public InputStream openInputStream() throws FileNotFoundException {
								return resolver.openInputStream(uri);
							}
	
							@Override
							public Uri getUri() {
								return uri;
							}
						};
						a.storage = 1;
						a.mimeType = mimeType;
						String scheme = uri.getScheme();
						if (ContentResolver.SCHEME_FILE.equals(scheme))
							a.fileName = uri.getLastPathSegment();
						else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
								// Content URIs take their name from the resolver's display name,
								// file URIs from the last path segment.
								a.fileName = AppUtils.getDisplayName(resolver, uri);
						}
						// When the stored type is not a valid MIME type it is derived from the
						// file name.
						if (a.fileName != null && !AppUtils.isMimeType(a.mimeType))
							a.mimeType = MimeTypes.getMimeTypeFromFileName(a.fileName);
						// A name without an extension gets one derived from the MIME type, when
						// one is known.
						if (Utils.getFileExtension(a.fileName) == null) {
							String ext = MimeTypes.getExtensionFromMimeType(a.mimeType);
							if (ext != null)
								a.fileName = a.fileName + "." + ext;
						}
						retVal.files.add(a);
					}
				return retVal;
			}
			
			// The activity finishes before the base handling runs, whereas onError runs the base
			// handling first.
			@Override
			protected void onFinished() {
				NewMailActivity.this.finish();
				super.onFinished();
			}
			
			@Override
			protected void onError(String errorStr) {
				super.onError(errorStr);
				NewMailActivity.this.finish();
			}
		};
		return true;
	}

	/**
	 * Only file URIs are checked, so content and other URIs always pass. A file URI without a path
	 * counts as private.
	 */
	private boolean isAppPrivateFile(Uri uri) {
		if (uri == null || !ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return false;
		String path = uri.getPath();
		if (path == null)
			return true;
		try {
			// Canonical paths resolve links and ".." segments, so a path that only reaches the
			// data directory through them is still caught.
			String canonical = new File(path).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			// Adding the separator keeps a sibling directory whose name merely starts with the
			// data directory's name from matching.
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as private.
			return true;
		}
	}

}
