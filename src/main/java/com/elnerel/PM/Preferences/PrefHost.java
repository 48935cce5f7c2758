package com.elnerel.PM.Preferences;

/**
 * A preference screen or group that items are added to, in the order shown.
 */
public interface PrefHost {
	void addItem(PrefItem item);
}
