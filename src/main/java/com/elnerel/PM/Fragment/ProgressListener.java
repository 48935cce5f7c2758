/*
 * Callback interface for a finished signal and for progress reported against a maximum.
 */
package com.elnerel.PM.Fragment;

interface ProgressListener {
	void onFinished();
	void onProgress(int progress, int max);
}
