/*
 * Tears the browser down when its activity leaves the foreground: onActivityPause either schedules
 * a delayed exit alarm or calls clearCache, which stops and removes the shared WebView, wipes the
 * app data directory except shared_prefs, and may call killBrowser to end the process. All state
 * is static, so initalize must run first to set the data directory, and setWebView must be called
 * for the WebView to be stopped and not just its files deleted. The enabled flag, the one-shot
 * app-install flag and the preference delay together decide which path runs.
 */
package nu.draranor.inbrowser.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.broadcast.DelayedExitReciever;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;

/**
 * Small class to handle clean up.
 */
public abstract class Terminator {
    /**
     * Defaults to true; when false, the UI-thread step of clearCache only finishes the activity
     * without wiping anything.
     */
    private static boolean sEnabled = true;
    /**
     * One-shot flag: the next onActivityPause consumes it, resets it to false and skips both the
     * delayed exit and the wipe.
     */
    private static boolean isAppInstallEnabled = false;
    /**
     * Shared WebView used by clearWebView; while it is null, cleanup only deletes files.
     */
    private static WebView sWebView;
    /**
     * Parent of the cache directory, the app data root that deleteDirectory wipes; null until
     * initalize runs.
     */
    private static String appDataDirectory;
    /**
     * Holds the broadcast intent of the alarm from the latest delayed exit.
     */
    private static PendingIntent pendingIntent;

    public static void initalize(Inbrowser context) {
        appDataDirectory = context.getCacheDir().getParent();
        Log.d("Terminator", "Initalized Terminator with App directory set to " + appDataDirectory);
    }

    public static boolean AppInstallEnabled() {
        return isAppInstallEnabled;
    }

    public static void setAppInstallEnabled(boolean appInstallEnabled) {
        Terminator.isAppInstallEnabled = appInstallEnabled;
    }

    /**
     * Set terminator enabled or disabled.
     * @param enabled
     */
    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    /**
     * Static reference to avoid the need to pass it when activity resume/pause/destroyed.
     * @param webView
     */
    public static void setWebView(WebView webView) {
        sWebView = webView;
    }

