/*
 * Shows the app's about dialog, opened by run from the account list, and hides a set of debug
 * commands inside it. initDialog inflates the layout and fills it with a tap-to-reveal identifier,
 * a website link and the version line. A long click on the title bar's home button, or three quick
 * presses of Menu or Volume Up, adds an invisible text input. Each keystroke checks the typed text
 * against HiddenCommand, and a single match runs that command and closes the dialog. The fragment
 * is registered as a list listener with the app only between onStart and onStop.
 */
package app.actions;

import app.util.BaseDialogFragment;
import app.util.AppUtils;
import app.base.Utils;
import com.elnerel.PM.CoreObjects.ListChangeListener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.elnerel.PM.Fragment.AccountListFragment;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TimeZone;

public class AboutAction extends Dialogs {
	public static class AboutDialogFragment extends BaseDialogFragment implements View.OnLongClickListener, ListChangeListener {

		/**
		 * Set by the first tap on the identifier row, so later taps copy the identifier instead of
		 * revealing it.
		 */
		private boolean gotUuid;

		// Hidden commands typed into the invisible input of the about dialog
		enum HiddenCommand {
			/**
			 * Typing "cras" or "crash" throws out of the text watcher, so this command never
			 * closes the dialog through a return value.
			 */
			CRASH("crash") {
				boolean execute(ProfiMailApp app) {
					AppUtils.logDebug("Simulated crash");
					throw new RuntimeException("Testing crash");
				}
			},
			/**
			 * Fills memory on a named background thread with one 1 MB block every 40 ms, and keeps
			 * every block reachable through the list so none can be collected.
			 */
			OUT_OF_MEMORY_TEST("oomt") {
				boolean execute(ProfiMailApp app) {
					AppUtils.runInBackgroundNamed(new Runnable() {
						final Collection<byte[]> blocks = new ArrayList();
						public void run() {
							while (true) {
								byte[] b = new byte[1024 * 1024];
								blocks.add(b);
								Utils.sleepQuietly(40);
							}
						}
					}, "Out of memory test");
					return true;
				}
			},
			REMOVE_TRUSTED("untrust") {
				boolean execute(ProfiMailApp app) {
					app.getDatabase().delete("trustedPeople", null, null);
					app.showToast("Removed all trusted mail addresses");
					return true;
				}
			},
			SPEED0("spd") {
				// The parsed digit is kept on the shared enum constant, so matches must run before
				// execute for execute to read the value just typed.
				int speed;
				boolean matches(String s) {
					// Needs exactly four characters, "spd" plus one digit. For example "spd3" sets
					// speed 3, which execute turns into 3 * 1024 = 3072, while "spd0" turns the
					// simulation off.
					if (s.length() == 4 && s.startsWith(code)) {
						char ch = s.charAt(3);
						if (Character.isDigit(ch)) {
							speed = ch - '0';
							return true;
						}
					}
					return false;
				}
				boolean execute(ProfiMailApp app) {
					app.simulatedSpeed = speed * 1024;
					app.showToast("Simulated speed " + (speed == 0 ? "off" : speed + "KB"));
					return true;
				}
			},
			LOG("log") {
				// Exact match, because a three-letter code could never pass the default
				// four-character rule.
				boolean matches(String s) {
					return code.equals(s);
				}
				boolean execute(ProfiMailApp app) {
					if (app.isLogFileOpen()) {
						app.closeLogStream();
						app.showToast("Log mode disabled");
					} else {
						// Logging is always paired with offline mode; the extra toast appears only
						// when the app was online before.
						if (!app.config.offline) app.showToast("Switched to Offline mode");
						app.setOffline(true);
						app.openLogFile();
						app.showToast("Log mode enabled");
					}
					return true;
				}
			},
			DEBUG("debug") {
				boolean matches(String s) {
					return code.equals(s);
				}
				boolean execute(ProfiMailApp app) {
					app.config.debug = !app.config.debug;
					// The new value is stored under "debug" in the settings preferences, and apply
					// writes it in the background.
					SharedPreferences.Editor ed = app.getSettingsPrefs().edit();
					ed.putBoolean("debug", app.config.debug);
					ed.apply();
					app.showToast("Debug mode " + (app.config.debug ? "on" : "off"));
					return true;
				}
			},
			BADGE_TEST("badge") { boolean execute(ProfiMailApp app) { app.forceBadgeUpdate(); return true; } },

			;
			final String code;
			/**
			 * Default rule: at least four typed characters that begin the code. So "badg" and
			 * "badge" both pick BADGE_TEST, and shorter input matches nothing.
			 */
			boolean matches(String s) {
				return s.length() >= 4 && code.startsWith(s);
			}
			HiddenCommand(String code) {
				this.code = code;
			}
			abstract boolean execute(ProfiMailApp app);
		};

		private void showCommandInput() {
			final Context ctx = contentView.getContext();
			HiddenInputView commandInput = new HiddenInputView(ctx);
			// A 1x1 view keeps the input practically invisible while it can still hold focus for
			// the soft keyboard.
			commandInput.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
			contentView.addView(commandInput);
			commandInput.addTextChangedListener(new TextWatcher() {
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void afterTextChanged(Editable e) {
					final String s = e.toString();
					HiddenCommand cmd = null;
					// Every command is tested. A second match clears the choice and stops the
					// loop, so ambiguous input runs nothing and the user can keep typing.
					for (HiddenCommand c : HiddenCommand.values()) {
						if (c.matches(s)) {
							if (cmd != null) {
								cmd = null;
								break;
							}
							cmd = c;
						}
					}
					if (cmd != null) {
						ProfiMailApp app = (ProfiMailApp) getActivity().getApplication();
						// The code is shown as a toast before the command runs. Every command that
						// returns gives true, so a finished command closes the dialog.
						app.showToast(cmd.code);
						if (cmd.execute(app)) dismiss();
					}
				}
			});

			// Focus must be taken before showSoftInput, because showSoftInput opens the keyboard
			// only for the focused view.
			InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			commandInput.setFocusableInTouchMode(true);
			commandInput.requestFocus();
			imm.showSoftInput(commandInput, 0);
		}

