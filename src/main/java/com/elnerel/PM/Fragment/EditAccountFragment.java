/*
 * Edits one mail account: either a new one built from an email address and password, or a clone of
 * a stored one. The screen shows name, email, password, icon, color and two server forms. For a
 * new account, onCreate starts DetectAccountFragment, which probes autoconfig files and then
 * guessed host names in a background task, loads its findings through updateFields and tests both
 * forms. Each AccountForm binds one set of server widgets, copies Account.ServerSettings in and
 * out with load and save, and runs a connection test in a TestAccountTask. saveAccountData writes
 * the edited account back to the app's account list and settings database in one transaction, with
 * the identities rewritten. AccountSettingsFragment builds the per-account notification, sync,
 * certificate and sound preferences, which write straight into the edited account.
 */
package com.elnerel.PM.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrevan.RichTextEditor.ColorPickerDialog;
import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Identity;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.Identity;
import com.elnerel.PM.Preferences.CheckBoxPref;
import com.elnerel.PM.Preferences.ListPref;
import com.elnerel.PM.Preferences.PrefFragment;
import com.elnerel.PM.Preferences.PrefItem;
import com.elnerel.PM.Preferences.RingtonePref;
import com.elnerel.PM.Preferences.TextPref;
import com.elnerel.PM.Preferences.ToggleGroupPref;
import com.elnerel.PM.ProfiMailApp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import app.actionbar.ActionItemBar;
import app.actionbar.MenuPopup;
import app.actionbar.ToolbarPopup;
import app.util.BaseDialogFragment;
import app.util.XmlTree;
import app.util.BackgroundTask;
import app.util.ImageUtils;
import app.cert.CertificateStore;
import app.x500.DnUtils;
import com.elnerel.PM.R;
import androidx.core.content.ContextCompat;
import unnamed.EmailUtils;
import androidx.fragment.app.FragmentManager;
import app.util.FaviconLoader;
import mail.Connection;
import mail.MailException;
import unnamed.PasswordProvider;
import app.util.AppUtils;

public final class EditAccountFragment extends BaseFragment2 {
	/**
	 * Entries are protocol key, default port and spinner label; a fifth letter in the key, s or t,
	 * marks the SSL/TLS and STARTTLS variants for which updateSslCheckbox shows the certificate
	 * box.
	 */
	public static final ServerType[] POP3_SERVERS = {
			new ServerType("pop3", 110, "POP3"),
			new ServerType("pop3s", 995, "POP3 + SSL/TLS"),
			new ServerType("pop3t", 110, "POP3 + STARTTLS"),
	};
	public static final ServerType[] IMAP_SERVERS = {
			new ServerType("imap", 143, "IMAP"),
			new ServerType("imaps", 993, "IMAP + SSL/TLS"),
			new ServerType("imapt", 143, "IMAP + STARTTLS"),
	};
	public static final ServerType[] SMTP_SERVERS = {
			new ServerType("smtp", 25, "SMTP"),
			new ServerType("smtps", 465, "SMTP + SSL/TLS"),
			new ServerType("smtpt", 25, "SMTP + STARTTLS"),
	};

	/**
	 * Poll frequencies in minutes offered by NotifyPref; setChoices labels values of 60 or more in
	 * hours, so 3 * 60 shows as 3 hours.
	 */
	public static final int[] SYNC_INTERVALS = {
			15, 30, 60, 3 * 60, 6 * 60, 12 * 60
	};

	/**
	 * Check intervals in minutes for the folder check choices in SyncPref and NotifyPref, from 3
	 * minutes up to 24 * 60, one day.
	 */
	public static final int[] CHECK_INTERVALS = {
			3, 5, 10, 15, 30, 60, 3 * 60, 6 * 60, 12 * 60, 24 * 60
	};


	/**
	 * The account being edited: a fresh Account for a new one, or the clone made in onCreate;
	 * saveAccountData copies it into the registered account.
	 */
	public Account account;
	/**
	 * Held in memory until saveAccountData, which deletes the stored identity rows of an existing
	 * account and saves every entry of this list again.
	 */
	public List<Identity> identities;
	/**
	 * Set by the incoming form's listener on any edit or protocol change; a save then calls
	 * resetCache on the account.
	 */
	public boolean accountModified;

	public AccountForm incomingForm;
	public AccountForm outgoingForm;
	public EditText nameEdit;
	public EditText emailEdit;
	public EditText passwordEdit;
	public ImageButton iconButton;
	public ImageButton colorView;
	public Button visitButton;
	public View visitSeparator;
	public Button identitiesButton;
	public ToolbarPopup actionBar;
	public CheckBox outgoingCheckBox;

	/**
	 * Keeps the account list as target fragment, so saving can update its item and leaving can
	 * clear its selection; the target is null when EditAccountActivity is the host.
	 */
	public EditAccountFragment(AccountListFragment dialog, Bundle args) {
		setTargetFragment(dialog, 0);
		setArguments(args);
	}

	/**
	 * Returns the three POP3 types followed by the three IMAP types, six in all. Detection walks
	 * this array from the end, so IMAP + STARTTLS is tried first and plain POP3 last.
	 */
	public static ServerType[] getAllServers() {
		final int cnt = POP3_SERVERS.length + IMAP_SERVERS.length;
		Collection<ServerType> recv = new ArrayList<>(cnt);
		recv.addAll(Arrays.asList(POP3_SERVERS));
		recv.addAll(Arrays.asList(IMAP_SERVERS));
		return recv.toArray(new ServerType[0]);
	}

	/**
	 * Form and account values are read through this, so leading and trailing spaces do not reach
	 * the saved settings.
	 */
	public static String getTrimmedText(EditText field) {
		return field.getText().toString().trim();
	}

	/**
	 * Cancel leaves without saving and Save writes the account and then leaves. Debug builds add a
	 * Detect item that runs detection again on the current account.
	 */
	private void setupActionBar() {
		final ActionItemBar.BarItem toolbarMenuItems[] = {
				new ActionItemBar.RunnableItem(R.string.cancel, R.drawable.ic_arrow_back) {
					@Override
					public void run() {
						leaveScreen();
					}
				},
				new ActionItemBar.RunnableItem(R.string.save, R.drawable.ic_save) {
					@Override
					public void run() {
						saveAccountData();
						leaveScreen();
					}
				}
		};

		final ActionItemBar.ItemList menuItems = new ActionItemBar.ItemList(toolbarMenuItems);
		if (app.isDebugBuild()) {
			menuItems.add(new ActionItemBar.RunnableItem("Detect", R.drawable.ic_debug) {
				@Override
				public void run() {
					new DetectAccountFragment(EditAccountFragment.this).show(getParentFragmentManager(), "Detect account");
				}
			});
		}


		BaseActivity a = getHostActivity();
		actionBar = new ToolbarPopup(a, new ActionItemBar.ItemListenerAdapter() {
			@Override
			public void onNavigateUp() {
				// Up saves and leaves for an account that is already stored, but drops a new
				// account by finishing the activity without saving.
				if (account.isSaved()) {
					saveAccountData();
					leaveScreen();
				} else
					getActivity().finish();
			}
		});
		actionBar.setItems(menuItems);

		actionBar.setTitle(R.string.add_account);
		actionBar.setIcon(R.drawable.ic_user);
		// The up arrow is shown only in the standalone activity, not when the form sits beside the
		// account list.
		if (a instanceof EditAccountActivity)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * In the standalone activity this finishes it. Inside the list host it removes this fragment
	 * and, for a stored account, clears the list's selection.
	 */
	private void leaveScreen() {
		BaseActivity ba = getHostActivity();
		if (ba instanceof EditAccountActivity) {
			ba.finish();
		} else {
			ba.getSupportFragmentManager().beginTransaction().remove(this).commit();
			if (account.isSaved()) {
				AccountListFragment dialog = (AccountListFragment) this.getTargetFragment();
				if (dialog != null)
					dialog.clearSelectedItem();
			}
		}
	}

	/**
	 * Setting this fragment as target is what lets AccountSettingsFragment.loadItems reach the
	 * account and the incoming form.
	 */
	public final void showAccountTypeDialog() {
		AccountSettingsFragment dlg2 = new AccountSettingsFragment();
		dlg2.setTargetFragment(this, 0);
		dlg2.showDialogWithTag(getParentFragmentManager(), "dlg");
	}

	/**
	 * The identity list fragment gets this same identities list, so its changes are saved together
	 * with the account.
	 */
	public final void showIdentities() {
		AccountListFragment2 f = new AccountListFragment2(this, identities);
		getParentFragmentManager().beginTransaction().add(f, "identities").commit();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// In a single-pane account list the fragment pops itself and returns no view, so
		// onViewCreated is not called and the widgets stay null; updateFields checks nameEdit for
		// that case.
		if (getActivity() instanceof AccountListFragment.AccountListActivity) {
			AccountListFragment.AccountListActivity act = (AccountListFragment.AccountListActivity) getActivity();
			if (!act.twoPane) {
				AppUtils.logDebug("Edit account fragment shall be gone");
				AppUtils.popFragment(this);
				return null;
			}
		}
		return inflater.inflate(R.layout.edit_account_dialog, container, false);
	}

	public Account getAccount() {
		return account;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismisses a detection dialog that is still shown, found by the tag that onCreate and the
		// debug Detect item use.
		BaseDialogFragment f = (BaseDialogFragment) getParentFragmentManager().findFragmentByTag("Detect account");
		if (f != null) f.dismiss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops widget references and stops running connection tests, so no test task finishes
		// into a destroyed view.
		if (actionBar != null) {
			actionBar.dismiss2();
			actionBar = null;
		}
		outgoingCheckBox = null;
		identitiesButton = null;
		nameEdit = emailEdit = passwordEdit = null;
		visitButton = null;
		visitSeparator = null;
		if (incomingForm != null) {
			incomingForm.cancelTest();
			incomingForm = null;
		}
		if (outgoingForm != null) {
			outgoingForm.cancelTest();
			outgoingForm = null;
		}
	}

	/**
	 * Only the incoming form gets a listener, and load detaches it while filling fields so that
	 * loading is not counted as an edit.
	 */
	public interface FormListener {
		void onProtocolChanged();
		void onModified();
	}

	/**
	 * One server block, incoming or outgoing, looked up inside its own root view. It moves
	 * settings between the widgets and Account.ServerSettings and runs a connection test. It
	 * listens to its spinner for protocol changes and to each of its text fields for edits.
	 */
	public final class AccountForm implements AdapterView.OnItemSelectedListener, TextWatcher {
		public final ServerType[] servers;
		public final boolean isIncoming;
		/**
		 * Index into servers of the protocol last applied; onItemSelected compares against it, so
		 * selecting the same entry again does nothing.
		 */
		public int currentServer;
		public EditText serverName;
		public EditText userName;
		public EditText password;
		public EditText port;
		public Button passwordButton;
		public Spinner serverType;
		public CheckBox ssl;
		public TextView testStatus;
		/**
		 * Original status text color, restored when a test starts after a red or green result.
		 */
		public ColorStateList orgTextColor;
		public ProgressBar testProgress;
		public Button testButton;
		/**
		 * The running test, or null; the test button starts a test when this is null and cancels
		 * the test otherwise.
		 */
		public TestAccountTask testTask;
		/**
		 * Saved as checkCertificate; the ssl checkbox shows its inverse, so a checked box means no
		 * certificate check.
		 */
		public boolean sslEnabled;
		public FormListener formListener;

		public AccountForm(View root, final ServerType[] servers, boolean isIncoming, FormListener formListener) {
			this.servers = servers;
			this.isIncoming = isIncoming;
			this.formListener = formListener;
			serverName = (EditText) bindView(root, R.id.edit_srv_name);
			userName = (EditText) bindView(root, R.id.edit_srv_user);
			password = (EditText) bindView(root, R.id.edit_srv_password);
			port = (EditText) bindView(root, R.id.edit_srv_port);
			passwordButton = (Button) bindView(root, R.id.btn_get_password);
			passwordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					requestPassword(AccountForm.this);
				}
			});

