package com.elnerel.PM.CoreObjects;

/**
 * Receives the application's events. ProfiMailApp's event handler calls onEvent on every
 * registered listener, on the main thread and in registration order. Payloads of the message
 * events: 100 a ParentedList.Changed, 101 a ParentedList.Added, 102 a ParentedList.Removed (an
 * IdList of message ids).
 */
public interface Listener {
	void onEvent(int type, Object arg);
}