		/**
		 * A text view given a plain text input type, so the soft keyboard's typing reaches the
		 * watcher set up in showCommandInput.
		 */
		private static class HiddenInputView extends AppCompatTextView {
			HiddenInputView(Context ctx) {
				super(ctx);
				setInputType(InputType.TYPE_CLASS_TEXT);
			}
		}

		private void appendLink(SpannableStringBuilder sb, CharSequence txt, final String url) {
			// The start is taken before appending, so the span covers exactly the new text and
			// leaves earlier content of the builder unlinked.
			int span_start = sb.length();
			sb.append(txt);
			ClickableSpan cs = new ClickableSpan() {
			    public void onClick(View widget) {
			    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    	startActivity(intent);
			    }
			};
			sb.setSpan(cs, span_start, sb.length(), 0);
		}

		private ViewGroup contentView;
		private void fillAboutInfo() {
			final String uuid = app.getUniqueIdHex();
			TextView tv = (TextView) contentView.findViewById(R.id.about_uuid);
			// Shows only the last four characters, for example "*1a2b" for an id ending in 1a2b.
			// The id needs at least four characters or substring throws.
			tv.setText("*" + uuid.substring(uuid.length() - 4));
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!gotUuid) {
						((TextView)v).setText(uuid);
						gotUuid = true;
					} else {
						ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
						cm.setText(uuid);
						app.showToast("UUID copied to clipboard");
					}
				}
			});

			SpannableStringBuilder sb = new SpannableStringBuilder();
			TextView webView = (TextView) contentView.findViewById(R.id.about_website);
			setLinkText(webView, webView.getText(), "https://www.developer.example");

			// Any failure while building the version line is swallowed, which leaves the text from
			// the layout in place.
			try {
				TextView credits = (TextView) contentView.findViewById(R.id.about_profimail_version);
				sb.clear();
				credits.setText(app.getString(R.string.about_profimail_version, AppUtils.getAppVersionName(requireContext())));
			} catch (Exception e) {}
			setFreewareText();
		}

		private void setLinkText(TextView tv, CharSequence text, String target) {
			SpannableStringBuilder sb = new SpannableStringBuilder();
			appendLink(sb, text, target);
			tv.setText(sb);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		}

		private void setFreewareText() {
			SpannableStringBuilder sb = new SpannableStringBuilder();
			sb.append("Freeware version");

			TextView tv = (TextView) contentView.findViewById(R.id.about_freeware);
			tv.setText(sb);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		}

		/**
		 * Times are kept as truncated int milliseconds, and only the difference between two
		 * readings is used.
		 */
		private int lastTapTime = (int) System.currentTimeMillis();
		/**
		 * Counts Menu or Volume Up presses that follow each other within 500 ms.
		 */
		private int tapCount;

		@Override
		public void onStart() {
			super.onStart();
			// Paired with the removal in onStop so the app keeps no listener for this dialog.
			app.addListener(this);
		}

		@Override
		public void onStop() {
			app.removeListener(this);
			super.onStop();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Subclassed so the dialog can watch key presses and change its window flags once
			// attached.
			Builder dlg = new Builder(this) {
				@Override
				public void onAttachedToWindow() {
					super.onAttachedToWindow();

					// let the hidden command input use the soft keyboard
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				}

				public boolean onKeyDown(int keyCode, KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && event.getRepeatCount() == 0) {
						int t = (int) System.currentTimeMillis();
						// Presses at 0, 300 and 700 ms leave gaps of 300 and 400, so the third
						// press opens the input. A gap over 500 resets the count, and that press
						// counts as the first. Key repeats are ignored, and the key still goes on
						// to the dialog.
						if (t - lastTapTime > 500) tapCount = 0;
						lastTapTime = t;
						if (++tapCount == 3) showCommandInput();
					}
					return super.onKeyDown(keyCode, event);
				}
			};
			initDialog(dlg);
			return dlg;
		}

		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long click.
			showCommandInput();
			return true;
		}

		@Override
		protected void initDialog(AlertDialog dlg) {
			final Context ctx = getActivity();
			final LayoutInflater inflater = dlg.getLayoutInflater();
			// Inflated without a parent and handed to the dialog with setView only after
			// fillAboutInfo has looked up its children. contentView must be set before
			// showCommandInput can add the input to it.
			contentView = (ViewGroup) inflater.inflate(R.layout.about, null);
			setIconAndTitle(dlg, R.drawable.ic_launcher1, ctx.getString(R.string.action_about) + " ProfiMail");

			itemBar.getHomeButton().setOnLongClickListener(this);
			fillAboutInfo();
			dlg.setView(contentView);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			java.text.DateFormat df = DateFormat.getDateFormat(app);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		/**
		 * Required by ListChangeListener; this dialog does nothing with list changes.
		 */
		@Override
		public void onItemChanged(int op, Object item) {
		}
	}

	public AboutAction(AccountListFragment af) {
		super(af, R.string.action_about, 0);
	}

	@Override
	public void run() {
		AboutDialogFragment fr = new AboutDialogFragment();
		// The cast requires the action's fragment to be the account list, and the dialog is shown
		// through that list's parent fragment manager.
		showDialog(((AccountListFragment)fragment).getParentFragmentManager(), fr);
	}
}