			serverType = (Spinner) bindView(root, R.id.edit_srv_type);
			ssl = (CheckBox) bindView(root, R.id.cb_ssl);
			ssl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Inverted: checking the box turns certificate checking off.
					sslEnabled = !isChecked;
				}
			});

			// Spinner labels follow the order of servers, so a selected position indexes servers
			// directly.
			String[] serverNames = new String[servers.length];
			for (int i = 0; i < servers.length; i++)
				serverNames[i] = servers[i].name;

			ArrayAdapter<String> adapter = new ArrayAdapter<>(root.getContext(), android.R.layout.simple_spinner_item, serverNames);
			adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
			serverType.setAdapter(adapter);
			testStatus = (TextView) bindView(root, R.id.test_status);
			orgTextColor = testStatus.getTextColors();

			testProgress = (ProgressBar) bindView(root, R.id.progress_test);
			testButton = (Button) bindView(root, R.id.btn_test);
			// The progress bar appears only while a test runs.
			testProgress.setVisibility(View.GONE);
			testButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (testTask == null)
						startTest();
					else
						cancelTest();
				}
			});
		}

		/**
		 * True for imap, imaps and imapt, judged from the spinner's current position rather than
		 * from currentServer.
		 */
		public boolean isImap() {
			return servers[serverType.getSelectedItemPosition()].protocol.startsWith("imap");
		}

		/**
		 * Only IMAP protocols have folders; NotifyPref uses this to decide whether to add folder
		 * check options.
		 */
		public boolean hasFolders() {
			return isImap();
		}

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

			// Because load sets currentServer before the spinner reports the loaded position, this
			// check keeps that first callback from resetting a saved port to the default.
			if (currentServer != i) {
				currentServer = i;
				// Changing the type resets the port to that type's default; for example, IMAP +
				// SSL/TLS gives 993.
				int defPort = servers[i].port;
				port.setText(String.valueOf(defPort));
				updateSslCheckbox();

				// For the incoming form this marks the account modified and then reveals the
				// outgoing checkbox.
				if (formListener != null) {
					formListener.onModified();
					formListener.onProtocolChanged();
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}

		public void load(Account.ServerSettings dest) {
			FormListener l = this.formListener;
			// The listener is detached while fields are filled, so loading marks nothing modified;
			// it is restored before onFieldsChanged.
			formListener = null;

			setTextAndCursor(serverName, dest.host);
			setTextAndCursor(userName, dest.username);
			setTextAndCursor(password, dest.password);

			// Math.max turns a negative result into 0, which selects the first entry.
			currentServer = Math.max(0, AppUtils.indexOfElement(servers, dest.protocol));
			serverType.setSelection(currentServer);
			serverType.setOnItemSelectedListener(this);

			sslEnabled = dest.checkCertificate;
			updateSslCheckbox();

			// A zero port is shown as an empty field rather than as 0.
			setTextAndCursor(port, dest.port != 0 ? String.valueOf(dest.port) : null);
			formListener = l;
			onFieldsChanged();
		}

		/**
		 * Shows the certificate box only for protocols longer than four letters: pop3s or imapt
		 * show it, while plain pop3, imap and smtp hide it.
		 */
		public final void updateSslCheckbox() {
			String serverType = servers[currentServer].protocol;
			if (serverType.length() > 4) {
				ssl.setVisibility(View.VISIBLE);
				ssl.setChecked(!sslEnabled);
			} else
				ssl.setVisibility(View.GONE);
		}

		/**
		 * Each EditText found here gets this form as TextWatcher, so any edit runs
		 * afterTextChanged. Each id must exist under root, since the view is used without a null
		 * check.
		 */
		public final View bindView(View root, int id) {
			View v = root.findViewById(id);
			if (v instanceof EditText) ((EditText) v).addTextChangedListener(this);
			// Give the views of the incoming and the outgoing form distinct ids
			v.setId(id + (isIncoming ? Integer.MIN_VALUE : -2130706432));
			return v;
		}

		/**
		 * Checks the typed server host with EmailUtils; onPasswordResult also fills the password
		 * into forms whose host passes.
		 */
		public boolean hasKnownHost() {
			final String host = getTrimmedText(this.serverName);
			return EmailUtils.isKnownHost(host);
		}

		/**
		 * Copies the widgets into dest. A port that is not a number is stored as 0, an unselected
		 * spinner counts as the first type, and checkCertificate follows sslEnabled.
		 */
		public void save(Account.ServerSettings dest) {
			dest.host = getTrimmedText(serverName);
			try {
				dest.port = Integer.parseInt(getTrimmedText(port));
			} catch (NumberFormatException e) {
				dest.port = 0;
			}

			dest.username = getTrimmedText(userName);
			dest.password = getTrimmedText(password);
			int pos = serverType.getSelectedItemPosition();
			pos = Math.max(0, pos);
			dest.protocol = servers[pos].protocol;
			dest.checkCertificate = sslEnabled;
		}

		/**
		 * Empty hook, called after load and after each text edit.
		 */
		public void onFieldsChanged() {
		}

		/**
		 * Starts a background test of the settings as currently typed; the button becomes Cancel
		 * while it runs.
		 */
		public final void startTest() {
			testTask = new TestAccountTask();
			testTask.execute2();
			testProgress.setVisibility(View.VISIBLE);
			testStatus.setText(R.string.connecting___);
			testStatus.setTextColor(orgTextColor);
			testButton.setText(R.string.cancel);
		}

		/**
		 * Resets progress, status text and button; does nothing when no test runs.
		 * TestAccountTask.onPostExecute also calls it to reset the same views before it shows the
		 * result.
		 */
		public void cancelTest() {
			if (testTask != null) {
				testTask.cancel(true);
				testTask = null;
				testProgress.setVisibility(View.GONE);
				testStatus.setText(null);
				testButton.setText(R.string.test);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		/**
		 * Any edit invalidates a shown result: the running test is cancelled and the status
		 * cleared before the listener hears of the change.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			updateVisibility();
			onFieldsChanged();
			if (formListener != null) formListener.onModified();
		}

		public final void updateVisibility() {
			cancelTest();
			testStatus.setText(null);
		}

		/**
		 * Connects and logs in with a snapshot of the form taken by save. A readable error text is
		 * collected in error, which stays null on success.
		 */
		public class TestAccountTask extends BackgroundTask {
			public String error;

			public TestAccountTask() {
				super("Test Account");
			}

			@Override
			public void doInBackground2() {
				final Account.ServerSettings dest = new Account.ServerSettings();
				// Timeout passed to both protocol factories; detection passes 5000 instead.
				int timeout = 10000;
				AccountForm.this.save(dest);

				Connection con = null;
				try {
					// The form's direction picks a receive or a send connection of the chosen
					// protocol.
					if (isIncoming)
						con = EditAccountFragment.this.app.createReceiveProtocol(dest.protocol, timeout, 0, dest.checkCertificate);
					else
						con = EditAccountFragment.this.app.createSendProtocol(dest.protocol, timeout, 0, dest.checkCertificate);
					con.connect(dest.host, dest.port, dest.username, dest.password);
					con.login();
				} catch (MailException e) {
					// Joins the exception's message and its cause's message on two lines; without
					// a message, the class name is shown instead, such as Error: MailException.
					error = e.getMessage();
					if (error != null) {
						Throwable cause = e.getCause();
						if (cause != null && cause.getMessage() != null)
							error = error + '\n' + cause.getMessage();
					} else
						error = "Error: " + e.getClass().getSimpleName();
				} catch (IllegalArgumentException e) {
					error = e.getMessage();
					if (error == null)
						error = "Error: " + e.getClass().getSimpleName();
				} finally {
					// An opened connection is always closed; a failure to close is ignored so that
					// it cannot replace the test result.
					if (con != null) {
						try {
							con.close();
						} catch (MailException ignore) {
						}
					}
				}
			}

			@Override
			public void onPostExecute() {
				// cancelTest resets progress and button first; then the result is written, success
				// in green or the error text in red.
				cancelTest();
				testStatus.setText(error == null ? EditAccountFragment.this.app.getString(R.string.success) : error);
				testStatus.setTextColor(error != null ? 0xffff0000 : 0xff40c040);
			}
		}
	}

	private void onSettingsClick(View v) {
		showAccountTypeDialog();
	}

	private void onIdentitiesClick(View v) {
		showIdentities();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posts event 50 with this fragment on resume and 51 on pause, the same pair
		// EditAccountActivity posts on start and stop.
		app.postEvent(50, this);
	}

	@Override
	public void onPause() {
		app.postEvent(51, this);
		super.onPause();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The toolbar and both forms are built before updateFields at the end, which calls the
		// forms' load.
		setupActionBar();

		nameEdit = (EditText) view.findViewById(R.id.edit_account_name);
		emailEdit = (EditText) view.findViewById(R.id.edit_email);
		passwordEdit = (EditText) view.findViewById(R.id.edit_password);
		iconButton = (ImageButton) view.findViewById(R.id.btn_icon);
		iconButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showIconMenu(v);
			}
		});
		colorView = (ImageButton) view.findViewById(R.id.btn_choose_color);
		colorView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showColorMenu(v);
			}
		});
		visitButton = (Button) view.findViewById(R.id.btn_visit);
		visitSeparator = view.findViewById(R.id.separator_visit);
		visitButton.setVisibility(View.GONE);
		visitSeparator.setVisibility(View.GONE);


		final View incomingView = view.findViewById(R.id.form_incoming);
		final View outgoingView = view.findViewById(R.id.form_outgoing);

		// A stored root account may use only IMAP types and any other stored account only POP3
		// types; a new account may pick any of the six incoming types.
		ServerType[] serverTypes = account.isSaved() ? (account.isRoot() ? IMAP_SERVERS : POP3_SERVERS) : getAllServers();

		// Only the incoming form reports changes: edits mark the account modified, and a protocol
		// change reveals the outgoing checkbox.
		incomingForm = new AccountForm(incomingView, serverTypes, true, new FormListener() {
			@Override
			public void onProtocolChanged() {
				outgoingCheckBox.setVisibility(View.VISIBLE);
			}

			@Override
			public void onModified() {
				accountModified = true;
			}
		});
		// The outgoing form has no listener, so its edits do not set accountModified.
		outgoingForm = new AccountForm(outgoingView, SMTP_SERVERS, false, null);

		CheckBox incomingCheckBox = (CheckBox) view.findViewById(R.id.cb_edit_incoming);
		incomingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onIncomingCheckChanged(incomingView, buttonView, isChecked);
			}
		});
		// The listener is attached first so that this call applies visibility; both forms start
		// hidden.
		incomingCheckBox.setChecked(false);
		outgoingCheckBox = (CheckBox) view.findViewById(R.id.cb_edit_outgoing);
		outgoingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onOutgoingCheckChanged(outgoingView, buttonView, isChecked);
			}
		});
		outgoingCheckBox.setChecked(false);

		view.findViewById(R.id.group_settings).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onSettingsClick(v);
			}
		});

		identitiesButton = (Button) view.findViewById(R.id.btn_identities_change);
		identitiesButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onIdentitiesClick(v);
			}
		});

		updateIdentitiesButton();
		// Loads the account into the widgets without a visit link.
		updateFields(null, null);

		// A new account opens both forms and puts focus on the main password field.
		if (!account.isSaved()) {
			incomingCheckBox.setChecked(true);
			outgoingCheckBox.setChecked(true);
			passwordEdit.requestFocus();
		}
	}

	/**
	 * Handles a PasswordProvider reply. The password goes to the requesting form and to any form
	 * whose host is known, filling an empty user name from the email and testing that form. An
	 * error without a password is shown in red on the requesting form only, and a reply after the
	 * fragment is detached is dropped.
	 */
	public final void onPasswordResult(AccountForm tab, String password, String error) {
		if (isAdded()) {
			if (password != null) {
				AccountForm tabs[] = {incomingForm, outgoingForm};
				for (AccountForm t : tabs) {
					if (t == tab || t.hasKnownHost()) {
						final String name = getTrimmedText(t.userName);
						if (TextUtils.isEmpty(name)) {
							setTextAndCursor(t.userName, getTrimmedText(emailEdit));
						}
						setTextAndCursor(t.password, password);
						// The test starts only after the password is set, because setting the text
						// runs afterTextChanged, which cancels any running test.
						t.startTest();
					}
				}
			} else if (error != null) {
				tab.testStatus.setText(error);
				tab.testStatus.setTextColor(0xffff0000);
			}
		}
	}

	/**
	 * Builds a popup of the Account.COLORS presets plus a last custom item: for COLORS.length
	 * presets, the item at index COLORS.length is the custom one.
	 */
	public final void showColorMenu(View view) {
		final ActionItemBar.ItemList menu = new ActionItemBar.ItemList();
		boolean first = true;
		menu.add(new ActionItemBar.SpacerItem(R.string.interface_color));
		for (int i = 0; i < Account.COLORS.length + 1; ++i) {
			boolean isCustomItem = i == Account.COLORS.length;
			// The custom item shows the account's current color, so it also matches account.color.
			int color = isCustomItem ? account.color : Account.COLORS[i];
			CharSequence title;
			if (isCustomItem)
				title = app.getText(R.string.custom___);
			else if (color == 0)
				title = app.getText(R.string.default_);
			else {
				// Eight spaces with the color as background serve as a swatch.
				SpannableStringBuilder pattern = new SpannableStringBuilder("        ");
				pattern.setSpan(new BackgroundColorSpan(color), 0, pattern.length(), 0);
				title = pattern;
			}

			final int index = i;
			ActionItemBar.CheckableItem item = new ActionItemBar.CheckableItem(title, 0, index) {
				@Override
				public void onCheckedChanged(boolean fromGUI) {
					// A preset index sets its color directly; the custom index opens
					// ColorPickerDialog seeded with the current color and applies the picked
					// color.
					if (index < Account.COLORS.length) {
						account.color = Account.COLORS[index];
						updateColorPreview();
					} else {
						new ColorPickerDialog(getActivity(), picked -> applyColor(picked), account.color).show();
					}
				}

				public final void applyColor(int color) {
					account.color = color;
					updateColorPreview();
				}
			};
			// Only the first item whose color equals the account's is checked, so a preset color
			// checks its preset and not the custom item after it.
			if (account.color == color && first) {
				item.checked = true;
				first = false;
			}
			item.setVisible(true);
			if (isCustomItem) {
				item.setIcon2(new ColorDrawable(color));
			}
			menu.add(item);
		}
		new MenuPopup(app, menu, new MenuPopup.MenuListener() {
			@Override
			public void onItemAction(ActionItemBar.BarItem selectedItem, View pressedButton, View popup) {

			}

			@Override
			public void onItemSelected(ActionItemBar.BarItem clickedItem) {

			}

			@Override
			public void onDismiss() {

			}
		}, view).show();
	}

	/**
	 * Offers a built-in icon, an image from storage, or an icon downloaded for the incoming server
	 * host.
	 */
	public final void showIconMenu(View view) {
		final ActionItemBar.BarItem menuItems[] = {
				new ActionItemBar.RunnableItem(R.string.choose_icon, R.drawable.ic_icons) {
					@Override
					public void run() {
						showIconGrid(iconButton);
					}
				},
				new ActionItemBar.RunnableItem(R.string.choose_image, R.drawable.ic_folder) {
					@Override
					public void run() {
						startImagePicker();
					}
				},
				new ActionItemBar.RunnableItem(R.string.download, R.drawable.ic_cloud_download) {
					@Override
					public void run() {
						// Nothing is downloaded while the incoming host field is empty;
						// DownloadIconFragment shows itself and starts its task from its
						// constructor.
						String name = getTrimmedText(incomingForm.serverName);
						if (name.length() > 0)
							new DownloadIconFragment(EditAccountFragment.this, name);
					}
				},
		};

		final ActionItemBar.ItemList menu = new ActionItemBar.ItemList(menuItems);
		new MenuPopup(getActivity(), menu, new MenuPopup.MenuListener() {
			@Override public void onItemAction(ActionItemBar.BarItem selectedItem, View pressedButton, View popup) {}
			@Override public void onItemSelected(ActionItemBar.BarItem clickedItem) {}
			@Override public void onDismiss() {}
		}, view).show();
	}

	public final void onIncomingCheckChanged(View incomingView, CompoundButton buttonView, boolean isChecked) {
		// Shows or hides the incoming form and focuses its host field when shown.
		incomingView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		if (isChecked) incomingForm.serverName.requestFocus();
	}

	public final void onOutgoingCheckChanged(View outgoingView, CompoundButton buttonView, boolean isChecked) {
		outgoingView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		if (isChecked) outgoingForm.serverName.requestFocus();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one that startImagePicker uses.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			Uri imageUri = data.getData();
			try (InputStream src = getActivity().getContentResolver().openInputStream(imageUri)) {
				BitmapFactory.Options o = new BitmapFactory.Options();
				// RGB_565 uses two bytes per pixel instead of the four of ARGB_8888 and drops
				// alpha.
				o.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap bmp = BitmapFactory.decodeStream(src, null, o);
				// An image that cannot be decoded becomes a FileNotFoundException, which is an
				// IOException, so it ends in the same toast as a failure to open.
				if (bmp == null)
					throw new FileNotFoundException(imageUri.toString());
				// The picked image is scaled to fit 100 by 100, the icon index is reset to 0, and
				// the account color is taken from the image's average color.
				account.icon = ImageUtils.scaleToFit(bmp, 100, 100);
				account.iconIndex = 0;
				updateIconImage();
				account.color = ImageUtils.getAverageColor(account.icon, true);
				updateColorPreview();
			} catch (IOException e) {
				app.showToast("Can't open image: " + e.getMessage());
			}
		}
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The window shrinks above the soft keyboard instead of being covered by it.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}


	/**
	 * Loads the whole account, both forms included, into the widgets; it returns at once while no
	 * view exists. The visit button, with instructions as its text, appears only when a visit URL
	 * is given.
	 */
	public final void updateFields(final String visitUrl, String instructions) {
		if (nameEdit == null)
			return;

		setTextAndCursor(nameEdit, account.name);
		setTextAndCursor(emailEdit, account.email);
		setTextAndCursor(passwordEdit, account.incoming.password);

		updateIconImage();
		updateColorPreview();

		incomingForm.load(account.incoming);
		outgoingForm.load(account.outgoing);

		Button b = visitButton;
		if (visitUrl != null) {
			b.setText(instructions);
			visitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openVisitUrl(visitUrl, v);
				}
			});
			visitButton.setVisibility(View.VISIBLE);
			visitSeparator.setVisibility(View.VISIBLE);
		} else {
			b.setVisibility(View.GONE);
			visitSeparator.setVisibility(View.GONE);
		}
	}

	public final void openVisitUrl(String visitUrl, View v) {
		// Opens the visit URL in an app that handles ACTION_VIEW.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(visitUrl));
		startActivity(intent);
	}

	public final void updateColorPreview() {
		// A plain ColorDrawable reports -1 as its intrinsic size; reporting 1 by 1 gives the image
		// button a size to scale the color to.
		ColorDrawable draw = new ColorDrawable(account.color) {
			@Override public int getIntrinsicHeight() {
				return 1;
			}

			@Override public int getIntrinsicWidth() {
				return 1;
			}
		};

		colorView.setImageDrawable(draw);
	}

	/**
	 * Used by DownloadIconFragment: sets the bitmap icon and derives the account color from it, as
	 * the image picker does.
	 */
	public final void setCustomIcon(Bitmap bmp) {
		account.icon = bmp;
		updateIconImage();
		account.color = ImageUtils.getAverageColor(bmp, true);
		updateColorPreview();
	}

	public final void updateIconImage() {
		Account curr = account;
		// A bitmap icon takes precedence; the built-in icon at iconIndex is shown only when there
		// is none.
		if (curr.getIconBitmap() != null) {
			iconButton.setImageDrawable(new BitmapDrawable(getResources(), account.icon));
		} else
			iconButton.setImageResource(Account.ICON_RES_IDS[curr.iconIndex]);
	}

	/**
	 * Writes the edited account back: a new one is appended to app.accounts with an inbox folder,
	 * while a stored one is copied into the registered account found by accId. Both paths and the
	 * identity rows run inside one settings-database transaction.
	 */
	public final synchronized void saveAccountData() {
		// Runs before app.accounts is read below for position and lookup.
		app.loadAccounts();
		Account curr = this.account;
		curr.name = getTrimmedText(nameEdit);
		curr.email = getTrimmedText(emailEdit);
		// The password as it was before the forms overwrite it, trimmed, with null read as empty.
		String oldPassword = curr.incoming.password == null ? "" : curr.incoming.password.trim();
		curr.enabled = true;
		incomingForm.save(curr.incoming);
		outgoingForm.save(curr.outgoing);
		// The main password field wins only when it changed: with old a, form b and main field a,
		// the incoming password stays b; a main field of c gives c.
		String mainPassword = getTrimmedText(passwordEdit);
		if (!mainPassword.equals(oldPassword))
			curr.incoming.password = mainPassword;
		curr.updateProtocolType();

		// Read before any database write, so it tells whether this account was new.
		boolean saved = curr.isSaved();
		boolean isNew = !saved;

		SQLiteDatabase dat = app.getSettingsDatabase();
		dat.beginTransaction();
		try {
			if (!saved) {
				// A new account takes the next position, the current list size, and gets an inbox
				// folder stored under its new row id.
				curr.saveAccount(app.accounts.size());
				curr.createInboxFolder().saveToDb(curr.rowId);
				app.accounts.add(curr);
			} else {
				long id = getArguments().getLong("accId");
				curr = app.findAccountById(id);
				// If the account is no longer found, returning inside the try skips
				// setTransactionSuccessful, so endTransaction rolls the transaction back.
				if (curr == null) {
					return;
				}
				curr.copyFrom(account);
				curr.saveAccount(app.accounts.indexOf(curr));
				// Cached data is reset only when the incoming form reported a change.
				if (accountModified)
					curr.resetCache();
				// The stored identities are deleted so that the loop below can insert the current
				// list.
				dat.delete("identities", "accountId=" + curr.rowId, null);
			}

			for (Identity s : identities) {
				// Each identity's row id is cleared before it is saved under the account's row id.
				s.rowId = 0L;
				s.save(curr.rowId);
			}

			dat.setTransactionSuccessful();
		} finally {
			dat.endTransaction();
		}
		// After the commit, the unified folder and the mail check schedule are refreshed. The list
		// fragment gets the updated account; without a list fragment, the activity result carries
		// dbId and, for a new account, new set to true.
		app.getUnifiedFolder().refresh();
		app.scheduleMailCheck();
		AccountListFragment dlg = (AccountListFragment) this.getTargetFragment();
		if (dlg != null) {
			dlg.updateAccountItem(curr, isNew);
		} else {
			Intent data = new Intent();
			data.putExtra("dbId", curr.rowId);
			if (!saved)
				data.putExtra("new", true);
			getActivity().setResult(Activity.RESULT_OK, data);
		}
	}

	/**
	 * Asks PasswordProvider for the form's user name, or for the email when that is empty; the
	 * form's test and status are cleared first.
	 */
	public final void requestPassword(final AccountForm form) {
		String user = getTrimmedText(form.userName);
		String email = TextUtils.isEmpty(user) ? getTrimmedText(emailEdit) : user;
		form.updateVisibility();
		PasswordProvider.request(getActivity(), email, (password, error) -> onPasswordResult(form, password, error));
	}

	/**
	 * Sets the text and moves the cursor to its end; with null text the field is cleared and no
	 * selection is set.
	 */
	public static void setTextAndCursor(EditText target, String text) {
		target.setText(text);
		if (text != null)
			target.setSelection(target.length());
	}

	/**
	 * The result arrives in onActivityResult with request code 1.
	 */
	public final void startImagePicker() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setDataAndType(null, "image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, 1);
	}

	/**
	 * Dialog grid of all ICON_RES_IDS entries; picking one goes to onIconSelected, which dismisses
	 * the dialog.
	 */
	public final void showIconGrid(View view) {
		BaseActivity a = getHostActivity();
		final AlertDialog dlg = new AlertDialog.Builder(a, R.style.no_bar).create();
		dlg.setTitle(R.string.choose_icon);
		dlg.setIcon(R.drawable.ic_icons);
		GridView gv = (GridView) dlg.getLayoutInflater().inflate(R.layout.icon_grid_layout, null);
		dlg.setView(gv);
		gv.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return Account.ICON_RES_IDS.length;
			}

			@Override
			public Object getItem(int index) {
				return null;
			}

			@Override
			public long getItemId(int i) {
				return i;
			}

			@Override
			public int getViewTypeCount() {
				return 1;
			}

			@Override
			public View getView(int i, View view, ViewGroup viewGroup) {
				// Reuses a recycled cell when the grid passes one.
				if (view == null)
					view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.icon_grid_item, viewGroup, false);
				((ImageView) view).setImageResource(Account.ICON_RES_IDS[i]);
				return view;
			}
		});

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				onIconSelected(dlg, adapterView, view, i, l);
			}
		});
		dlg.show();
	}

	/**
	 * Clearing the icon picture is needed because updateIconImage prefers it over iconIndex.
	 */
	public final void onIconSelected(AlertDialog dlg, AdapterView<?> adapterView, View view, int i, long l) {
		dlg.dismiss();
		Account dest = this.account;
		dest.icon = null;
		dest.iconIndex = i;
		updateIconImage();
		// The cast requires the icon resource to be a bitmap drawable; its pixels give the account
		// color.
		BitmapDrawable d = (BitmapDrawable) ContextCompat.getDrawable(getContext(), Account.ICON_RES_IDS[this.account.iconIndex]);
		Bitmap b = d.getBitmap();
		this.account.color = ImageUtils.getAverageColor(b, true);
		updateColorPreview();
	}


	/**
	 * An accId argument edits a clone of that stored account together with its identities. Without
	 * one, a new account is built from the email and password arguments and detection starts at
	 * once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		if (args.containsKey("accId")) {
			long id = args.getLong("accId", 0L);
			account = app.findAccountById(id);
			account = account.clone();
			identities = Identity.listForAccount(account, false);
			return;
		}
		account = new Account(app);
		String email = args.getString("email");
		String password = args.getString("password");
		account.email = email;
		// The display name is the email, shortened to the user_name_max_length integer resource.
		account.name = AppUtils.ellipsize(email, getResources().getInteger(R.integer.user_name_max_length)).toString();
		account.incoming.username = email;
		account.incoming.password = password;
		account.incoming.checkCertificate = true;
		// Incoming starts as IMAP over SSL/TLS until detection sets another protocol.
		account.incoming.protocol = "imaps";
		account.outgoing.username = email;
		account.outgoing.password = password;
		account.outgoing.checkCertificate = true;

		// A random index from 0 to ICON_RES_IDS.length - 1; the account color is the average of
		// that icon's pixels.
		int icon = (int) (Math.random() * Account.ICON_RES_IDS.length);
		account.setIconIndex(icon);
		BitmapDrawable d = (BitmapDrawable) ContextCompat.getDrawable(app, Account.ICON_RES_IDS[icon]);
		Bitmap b = d.getBitmap();
		account.color = ImageUtils.getAverageColor(b, true);
		identities = new ArrayList<Identity>();
		// Shown through the parent manager under the tag that onDestroyView later looks up.
		new DetectAccountFragment(this).show(getParentFragmentManager(), "Detect account");
	}

	/**
	 * Used when the system recreates the fragment; onCreate still reads the setup from the
	 * arguments.
	 */
	public EditAccountFragment() {
	}

	/**
	 * Progress dialog that fetches an icon for a server domain in the background and hands it to
	 * the target EditAccountFragment.
	 */
	public static class DownloadIconFragment extends BaseDialogFragment {
		public final BackgroundTask task = new BackgroundTask("Download icon") {
			// Result of the background work, read by onPostExecute.
			public Bitmap icon;

			@Override
			public void doInBackground2() {
				// Sources are tried in order (server icon, site favicon, favicon file), each only
				// if the earlier ones found nothing and the task is not cancelled.
				icon = downloadServerIcon();
				if (icon == null && !isCancelled())
					icon = FaviconLoader.loadFaviconFromSite(server);
				if (icon == null && !isCancelled())
					icon = FaviconLoader.loadFaviconFile(server);
			}

			@Override
			public void onPostExecute() {
				DownloadIconFragment.this.dismissAllowingStateLoss();
				final EditAccountFragment targ = (EditAccountFragment) DownloadIconFragment.this.getTargetFragment();
				if (icon != null) {
					targ.setCustomIcon(icon);
				} else {
					targ.app.showToast("Download failed");
				}
			}

			// Tries the icon named after the whole domain, then after its first label: for
			// example.org, that is example.org.png and then example.png.
			private Bitmap downloadServerIcon() {
				if (server == null) return null;
				String url = "https://www.icons.example/internal/profimail/server_icons/" + server + ".png";
				Bitmap icon = AppUtils.loadRemoteBitmap(url, 100);
				if (icon == null) {
					int i = server.indexOf('.');
					if (i != -1) {
						url = "https://www.icons.example/internal/profimail/server_icons/" + server.substring(0, i) + ".png";
						return AppUtils.loadRemoteBitmap(url, 100);
					}
				}
				return icon;
			}
		};
		/**
		 * Last two labels of the host, set by the constructor; null in a fragment the system
		 * recreated.
		 */
		public String server;

		/**
		 * Keeps the last two labels of the host: imap.mail.example.org becomes example.org, while
		 * example.org and localhost stay whole. The dialog is shown and the task started here, so
		 * creating the object is enough.
		 */
		public DownloadIconFragment(EditAccountFragment dlg, String server) {
			setTargetFragment(dlg, 0);
			int i = server.lastIndexOf('.');
			if (i > 0)
				i = server.lastIndexOf('.', i - 1);
			if (i != -1)
				this.server = server.substring(i + 1);
			else
				this.server = server;
			show(dlg.getFragmentManager(), "getIcon");
			task.execute2();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Closing the dialog cancels the download.
			task.cancel(true);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog pd = new ProgressDialog(getActivity());
			pd.setTitle(R.string.downloading_icon___);
			setButtons(pd, 0, R.string.cancel, 0);
			return pd;
		}

		@Override
		public void onNegative(AlertDialog dlg) {
			task.cancel(true);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A fragment recreated by the system has no server, so it closes itself.
			if (server == null) {
				dismissAllowingStateLoss();
			}
		}

		public DownloadIconFragment() {
		}
	}

	/**
	 * Standalone host that adds an EditAccountFragment to its layout container from the intent
	 * extras, unless one already exists after recreation.
	 */
	public static class EditAccountActivity extends BaseActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			applyTheme(savedInstanceState, R.style.light_no_bar);
			setContentView(R.layout.edit_account_activity);
			FragmentManager fm = getSupportFragmentManager();
			int id = R.id.edit_account_fragment;
			EditAccountFragment dlg = (EditAccountFragment) fm.findFragmentById(id);
			if (dlg == null) {
				Bundle args = getIntent().getExtras();
				if (args == null) {
					args = new Bundle();
					// Without extras, debug builds edit the account named Test; otherwise the
					// bundle stays empty.
					if (app.isDebugBuild())
						args.putLong("accId", app.findAccountByName("Test").rowId);
				}
				dlg = new EditAccountFragment(null, args);
				fm.beginTransaction().add(id, dlg).commit();
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			// Same event pair as the fragment's onResume and onPause.
			app.postEvent(50, this);
		}

		@Override
		public void onStop() {
			app.postEvent(51, this);
			super.onStop();
		}
	}

	/**
	 * The label adds the identity count when there is at least one, for example (2); Locale.US
	 * keeps the digits ASCII.
	 */
	public void updateIdentitiesButton() {
		if (identitiesButton != null) {
			String s = app.getString(R.string.multiple_identities);
			if (identities.size() > 0) {
				s += String.format(Locale.US, " (%d)", identities.size());
			}
			identitiesButton.setText(s);
		}
	}

	/**
	 * One selectable server type: protocol key, default port, and the spinner label that toString
	 * also returns.
	 */
	public static class ServerType {
		public final String name;
		public final String protocol;
		public final int port;

		public ServerType(String protocol, int port, String name) {
			this.name = name;
			this.protocol = protocol;
			this.port = port;
		}

		/**
		 * True only when o is a String equal to protocol, so an entry matches a protocol key such
		 * as imaps.
		 */
		@Override
		public boolean equals(Object o) {
			// Compare only protocol
			return protocol.equals(o);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Settings dialog for the target EditAccountFragment's account; each preference writes
	 * straight into that account object, which Save then stores.
	 */
	public static class AccountSettingsFragment extends PrefFragment {
		public EditAccountFragment eaf;

		@Override
		public int getIconRes() {
			return R.drawable.ic_user;
		}

		@Override
		public String getDialogTitle() {
			return app.getString(R.string.settings);
		}

		@Override
		public void loadItems() {
			EditAccountFragment fragment = (EditAccountFragment) getTargetFragment();
			eaf = fragment;
			// Without a target fragment or its forms, the dialog dismisses itself instead of
			// adding items.
			if (fragment != null && fragment.incomingForm != null) {
				final Account r = eaf.account;
				final boolean isImap = eaf.incomingForm.isImap();

				addItem(eaf.new NotifyPref(this));

				// IMAP gets folder sync and autostart; POP3 gets only auto-cleanup.
				if (isImap) {
					addItem(eaf.new SyncPref(this));

					CheckBoxPref pref = new CheckBoxPref(this) {
						@Override
						protected void notifyChanged(boolean checked) {
							r.setAutoCheckOnStart(checked);
						}
					};
					pref.setChecked3(r.isAutoCheckOnStart()).setTitleRes(R.string.autostart).setSummaryRes(R.string.autostart_tip);
					pref.setIcon(Folder2.createFolderIcon(app, false, (byte) 3));
					addItem(pref);
				} else {
					CheckBoxPref pi = new CheckBoxPref(this) {
						@Override
						protected void notifyChanged(boolean checked) {
							r.setManualCheckEnabled(checked);
						}
					};
					pi.setIconResId(R.drawable.ic_delete);
					pi.setChecked3(r.isManualCheckEnabled()).setTitleRes(R.string.enable_auto_cleanup).setSummaryRes(R.string.enable_auto_cleanup_tip);
					addItem(pi);
				}

				CertificateStore store = app.syncHelper;
				// Private certificates stored for the account's email; the list is also built when
				// only the account still refers to a certificate.
				Set<Long> certs = store.getPrivateIdsForEmail(r.email);

				if (!certs.isEmpty() || r.privateCert != 0L) {
					int currCert = 0;
					List<CertificateStore.CertEntry> certList = new ArrayList<>();
					for (Long id : certs) {
						try {
							CertificateStore.CertEntry it = store.getPrivateCert(id);
							if (it != null) {
								certList.add(it);
							}
						} catch (GeneralSecurityException ex) {
							ex.printStackTrace();
						}
					}
					final Account finalR = r;
					final List<CertificateStore.CertEntry> finalCertList = certList;
					ListPref pref = new ListPref(this) {
						@Override
						public void onSelectionChanged() {
							// Index 0 is the don't entry and stores no certificate, 0L; index n
							// maps to certList entry n - 1.
							finalR.privateCert = selectedIndex == 0 ? 0L : finalCertList.get(selectedIndex - 1).rowId;
						}
					};
					pref.setIconResId(R.drawable.cert).setTitleRes(R.string.client_certificate).setSummaryRes(R.string.client_certificate_tip);
					CharSequence[] values = new CharSequence[certList.size() + 1];
					values[0] = getString(R.string.dont);
					for (int i = 0; i < certList.size(); ++i) {
						CertificateStore.CertEntry ce = certList.get(i);
						// The label is the subject CN (or the email when absent), then the issuer
						// O, then (expired) when checkValidity fails; CN=Mail with O=Example CA
						// gives Mail - Example CA.
						String name = (String) DnUtils.parseDn(ce.certificate.getSubjectDN().getName()).get("CN");
						if (name == null) name = r.email;
						Principal issuer = ce.certificate.getIssuerDN();
						if (issuer != null) {
							String org = (String) DnUtils.parseDn(issuer.getName()).get("O");
							if (org != null) name = name + " - " + org;
						}

						try {
							ce.certificate.checkValidity();
						} catch (CertificateException e) {
							name = name + " (expired)";
						}
						values[i + 1] = name;
						// The entry matching the stored certificate is selected; otherwise index 0
						// stays selected.
						if (ce.rowId == r.privateCert) currCert = i + 1;
					}
					pref.setEntries(values, currCert);
					addItem(pref);
				}

				String sound = r.notifySound;
				// A stored null means inherit, shown as the default notification URI; an empty
				// string means silence, shown as no URI; any other value is parsed.
				Uri soundUri = sound == null ? RingtonePref.defaultNotificationUri : sound.length() == 0 ? null : Uri.parse(r.notifySound);

				final Account finalR1 = r;
				RingtonePref pref = new RingtonePref(this, null, soundUri) {
					@Override
					public void onRingtoneChanged(Uri uri, boolean isInherited) {
						// Reverse mapping: inherited stores null, and a chosen silence stores an
						// empty string.
						if (isInherited) {
							finalR1.notifySound = null;
						} else {
							finalR1.notifySound = uri == null ? "" : uri.toString();
						}
					}
				};
				pref.setDefaultUri(app.config.notificationSound);
				pref.setIconResId(R.drawable.ic_ring).setTitleRes(R.string.incoming_sound).setSummaryRes(R.string.incoming_sound_tip);
				addItem(pref);

				return;
			}
			dismissDialog();
		}
	}

	/**
	 * Toggle stored as manual check enabled; its group holds the check interval and the folder
	 * mask of the manual check.
	 */
	public class SyncPref extends BasePref {
		public SyncPref(PrefFragment dlg) {
			super(dlg);

			setIconResId(R.drawable.ic_delete);

			setTitleRes(R.string.enable_auto_cleanup)
					.setSummaryRes(R.string.enable_auto_cleanup_tip);
			setChecked4(getAccount().isManualCheckEnabled());
		}

		@Override
		public void populate(PrefFragment dlg) {
			ToggleGroupPref pref = new ToggleGroupPref(dlg) {
				@Override
				public void populate(PrefFragment dlg) {
					BasePref.BaseChoicePref choice = new BasePref.BaseChoicePref(dlg) {
						@Override
						public void onSelectionChanged() {getAccount().setManualCheckLimit(values.get(selectedIndex));}
					};
					// setChoices labels 0 as never; debug builds add 1, 2 and 5 minutes.
					choice.values.add(0);
					if (app.isDebugBuild()) {
						choice.values.add(1);
						choice.values.add(2);
						choice.values.add(5);
					}

					for (int i : CHECK_INTERVALS)
						choice.values.add(i);

					choice.setChoices(getAccount().getManualCheckLimit());
					choice.setTitleRes(R.string.check_interval).setSummaryRes(R.string.check_interval_tip);

					addItem(choice);

					int sf = getAccount().getManualCheckMask();
					// Walks the set bits of 0xfc from the lowest: flags 4, 8, 16, 32, 64 and 128
					// give folder types 2 through 7, one checkbox each.
					for (int i = 0xfc; i != 0; ) {
						final int flag = Integer.lowestOneBit(i);
						i &= ~flag;
						byte b = (byte) Integer.numberOfTrailingZeros(flag);
						CheckBoxPref folderPref = new CheckBoxPref(dlg) {

							@Override
							protected void notifyChanged(boolean checked) {

								// The mask is read fresh so that changes from the other boxes are
								// kept; only this flag is set or cleared, so mask 12 with flag 4
								// unchecked becomes 8.
								int sf = getAccount().getManualCheckMask();
								sf &= ~flag;
								if (checked) sf |= flag;
								getAccount().setManualCheckMask(sf);
							}
						};
						folderPref.setTitleRes(Folder2.FOLDER_NAME_RES[b]);
						folderPref.setIcon(Folder2.createFolderIcon(app, false, b));
						if ((sf & flag) != 0) folderPref.setChecked3(true);
						addItem(folderPref);
					}

				}

				@Override
				public void onCheckedChanged(boolean isChecked) {
					getAccount().setManualCheckOnIdle(isChecked);
				}
			};

			pref.setChecked4(getAccount().isManualCheckOnIdle());
			pref.setTitleRes(R.string.auto_check_folders).setSummaryRes(R.string.auto_check_folders_tip);
			addItem(pref);
		}

		@Override
		public void onCheckedChanged(boolean isChecked) {
			getAccount().setManualCheckEnabled(isChecked);
		}
	}

	/**
	 * Toggle group base for the account preferences; its inner classes reach the fragment and its
	 * account.
	 */
	public abstract class BasePref extends ToggleGroupPref {
		/**
		 * Set by NotifyPref.populate to its frequency choice.
		 */
		public PrefItem item;

		public BasePref(PrefFragment dlg) {
			super(dlg);
		}

		public abstract class BaseChoicePref extends ListPref {
			public final List<Integer> values = new ArrayList<Integer>();

			public BaseChoicePref(PrefFragment dlg) {
				super(dlg);
			}

			/**
			 * Labels each value: 0 as never, values under 60 as minutes, larger ones as whole
			 * hours, so 180 gives 3 hours and 90 gives 1 hour. A currVal that is not in values
			 * leaves no entry selected, index -1.
			 */
			public void setChoices(int currVal) {
				CharSequence[] labels = new CharSequence[values.size()];
				int i = 0;
				int current = -1;
				Resources res = app.getResources();
				for (Integer v : values) {
					if (currVal == v) current = i;
					CharSequence d;
					if (v == 0) d = EditAccountFragment.this.getString(R.string.never);
					else if (v < 60) d = EditAccountFragment.this.getString(R.string.d_minutes, v);
					else d = res.getQuantityString(R.plurals.d_hours, v / 60, v / 60);

					labels[i++] = d;
				}

				setEntries(labels, current);
			}

		}
	}

	/**
	 * Notification toggle stored as auto check enabled; its group holds the poll frequency and,
	 * for IMAP, folder checks on the auto-check mask.
	 */
	public class NotifyPref extends BasePref {
		public NotifyPref(PrefFragment dlg) {
			super(dlg);

			setIconResId(R.drawable.ic_notification);

			setTitleRes(R.string.notify).setSummaryRes(R.string.notify_tip);
			setChecked4(getAccount().isAutoCheckEnabled());
		}

		@Override
		public void populate(PrefFragment dlg) {
			// Folder checks need folders, so they appear only while the incoming form's protocol
			// is IMAP.
			boolean syncMore = incomingForm.hasFolders();

			// Unlike SyncPref, no 0 entry is added, so never cannot be chosen as poll frequency.
			NotifyChoicePref pref = new NotifyChoicePref(this, dlg);
			if (app.isDebugBuild()) {
				pref.values.add(1);
				pref.values.add(2);
			}

			for (int i : SYNC_INTERVALS)
				pref.values.add(i);

			pref.setChoices(getAccount().pollFrequency);
			pref.setTitleRes(R.string.min_until_next_check).setSummaryRes(R.string.min_until_next_check_tip);
			item = pref;
			addItem(pref);

			if (syncMore) {
				ToggleGroupPref pref2 = new ToggleGroupPref(dlg) {
					@Override
					public void populate(PrefFragment dlg) {
						BasePref.BaseChoicePref choice = new BasePref.BaseChoicePref(dlg) {
							@Override
							public void onSelectionChanged() {getAccount().setAutoCheckLimit(values.get(selectedIndex));}
						};
						if (app.isDebugBuild()) {
							choice.values.add(1);
							choice.values.add(2);
						}

						for (int i : CHECK_INTERVALS)
							choice.values.add(i);

						choice.setChoices(getAccount().getAutoCheckLimit());
						choice.setTitleRes(R.string.check_interval).setSummaryRes(R.string.check_interval_tip);

						addItem(choice);

						int sf = getAccount().getAutoCheckMask();
						// Same bit walk as in SyncPref, here on the auto-check mask: six folder
						// types, 2 through 7.
						for (int i = 0xfc; i != 0; ) {
							final int flag = Integer.lowestOneBit(i);
							i &= ~flag;
							byte b = (byte) Integer.numberOfTrailingZeros(flag);
							CheckBoxPref folderPref = new CheckBoxPref(dlg) {

								@Override
								protected void notifyChanged(boolean checked) {

									int sf = getAccount().getAutoCheckMask();
									sf &= ~flag;
									if (checked) sf |= flag;
									getAccount().setAutoCheckMask(sf);
								}
							};
							folderPref.setTitleRes(Folder2.FOLDER_NAME_RES[b]);
							folderPref.setIcon(Folder2.createFolderIcon(app, false, b));
							if ((sf & flag) != 0) folderPref.setChecked3(true);
							addItem(folderPref);
						}
					}

					@Override
					public void onCheckedChanged(boolean isChecked) {
						getAccount().setAutoCheckOnIdle(isChecked);
					}
				};
				pref2.setChecked4(getAccount().isAutoCheckOnIdle());
				pref2.setTitleRes(R.string.auto_check_folders).setSummaryRes(R.string.auto_check_folders_tip);
				addItem(pref2);
			}
		}

		@Override
		public void onCheckedChanged(boolean isChecked) {
			getAccount().setAutoCheckEnabled(isChecked);
		}

		/**
		 * Lets NotifyChoicePref, a top-level class, reach the enclosing fragment.
		 */
		final EditAccountFragment outerFragment() {
			return EditAccountFragment.this;
		}
	}

	/**
	 * Progress dialog that fills the target fragment's account with detected server settings in a
	 * background task; when done, it loads them into the forms and tests both servers.
	 */
	public static class DetectAccountFragment extends BaseDialogFragment {
		public Account account;
		public String domain, prefix;
		/**
		 * Read by the background loops, hence volatile; set by either button and by cancellation.
		 */
		public volatile boolean canceled;
		/**
		 * Visit link and instructions from a provider's autoconfig file, passed on to
		 * updateFields.
		 */
		public String visit_url_detected, visit_instructions_detected;
		public final DetectSettingsTask task = new DetectSettingsTask();

		public DetectAccountFragment(EditAccountFragment dlg) {
			setTargetFragment(dlg, 0);
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			task.cancel(true);
		}

		/**
		 * Plain POP3 on 110 or SMTP on 25, with the bare domain as host, or the detectHost setting
		 * when it is set.
		 */
		public final void setDefaultSettings(Account.ServerSettings settings, boolean incoming) {
			settings.host = reach(domain, false);
			settings.port = incoming ? 110 : 25;
			settings.protocol = incoming ? "pop3" : "smtp";
		}

		/**
		 * The host reached for a server name built from the domain: the detectHost setting where
		 * it is set, with its port only in a URL.
		 */
		public final String reach(String name, boolean inUrl) {
			String host = app.config.detectHost;
			if (host == null) return name;
			return inUrl ? host : host.replaceFirst(":[0-9]+$", "");
		}

		@Override
		public void onPause() {
			super.onPause();
			// Leaving the screen closes the dialog, and onDestroyView then cancels the task.
			dismiss();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog pd = new ProgressDialog(getActivity(), R.style.no_bar);
			pd.setTitle(R.string.detecting_mail_server___);
			pd.setIcon(R.drawable.cancel);
			pd.setMessage(getString(R.string.usually_takes_half_minute));
			EditAccountFragment parent = (EditAccountFragment) getTargetFragment();
			// One step per detection try: 2 * 2 * 6 + 3 + 3 * 2 = 33, while the SMTP loop
			// publishes values up to 32.
			pd.setMax(2 * 2 * getAllServers().length + 3 + SMTP_SERVERS.length * 2);
			pd.setProgressNumberFormat("");
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			setButtons(pd, 0, R.string.cancel, R.string.cancel_tip);
			return pd;
		}

		@Override
		public void onNegative(AlertDialog dlg) {
			// Cancel abandons the whole edit screen, not just detection.
			canceled = true;
			task.cancel(true);
			EditAccountFragment parent = (EditAccountFragment) getTargetFragment();
			parent.leaveScreen();
		}

		/**
		 * Stops detection and keeps plain defaults instead of the detected settings: they are loaded
		 * into the form and tested at once, as a detection that hangs may never end.
		 */
		@Override
		public void onNeutral(AlertDialog dlg) {
			canceled = true;
			task.cancel(true);
			setDefaultSettings(account.incoming, true);
			setDefaultSettings(account.outgoing, false);
			task.onPostExecute();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			ProfiMailApp app = (ProfiMailApp) getActivity().getApplication();
			EditAccountFragment dlg = (EditAccountFragment) getTargetFragment();
			// Works on the target fragment's own account object, so detected values land in it
			// directly.
			this.account = dlg.account;
			// Picks a new random icon and takes its average color again.
			int icon = (int) (Math.random() * Account.ICON_RES_IDS.length);
			account.setIconIndex(icon);
			BitmapDrawable d = (BitmapDrawable) ContextCompat.getDrawable(app, Account.ICON_RES_IDS[icon]);
			Bitmap b = d.getBitmap();
			account.color = ImageUtils.getAverageColor(b, true);
			int idx = account.email.indexOf('@');
			domain = account.email.substring(idx + 1);
			prefix = idx == -1 ? account.email : account.email.substring(0, idx);
			task.execute2();
		}

		public DetectAccountFragment() {
		}

		/**
		 * Tries autoconfig files first, then guessed host names per protocol; imapSet and smtpSet
		 * keep parseServer from replacing an IMAP or SMTP server already taken from an earlier
		 * file.
		 */
		public class DetectSettingsTask extends BackgroundTask {
			public boolean imapSet;
			public boolean smtpSet;

			public DetectSettingsTask() {
				super("Detect settings");
			}

			@Override
			public void doInBackground2() {
				// A successful autoconfig ends detection here, with no guessed connections.
				if (DetectAccountFragment.this.app.config.autoConfig && tryAutoConfig()) {
					return;
				}

				Account.ServerSettings curr = account.incoming;

				boolean failed = true;
				ServerType[] servers = getAllServers();
				final int count = servers.length;
				ServerType fallback = null;
				// Goes from the end of getAllServers (imapt, imaps, imap, pop3t, pop3s, pop3) and
				// stops at the first server that answers.
				for (int i = servers.length; i > 0 && !canceled && failed; --i) {
					ServerType srv = servers[i - 1];
					curr.protocol = srv.protocol;
					curr.port = srv.port;
					Connection con;
					try {
						con = DetectAccountFragment.this.app.createReceiveProtocol(curr.protocol, 5000, 5000, false);
					} catch (IllegalArgumentException e) {
						// A protocol the app cannot create is skipped and never becomes the
						// fallback.
						continue;
					}
					// The first four letters of the protocol give the first host guess, as in
					// imap.example.org; mail.example.org is the second.
					String d = srv.protocol.substring(0, 4);
					// Plain IMAP is kept as the fallback for when no server answers.
					if (srv.protocol.equals("imap")) fallback = srv;
					for (int j = 0; j < 2 && !canceled && failed; ++j) {
						if (j == 0) curr.host = d;
						else curr.host = "mail";
						curr.host = reach(curr.host + '.' + domain, false);
						for (int k = 0; k < 2 && !canceled && failed; ++k) {
							// The full email is tried as login first, then the local part.
							curr.username = (k == 0) ? account.email : prefix;
							// Steps 3 to 26: imapt with the imap host and the full email gives (6
							// - 6) * 4 + 3 + 0 + 0 = 3, and the last try, pop3 with the mail host
							// and prefix, gives 20 + 3 + 2 + 1 = 26.
							publishProgress((count - i) * 4 + 3 + j * 2 + k);
							try {
								con.connect(curr.host, -1, curr.username, curr.password);
								con.login();
								failed = false;
							} catch (Connection.AuthException e) {
								// The server answered, so it is taken as found
								failed = false;
							} catch (MailException e) {
								if (e.getCause() instanceof UnknownHostException) {
									// A host that does not resolve skips the second login name for
									// that host.
									k = 2;
								}
							} finally {
								try {
									con.close();
								} catch (MailException ignore) { }
							}
						}
					}
				}

				// When nothing answered, plain IMAP on its default port at imap plus the domain,
				// or at detectHost.
				if (failed && fallback != null && !canceled) {
					curr.protocol = fallback.protocol;
					curr.port = fallback.port;
					curr.host = reach(fallback.protocol + '.' + domain, false);
				}
				Account.ServerSettings incoming = curr;
				// Outgoing detection uses the incoming user name and the same password.
				curr = account.outgoing;

				failed = true;
				servers = SMTP_SERVERS;
				ServerType smtpFallback = null;
				for (int i = servers.length; i > 0 && !canceled && failed; --i) {
					ServerType smtp = servers[i - 1];
					curr.protocol = smtp.protocol;
					curr.port = smtp.port;
					if (smtp.protocol.equals("smtp")) smtpFallback = smtp;
					// SMTP servers are only connected, not logged in.
					Connection con = DetectAccountFragment.this.app.createSendProtocol(curr.protocol, 5000, 5000, false);
					for (int j = 0; j < 2 && !canceled && failed; ++j) {
						if (j == 0)
							curr.host = SMTP_SERVERS[0].protocol;
						else
							curr.host = "mail";
						curr.host = reach(curr.host + '.' + domain, false);
						curr.username = incoming.username;
						// Steps 27 to 32: smtpt with the smtp host gives 24 + 3 + 0 + 0 = 27, and
						// plain smtp with the mail host gives 24 + 3 + 4 + 1 = 32.
						publishProgress((count << 2) + 3 + ((servers.length - i) << 1) + j);
						try {
							con.connect(curr.host, -1, curr.username, curr.password);
							failed = false;
						} catch (Connection.AuthException e) {
							// The server answered, so it is taken as found
							failed = false;
						} catch (MailException e) {
						} finally {
							try {
								con.close();
							} catch (MailException ignore) { }
						}
					}
				}
				// When nothing answered, plain SMTP on port 25 at smtp plus the domain, or at
				// detectHost.
				if (failed && smtpFallback != null && !canceled) {
					curr.protocol = smtpFallback.protocol;
					curr.port = smtpFallback.port;
					curr.host = reach(smtpFallback.protocol + '.' + domain, false);
				}
			}

			@Override
			public void onCancelled() {
				canceled = true;
			}

			/**
			 * onNeutral calls it too, so the default settings get loaded and tested; a cancelled
			 * task ends in onCancelled instead.
			 */
			@Override
			public void onPostExecute() {
				DetectAccountFragment.this.dismiss();
				EditAccountFragment targ = (EditAccountFragment) DetectAccountFragment.this.getTargetFragment();
				// Nothing is loaded when the edit fragment is gone or its onDestroy has already
				// cleared the forms.
				if (targ == null || targ.incomingForm == null)
					return;

				targ.updateFields(visit_url_detected, visit_instructions_detected);
				targ.incomingForm.startTest();
				targ.outgoingForm.startTest();
			}

			@Override
			public void onProgressUpdate(Object param) {
				// Progress values are the Integers passed to publishProgress; the dialog is absent
				// once it has been dismissed.
				Integer p = (Integer) param;
				ProgressDialog pd = (ProgressDialog) DetectAccountFragment.this.getDialog();
				if (pd != null) {
					pd.setProgress(p);
				}
			}

			/**
			 * Tries three sources in order: the domain's autoconfig host with the address, the
			 * domain's well-known path, then a shared database keyed by domain. It publishes
			 * progress 1 to 3 and stops at the first success.
			 */
			public final boolean tryAutoConfig() {
				boolean success = false;
				int method = 0;
				while (method < 3 && !canceled) {
					publishProgress(method + 1);

					String setupUrl;
					if (method == 0) setupUrl = String.format("https://%s/mail/config-v1.1.xml?emailaddress=%s", reach("autoconfig." + domain, true), Uri.encode(account.email));
					else if (method == 1) setupUrl = String.format("https://%s/.well-known/autoconfig/mail/config-v1.1.xml", reach(domain, true));
					else setupUrl = String.format("https://%s/autoconfig/v1.1/%s", reach("live.mozillamessaging.com", true), domain);

					success = loadAutoConfig(setupUrl);
					if (success) break;
					++method;
				}

				return success;
			}

			public final boolean loadAutoConfig(String setupUrl) {
				AppUtils.logDebug("Trying auto-config: " + setupUrl);
				HttpsURLConnection con = null;
				InputStream in = null;
				try {
					con = (HttpsURLConnection) new URL(setupUrl).openConnection();
					// Only an HTTP 200 reply is parsed; any exception falls through to the failure
					// path, which clears the visit fields.
					if (con.getResponseCode() == 200) {
						in = con.getInputStream();
						XmlTree.XmlNode root = new XmlTree(in).find("clientConfig/emailProvider");
						if (root != null && !canceled) {
							// Parses incomingServer, then outgoingServer; an element that
							// parseServer rejects fails this whole source.
							for (int i = 0; i < 2; ++i) {
								XmlTree.XmlNode el = root.findByPath(i == 0 ? "incomingServer" : "outgoingServer");
								if (el == null)
									continue;
								Account.ServerSettings dest = i == 0 ? account.incoming : account.outgoing;
								boolean isIncoming = i == 0;
								if (!parseServer(el, dest, isIncoming))
									return false;
							}

							XmlTree.XmlNode enable = root.findByPath("enable");
							if (enable != null) {
								String visit_url = enable.getAttribute("visiturl");
								XmlTree.XmlNode instruction = enable.findByPath("instruction");
								if (visit_url != null && instruction != null) {
									DetectAccountFragment.this.visit_url_detected = visit_url;
									DetectAccountFragment.this.visit_instructions_detected = instruction.value;
								}
							}
						}

						// Success needs both hosts set, and these may include hosts filled from an
						// earlier source.
						if (account.incoming.host != null && account.outgoing.host != null) {
							AppUtils.logDebug("Auto-configuration successful");
							return true;
						}
					}
				} catch (Exception ignore) {
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException ignore) { }
					}
					if (con != null) con.disconnect();
				}

				DetectAccountFragment.this.visit_instructions_detected = null;
				DetectAccountFragment.this.visit_url_detected = null;
				return false;
			}

			/**
			 * Copies one autoconfig server element into dest; false rejects the source, and true
			 * without changes means an IMAP or SMTP server was already taken.
			 */
			public boolean parseServer(XmlTree.XmlNode el, Account.ServerSettings dest, boolean isIncoming) {

				String type = el.getAttribute("type");
				if (isIncoming) {
					if (!"imap".equals(type) && !"pop3".equals(type))
						return false;
					// A pop3 entry does not set imapSet, so a later IMAP entry may still replace
					// it.
					if (imapSet) return true;

					dest.protocol = type;
					if (type.equals("imap")) imapSet = true;
				} else {
					if (!"smtp".equals(type))
						return false;
					if (smtpSet) return true;

					dest.protocol = type;
					smtpSet = true;
				}

				XmlTree.XmlNode host = el.findByPath("hostname");
				if (host != null)
					dest.host = host.value;
				XmlTree.XmlNode port = el.findByPath("port");
				if (port != null) {
					try {
						dest.port = Integer.parseInt(port.value);
					} catch (NumberFormatException e) {
						return false;
					}
				}

				// This provider's listed POP3 host is switched to its IMAP host on 993; an SSL
				// socket type below then turns the protocol into imaps.
				if (isIncoming && "pop.mail.yahoo.com".equals(dest.host)) {
					dest.host = "imap.mail.yahoo.com";
					dest.protocol = "imap";
					dest.port = 993;
				}

				XmlTree.XmlNode socket_type = el.findByPath("socketType");
				if (socket_type != null && socket_type.value != null) {
					// The socket type adds the suffix that ServerType keys use: SSL turns imap
					// into imaps and STARTTLS turns it into imapt; plain or unknown values leave
					// it as it is.
					if (!socket_type.value.equals("plain")) {
						if (socket_type.value.equalsIgnoreCase("SSL"))
							dest.protocol = dest.protocol + 's';
						else if (socket_type.value.equalsIgnoreCase("STARTTLS"))
							dest.protocol = dest.protocol + 't';
					}
				}

				XmlTree.XmlNode username = el.findByPath("username");
				if (username != null && username.value != null) {
					String email = account.email;
					if (username.value.equals("%EMAILADDRESS%"))
						dest.username = email;
					else if (username.value.equals("%EMAILLOCALPART%")) {
						int at = email.indexOf('@');
						if (at <= 0) return false;
						dest.username = email.substring(0, at);
					} else if (username.value.equals("%EMAILDOMAIN%"))
						dest.username = domain;
					else
						dest.username = username.value;
				}

				XmlTree.XmlNode password = el.findByPath("password");
				if (password != null)
					dest.password = password.value;
				return true;
			}
		}
	}
}
