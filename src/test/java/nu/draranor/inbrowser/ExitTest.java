/*
 * Checks how the browser ends. It may end after back or the exit button with a confirmation, or
 * when the activity is paused, either at once or after a scheduled delay. It may also stay
 * running, when it is kept running or when the user returns in time. Browser.exitStatus runs the
 * given action and yields a status: the tests expect 10 when the browser ends and null when it
 * keeps running. Settings are committed to preferences before each activity is built. Delayed
 * exits are observed and fired through the shadow AlarmManager.
 */
package nu.draranor.inbrowser;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    /**
     * Confirms the latest dialog's positive button and returns the resulting exit status.
     */
    private static Integer ok() {
        return Browser.exitStatus(() -> Browser.dialog().getActionButton(DialogAction.POSITIVE).performClick());
    }

    /** Starts the browser with the given "run in background" and delay settings. */
    private static ActivityController<Inbrowser> start(boolean background, String delay) {
        // Committed before the controller is built, so the activity starts with these settings
        // already stored.
        Browser.prefs().putBoolean("prefBackground", background).putString("prefRibDelay", delay).commit();
        ActivityController<Inbrowser> controller = Browser.controller(new Intent(Intent.ACTION_MAIN));
        Browser.idle();
        return controller;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Sends the alarm's PendingIntent as the system would at trigger time; a cancelled intent
     * fails the test instead of passing silently.
     */
    private static Integer fire(PendingIntent alarm) {
        return Browser.exitStatus(() -> {
            try {
                alarm.send();
            } catch (PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
            Browser.idle();
        });
    }

    @Test
    public void backAsksThenExitErasesDataAndEndsTheBrowser() throws Exception {
        Inbrowser activity = Browser.start();
        WebView tab = Browser.tabs(activity).getCurrentFocusedTabWebview();
        File cached = new File(activity.getCacheDir(), "page");
        new FileOutputStream(cached).close();
        // Storing a preference makes shared_prefs exist, so the test can check that exit erases
        // the cache but keeps settings.
        Browser.prefs().putBoolean("prefJS", true).commit();

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.leaving_inbrowser_title, activity.getString(R.string.app_name)),
            Browser.dialog().getTitleView().getText().toString());
        assertTrue(cached.exists());

        assertEquals(Integer.valueOf(10), ok());
        assertFalse(cached.exists());
        assertTrue(new File(activity.getCacheDir().getParent(), "shared_prefs").exists());
        assertTrue(activity.isFinishing());
        // The tab's WebView must be both detached from its parent and destroyed.
        assertNull(tab.getParent());
        assertTrue(shadowOf(tab).wasDestroyCalled());
    }

    @Test
    public void exitWarnsOfRunningDownloads() throws Exception {
        Inbrowser activity = Browser.start();
        // A loopback socket that is never accepted or answered keeps the download running, so
        // exiting has to warn that it will be canceled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            DownloadAsyncTask.confirmCreateAndExecute(activity, "http://127.0.0.1:" + silent.getLocalPort() + "/file.bin", "file.bin");
            activity.findViewById(R.id.exitbutton).performClick();

            assertEquals(activity.getString(R.string.current_downloads_will_be_canceled), Browser.dialog().getContentView().getText().toString());
            assertEquals(Integer.valueOf(10), ok());
        }
    }

    @Test
    public void leavingWithADelaySchedulesTheExitAndComingBackCancelsIt() {
        ActivityController<Inbrowser> controller = start(true, "5000");
        Inbrowser activity = controller.get();

        long left = System.currentTimeMillis();
        controller.pause();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // With a 5000 ms delay, the alarm is set no earlier than 5000 ms after the pause, and the
        // toast reports 5 seconds.
        assertTrue(alarm.getTriggerAtMs() >= left + 5000);
        assertEquals(activity.getString(R.string.rib_delayed_exit, 5), ShadowToast.getTextOfLatestToast());

        controller.resume();
        Browser.idle();
        assertEquals(activity.getString(R.string.rib_delayed_exit_canceled),
            ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // Coming back before the alarm cancels the exit, so firing the old alarm afterwards must
        // not end the browser.
        assertNull(fire(alarm.operation));
    }

    @Test
    public void theDelayedExitEndsTheBrowserAndWithoutADelayLeavingEndsItAtOnceUnlessKept() {
        ActivityController<Inbrowser> delayed = start(true, "5000");
        delayed.pause();
        assertEquals(Integer.valueOf(10), fire(alarms().getNextScheduledAlarm().operation));
        assertEquals(delayed.get().getString(R.string.rib_delayed_exited, delayed.get().getString(R.string.app_name)),
            ShadowToast.getTextOfLatestToast());

        // With background off and no delay, the browser ends as soon as it is paused.
        ActivityController<Inbrowser> incognito = start(false, "0");
        assertEquals(Integer.valueOf(10), Browser.exitStatus(incognito::pause));

        // With background on and no delay, the browser keeps running and no alarm is scheduled.
        ActivityController<Inbrowser> kept = start(true, "0");
        assertNull(Browser.exitStatus(kept::pause));
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
