package org.acra;

import android.app.Application;

/**
 * Adds nothing to Application, so every lifecycle callback keeps the platform default.
 */
public class Test$App extends Application {
}
