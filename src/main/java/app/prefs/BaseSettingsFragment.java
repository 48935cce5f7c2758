/*
 * Base for settings screens that write each changed item straight into the application's settings
 * preferences and, once anything has been written, tell the application on dismissal that its
 * backup data changed.
 */
package app.prefs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elnerel.PM.Preferences.PrefFragment;
import com.elnerel.PM.Preferences.PrefItem;
import com.elnerel.PM.ProfiMailApp;

public abstract class BaseSettingsFragment extends PrefFragment {
    protected SharedPreferences prefs;
    private boolean prefsDirty;

    @Override
    public void notifyItemChanged(PrefItem pref) {
        SharedPreferences.Editor ed = prefs.edit();
        pref.saveValue(ed);
        ed.apply();
        prefsDirty = true;
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        if (prefsDirty) app.notifyBackupChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Activity act = getActivity();
        // Assigned before super.onCreate so the field is ready for whatever the superclass runs
        // during creation.
        prefs = ((ProfiMailApp)act.getApplication()).getSettingsPrefs();
        super.onCreate(savedInstanceState);
    }
}
