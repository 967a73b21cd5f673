/*
 * Checks the Tor check that runs when Inbrowser starts, for the prefTor values "enabled" and
 * "forced". Each test writes prefTor before starting an activity, waits for the tor_checking
 * dialog to close, and then checks the proxy system properties, the loaded home URL or the Orbot
 * screen. The Orbot screen's buttons are judged by the intents they start and by the exit status
 * Browser.exitStatus captures. The last test runs CheckForTorAsyncTask directly and cancels its
 * dialog to count its reports.
 */
package nu.draranor.inbrowser;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.async.CheckForTorAsyncTask;
import nu.draranor.inbrowser.lib.fragment.OrbotFragment;
import nu.draranor.inbrowser.util.Tor;
import stub.TorProxyStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TorTest {

    private static void setTor(String mode) {
        // SharedPreferences.Editor.commit() writes synchronously, so the mode is stored before the
        // next start reads it.
        Browser.prefs().putString("prefTor", mode).commit();
    }

    /** Starts the browser and waits for the Tor check's dialog to close. */
    private static Inbrowser startAndCheck() throws InterruptedException {
        Inbrowser activity = Browser.start();
        // The dialog is taken right after start, while the check is still running. The wait below
        // ends once that same dialog has stopped showing.
        MaterialDialog dialog = Browser.dialog();
        assertEquals(activity.getString(R.string.tor_checking), dialog.getTitleView().getText().toString());
        Browser.waitFor(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
        return activity;
    }

    @Test
    public void enabledWithTorRunningSetsTheProxyAndTheTorHome() throws Exception {
        setTor("enabled");
        // TorProxyStub is built with HOME_DOMAIN and stopped in the finally block, so a failed
        // assert does not leave it running.
        TorProxyStub tor = new TorProxyStub(Inbrowser.HOME_DOMAIN);
        try {
            Inbrowser activity = startAndCheck();

            assertTrue(Tor.isOrbotRunning());
            assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
            assertEquals("8118", System.getProperty("https.proxyPort"));
            // The loaded URL is passed as the failure message, so a mismatch shows the actual
            // address.
            assertTrue(Browser.loadedUrl(activity), Browser.loadedUrl(activity).startsWith("https://homepage.example/tor/v/79?"));
            // Started again in the same process, the home page gets the tor path and https once.
            Inbrowser again = startAndCheck();
            assertTrue(Browser.loadedUrl(again), Browser.loadedUrl(again).startsWith("https://homepage.example/tor/v/79?"));
        } finally {
            tor.stop();
        }
    }

    @Test
    public void forcedWithoutTorShowsTheOrbotScreenWhoseButtonsInstallOrbotOrDropTheForce() throws Exception {
        setTor("forced");
        Inbrowser activity = startAndCheck();

        assertFalse(Tor.isOrbotRunning());
        assertTrue(Browser.screen(activity) instanceof OrbotFragment);
        // With the Orbot screen shown instead of a page, no tab WebView is focused.
        assertNull(Browser.tabs(activity).getCurrentFocusedTabWebview());
        View install = activity.findViewById(R.id.orbot_install_orbot);
        assertEquals(View.VISIBLE, install.getVisibility());
        install.performClick();
        assertEquals("market://details?id=org.torproject.android", shadowOf(activity).getNextStartedActivity().getDataString());

        // Dropping the force exits with status 0, stores "disabled" and starts Inbrowser again.
        // That restart is recorded on the application's shadow, not the activity's.
        Integer status = Browser.exitStatus(() -> activity.findViewById(R.id.orbot_disable_force).performClick());
        assertEquals(Integer.valueOf(0), status);
        assertEquals("disabled", PreferenceManager.getDefaultSharedPreferences(activity).getString("prefTor", ""));
        assertEquals(Inbrowser.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void orbotInstalledIsOfferedToStartAndEnabledWithoutTorBrowsesOn() throws Exception {
        PackageInfo orbot = new PackageInfo();
        orbot.packageName = "org.torproject.android";
        // An Orbot package registered with the shadow PackageManager makes Orbot count as
        // installed. The install card is then hidden and the start button shown.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(orbot);
        setTor("forced");
        Inbrowser activity = startAndCheck();
        assertEquals(View.GONE, activity.findViewById(R.id.orbotCard).getVisibility());
        View start = activity.findViewById(R.id.orbot_start_orbot);
        assertEquals(View.VISIBLE, start.getVisibility());
        // The start button exits with status 10 after sending the START_TOR action.
        assertEquals(Integer.valueOf(10), Browser.exitStatus(start::performClick));
        assertEquals("org.torproject.android.START_TOR", shadowOf(activity).getNextStartedActivity().getAction());

        // In "enabled" mode, with no TorProxyStub running, the check does not stop the browser:
        // the home page loads instead of the Orbot screen.
        setTor("enabled");
        Inbrowser enabled = startAndCheck();
        assertFalse(Browser.screen(enabled) instanceof OrbotFragment);
        assertEquals(Inbrowser.HOME_URL, Browser.loadedUrl(enabled));
    }

    @Test
    public void cancellingTheCheckReportsOnce() throws Exception {
        // Collects every value the check passes to its callback.
        List<Boolean> reports = new ArrayList<>();
        CheckForTorAsyncTask check = new CheckForTorAsyncTask(Browser.start(), reports::add);
        check.execute("");
        Browser.dialog().cancel();
        Browser.waitFor(() -> check.getStatus() == AsyncTask.Status.FINISHED);
        // Cancelling the dialog mid-check must produce exactly one report, and it must be false.
        assertEquals(Arrays.asList(false), reports);
    }
}
