/*
 * Builds the notifications group of the main settings screen as a toggle whose children are
 * created in populate. The master toggle starts or stops the status bar and the check service, and
 * setChecked2 passes its active state to MainSettingsFragment.profileChanged. Each child copies
 * its value into the shared config, while the LED list and volume slider write theirs by hand
 * under fixed keys. The LED row is enabled only while new-mail notifications are on.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.elnerel.PM.Preferences.CheckBoxPref;
import com.elnerel.PM.Preferences.InfoItem;
import com.elnerel.PM.Preferences.IntPref;
import com.elnerel.PM.Preferences.ListPref;
import com.elnerel.PM.Preferences.PrefFragment;
import com.elnerel.PM.Preferences.PrefHeader;
import com.elnerel.PM.Preferences.PrefItem;
import com.elnerel.PM.Preferences.RingtonePref;
import com.elnerel.PM.Preferences.TimePref;
import com.elnerel.PM.Preferences.ToggleGroupPref;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

class NotificationSettingsFragment extends ToggleGroupPref {

    /**
     * Index 0 holds 0, shown as Off, and the others become colour swatches; a list index maps
     * straight to a colour here.
     */
    private static final int[] LED_COLORS = new int[] {0, Color.BLUE, Color.GREEN, Color.CYAN, Color.RED, Color.MAGENTA, Color.YELLOW, Color.WHITE};
    private final MainSettingsFragment mainFragment;
    private final AppConfig config;
    /**
     * Read once in the constructor; without a vibrator the vibrate option is left out.
     */
    private final boolean hasVibrator;
    /**
     * Assigned near the end of populate so the new-mail checkbox can enable or disable the LED row
     * when it changes.
     */
    private PrefItem ledColorPref;

    NotificationSettingsFragment(MainSettingsFragment screen) {
        // The group's own on/off state is stored under notificationsEnabled in the main fragment's
        // prefs.
        super(screen, "notificationsEnabled", screen.prefs);
        mainFragment = screen;
        config = screen.getApp().config;
        setChecked4(config.notificationsEnabled);
        setTitleRes(R.string.notifications).setSummaryRes(R.string.notifications_sum);
        hasVibrator = ((Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator();
    }

    @Override
    protected void populate(PrefFragment _screen) {
        MainSettingsFragment screen = (MainSettingsFragment) _screen;
        addItem(new PrefHeader(screen).setTitleRes(R.string.notifications));
        final SharedPreferences prefs = screen.prefs;
        // Turning new-mail notifications on starts the status bar and posts flag 30 as true, and
        // turning them off stops it; either way the LED row follows the checkbox.
        PrefItem pref = new CheckBoxPref(screen, "notificationsForNewMail", prefs, config.notificationsForNewMail) {
            @Override
            protected void notifyChanged(boolean checked) {
                super.notifyChanged(checked);
                config.notificationsForNewMail = checked;
                if (checked) {
                    app.startStatusBar();
                    app.postFlag(30, true);
                } else {
                    app.stopStatusBar();
                }
                ledColorPref.setEnabled2(checked);
            }
        };
        pref.setTitleRes(R.string.NewMail).setSummaryRes(R.string.new_mail_sum);
        addItem(pref);

        ListPref ledPref = new ListPref(screen) {
            @Override
            public void saveValue(SharedPreferences.Editor ed) {
                ed.putInt("notificationsLedColor", config.notificationsLedColor);
            }

            @Override
            protected void onSelectionChanged() {
                super.onSelectionChanged();
                config.notificationsLedColor = LED_COLORS[selectedIndex];
            }
        };

        // step is the number of colours, eight; each gets a label, and selected becomes the index
        // whose colour equals the configured one, staying -1 when none matches.
        int step = LED_COLORS.length;
        CharSequence[] items = new CharSequence[step];
        int selected = -1;
        for (int i = 0; i < step; i++) {
            int col = LED_COLORS[i];
            if (col == 0)
                items[i] = app.getText(R.string.off);
            else {
                // Using the same colour for foreground and background turns the five characters
                // into a solid swatch.
                SpannableStringBuilder sb = new SpannableStringBuilder("*****");
                int l = sb.length();
                sb.setSpan(new BackgroundColorSpan(col), 0, l, 0);
                sb.setSpan(new ForegroundColorSpan(col), 0, l, 0);
                items[i] = sb;
            }
            if (config.notificationsLedColor == col)
                selected = i;
        }

        ledPref.usePopupMenu = true;
        ledPref.setEntries(items, selected);
        ledPref.setTitleRes(R.string.notifications_led).setSummaryRes(R.string.notifications_led_sum);
        addItem(ledPref);
        // Starts disabled when new-mail notifications are off, matching what that checkbox does on
        // change.
        if (!config.notificationsForNewMail)
            ledPref.setEnabled2(false);
        ledColorPref = ledPref;

        if (hasVibrator) {
            pref = new CheckBoxPref(screen, "notificationsVibrate", prefs, config.notificationsVibrate) {
                @Override
                protected void notifyChanged(boolean checked) {
                    super.notifyChanged(checked);
                    config.notificationsVibrate = checked;
                    // Vibrates once as the option is switched on.
                    if (checked)
                        app.vibrate(false);
                }
            };
            pref.setTitleRes(R.string.notifications_vibrate).setSummaryRes(R.string.notifications_vibrate_sum);
            addItem(pref);
        }

        // Only the config is updated here; isInherited is ignored.
        RingtonePref sndPref = new RingtonePref(screen, "notificationSound", config.notificationSound) {
            @Override
            public void onRingtoneChanged(Uri uri, boolean isInherited) {
                config.notificationSound = uri;
            }
        };
        sndPref.setDefaultUri(RingtonePref.defaultNotificationUri);
        sndPref.setTitleRes(R.string.NotificationSound).setSummaryRes(R.string.notifications_sound_sum);
        addItem(sndPref);

        // While the slider moves, onValueChanged only posts the volume as a fraction under 31;
        // onValueSaved stores it in config and under notificationVolume, e.g. 70 gives 0.7f.
        IntPref ip = new IntPref(screen) {
            @Override
            protected void onValueChanged(int value) {
                app.postFloat(31, value * 0.01f);
            }

            @Override
            protected void onValueSaved(int value) {
                super.onValueSaved(value);
                float f = value * 0.01f;
                config.notificationVolume = f;
                SharedPreferences.Editor ed = prefs.edit();
                ed.putFloat("notificationVolume", f);
                ed.apply();
            }
        };
        // The slider runs from 10% to 100% in steps of 10, starting at the stored fraction rounded
        // to the nearest percent.
        ip.setValue((int) (config.notificationVolume * 100 + 0.5f)).setMinValue(10).setMaxValue(100).setStep(10).setSuffix("%");
        ip.setTitleRes(R.string.pref_volume).setSummaryRes(R.string.pref_volume_sum);
        addItem(ip);

        pref = new CheckBoxPref(screen, "notificationsAllowSubtle", prefs, config.notificationsAllowSubtle) {
            @Override
            protected void notifyChanged(boolean checked) {
                super.notifyChanged(checked);
                config.notificationsAllowSubtle = checked;
                app.postFlag(30, false);
            }
        };
        pref.setTitleRes(R.string.allow_subtle_notifications).setSummaryRes(R.string.allow_subtle_notifications_sum);
        addItem(pref);

        // The quiet period is its own toggle group keyed notificationsUseQuiet, and its start and
        // end times are copied into config as minutes.
        pref = new ToggleGroupPref(screen, "notificationsUseQuiet", prefs, config.notificationsUseQuiet) {
            @Override
            protected void populate(PrefFragment fragment) {
                addItem(new PrefHeader(fragment).setTitleRes(R.string.notifications_quiet_period));
                PrefItem p = new TimePref(fragment, "notificationsQuietStart", prefs, config.notificationsQuietStart) {
                    @Override
                    protected void onTimeChanged(int timeInMinutes) {
                        super.onTimeChanged(timeInMinutes);
                        config.notificationsQuietStart = timeInMinutes;
                    }
                };
                p.setTitleRes(R.string.notifications_quiet_from);
                addItem(p);

                p = new TimePref(fragment, "notificationsQuietEnd", prefs, config.notificationsQuietEnd) {
                    @Override
                    protected void onTimeChanged(int timeInMinutes) {
                        super.onTimeChanged(timeInMinutes);
                        config.notificationsQuietEnd = timeInMinutes;
                    }
                };
                p.setTitleRes(R.string.notifications_quiet_till);
                addItem(p);
            }

            @Override
            protected void onCheckedChanged(boolean isChecked) {
                super.onCheckedChanged(isChecked);
                config.notificationsUseQuiet = isChecked;
            }
        };
        pref.setTitleRes(R.string.notifications_quiet_period).setSummaryRes(R.string.notifications_quiet_period_sum);
        addItem(pref);

        addItem(new InfoItem(screen));
    }

    @Override
    protected void onCheckedChanged(boolean isChecked) {
        super.onCheckedChanged(isChecked);
        config.notificationsEnabled = isChecked;
        ProfiMailApp app = screen.getApp();
        app.postFlag(30, false);
        if (isChecked) {
            if (config.notificationsForNewMail)
                app.startStatusBar();
            app.startCheckService();
        } else {
            app.stopStatusBar();
            app.stopCheckService();
        }
    }

    @Override
    public void setChecked2(boolean setActive) {
        super.setChecked2(setActive);
        mainFragment.profileChanged = setActive;
        if (config.notificationsForNewMail)
            app.postFlag(30, setActive);
    }
}
