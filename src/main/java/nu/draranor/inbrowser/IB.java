package nu.draranor.inbrowser;

import android.app.Application;

import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Theme;

/**
 * Application class that initializes the browser version, the preferences and the day/night theme.
 */
public class IB extends Application {

    /**
     * Called when the application is starting, before any activity, service,
     * or receiver objects (excluding content providers) have been created.
     * Implementations should be as quick as possible (for example using
     * lazy initialization of state) since the time spent in this function
     * directly impacts the performance of starting the first activity,
     * service, or receiver in a process.
     * If you override this method, be sure to call super.onCreate().
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on every process start, before any activity exists. The browser version is set up
        // first, then preferences, and the day/night theme last.
        BrowserVersion.Initalize(this);
        PreferencesHandler.initalize(this);
        Theme.setDayNight(this);
    }
}