    /**
     * Will schedule an alarm to make the app exit regardless of if the app is in recent or not.
     * Without a delay, the cache is cleared and the browser killed right away.
     * @param activity
     */
    public static void onActivityPause(final Activity activity) {
        // Delay in milliseconds; 0 means exit at once, and a nonzero value lets the pause path run
        // even when the terminator is disabled.
        int delay = PreferencesHandler.getInstance().getRibDelay();
        if (sEnabled || delay != 0) {
            if (isAppInstallEnabled) {
                Log.v("IbAppInstall", "OnPause - Stopped from EXIT_FROM_APPINSTALL");
                setAppInstallEnabled(false);
            } else if (!activity.isFinishing() && delay > 0 && PreferencesHandler.getInstance().getprefBackground()) {
                //create delayed class reciever and show the toast.
                pendingIntent = PendingIntent.getBroadcast(activity, 0, new Intent(activity,
                        DelayedExitReciever.class), 0);
                // Hands the activity to the receiver that the alarm broadcasts to.
                DelayedExitReciever.setKillingActivity(activity);

                ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                        .set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay,
                                pendingIntent);
                // Example: a delay of 30000 ms is logged and shown as 30 seconds; integer division
                // drops the remainder, so 1500 ms shows as 1.
                Log.d(Terminator.class.getName(), "Delaying exit with " + (delay / 1000) + " seconds");
                Toast.makeText(activity, activity.getString(R.string.rib_delayed_exit, (delay / 1000)), Toast.LENGTH_LONG).show();

            }
            else {
                // A finishing activity is already on its way out, so only a pause that leaves the
                // activity alive triggers the wipe and kill.
                if (!activity.isFinishing()) {
                    clearCache(activity, true);
                }

            }
        }
    }

    /**
     * Walk through the app data directory and delete all files and folders except "shared_prefs".
     * @param activity
     * @param finishActivity to finish activity or not
     */
    public static void clearCache(final Activity activity, final boolean finishActivity) {
        // Runs when the terminator is enabled, a delay is configured, or the caller asks to
        // finish; downloads are cancelled first in each of these cases.
        if (isEnabled() || (PreferencesHandler.getInstance().getRibDelay() != 0) || finishActivity) {
            DownloadAsyncTask.cancelAll();

            // Without an activity there is no UI thread to post to, so only the WebView and files
            // are cleared and the process keeps running.
            if (activity == null) {
                clearWebView();
            }
            else {
                // A delayed exit from the background wipes and kills synchronously here, before
                // the UI-thread step below gets a chance to run.
                if (PreferencesHandler.getInstance().getRibDelay() > 0 && PreferencesHandler.getInstance().getprefBackground()) {
                    Log.d("Terminator", "Exiting from RIB DELAY, do hard nuke as well after 2 seconds");
                    clearWebView();
                    killBrowser(activity);
                }
                // WebView calls belong on the UI thread, so the wipe is posted there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!sEnabled) {
                            activity.finish();
                            return;
                        }
                        // Failures while clearing are swallowed so that the kill below still runs.
                        try {
                            clearWebView();
                        }
                        catch (Exception e) {
                        }
                        if (finishActivity) {
                            Terminator.killBrowser(activity);
                        }
                    }
                });
            }
        }
    }

    /*
     * Kill the application.
     */
    public static void killBrowser(final Activity activity) {
        // Any activity other than Inbrowser, including null, takes the delayed path: the process
        // is killed two seconds after both activities are finished.
        if (!(activity instanceof Inbrowser)) {
            //exit from video
            Log.d("Terminator", "Exiting from video, do hard nuke as well after 2 seconds");
            Inbrowser.finishActivity();

            if (activity != null) {
                activity.finish();
            }

            // new Handler() binds to the Looper of the calling thread, so this path must be called
            // from a thread that has one, such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        Log.d("Terminator", "Nuking!");
                        // Three escalating exits: if killProcess returns, the kill signal is sent,
                        // and System.exit(10) is the last resort.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
                        System.exit(10);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 2000);
        }
        else {
            //regular exit from browser
            Log.d("Terminator", "Regular exit, finish gracefully");

            // A regular exit clears the WebView and files synchronously, then runs the same
            // three-step exit immediately.
            clearWebView();
            Inbrowser.finishActivity();

            if (activity != null) {
                activity.finish();
            }

            android.os.Process.killProcess(android.os.Process.myPid());
            android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
            System.exit(10);
        }
    }

    /**
     * Stops loading, detaches the WebViews through Inbrowser, pauses WebView threads and deletes
     * the data directory; with no WebView set, only the deletion runs, and its errors are ignored.
     */
    private static void clearWebView() {
        if (sWebView == null) {
            try {
                deleteDirectory(new File(appDataDirectory));
            }
            catch (Exception ignored) {
            }
            return;
        }
        try {
            sWebView.stopLoading();
        }
        catch (Exception ignored) {
        }
        Log.d("Terminator", "Nuking webviews");
        Inbrowser.removeWebViews(sWebView);
        stopWebViewThreads();
        deleteDirectory(new File(appDataDirectory));
    }

    private static void stopWebViewThreads() {
        try {
            // onPause is looked up by reflection and invoked on the shared WebView; any failure is
            // logged, not thrown.
            Method method = Class.forName("android.webkit.WebView").getMethod("onPause");
            method.invoke(sWebView);
        }
        catch (Exception e) {
            Log.w("Terminator", "Error stopping WebView threads", e);
        }
    }

    /**
     * Recursively deletes the contents of directory and returns how many entries were deleted. A
     * directory named shared_prefs is skipped at any depth along with its contents, so preferences
     * survive. Subdirectories are emptied first because File.delete only removes empty
     * directories. Example: a folder holding two files counts 2 for the files, plus 1 for the
     * folder itself at the parent's level.
     */
    private static int deleteDirectory(File directory) {
        int count = 0;
        if (directory != null && directory.isDirectory() && !directory.getName().equals("shared_prefs")) {
            try {
                // listFiles returns null on an I/O error; the resulting exception is caught and
                // logged, which leaves this level partly cleaned.
                for (File child : directory.listFiles()) {
                    if (child.isDirectory()) count += deleteDirectory(child);
                    if (!child.getName().equals("shared_prefs") && child.delete()) count++;
                }
            } catch (Exception e) {
                Log.e("Terminator", "Failed to clean the cache in folder " + directory, e);
            }
        }
        return count;
    }

}
