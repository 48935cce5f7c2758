/*
 * Base Application class that records at startup whether the device is in television UI mode, and
 * offers a check for running on the main thread.
 */
package app.base;

import android.app.Application;
import android.app.UiModeManager;
import android.content.res.Configuration;
import android.os.Handler;

public abstract class BaseApplication extends Application {
    private boolean isTvMode;
    /**
     * Captured when the class is first initialized, so isMainThread is only correct if that
     * happens on the main thread; the Handler below likewise binds to that thread's Looper.
     */
    private static final Thread mainThread = Thread.currentThread();
    public static final Handler mainHandler = new Handler();



    public static boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        UiModeManager uiModeManager = (UiModeManager)this.getSystemService(UI_MODE_SERVICE);
        this.isTvMode = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

    }

}
