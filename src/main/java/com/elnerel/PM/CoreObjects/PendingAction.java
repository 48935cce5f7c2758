package com.elnerel.PM.CoreObjects;

/**
 * Work a message still waits for; a long press on its list row runs it instead of opening it.
 */
public interface PendingAction {
	void execute();
}
