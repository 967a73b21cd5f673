/*
 * Checks how the browser answers the ordered READ_URL broadcast a password manager sends. With
 * "prefLastpass" on, the result extras carry the current tab's URL under "url", an "autofill"
 * flag, and a reply action name under "i". A later broadcast to that action with a "script" extra
 * loads the script in the tab, but only while the tab still shows the page it was asked about.
 * readUrl sends the request and collects the extras, and start commits the preference before the
 * activity starts.
 */
package nu.draranor.inbrowser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nu.draranor.inbrowser.lib.Inbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReadUrlBroadcastTest {

    /** Sends READ_URL as the password manager does, an ordered broadcast, and returns its result extras. */
    private static Bundle readUrl(Context context) {
        // A one-element array lets the anonymous receiver store the extras into a variable the
        // method can still read.
        final Bundle[] result = {null};
        // The final receiver of an ordered broadcast runs after every other receiver, so it sees
        // whatever the browser's receiver put into the result. It starts with RESULT_OK and no
        // extras, so any keys found come from the browser.
        context.sendOrderedBroadcast(new Intent("com.example.browser.READ_URL"), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Passing true makes an empty Bundle when nobody set extras, so callers can test
                // keys with containsKey instead of checking for null.
                result[0] = getResultExtras(true);
            }
        }, null, Activity.RESULT_OK, null, null);
        // Delivery runs on the main looper, so it must be drained before result[0] is read.
        Browser.idle();
        return result[0];
    }

    private static Inbrowser start(boolean lastpass) {
        // commit writes synchronously, so the value is stored before Browser.start reads it.
        Browser.prefs().putBoolean("prefLastpass", lastpass).commit();
        return Browser.start();
    }

    @Test
    public void readUrlIsAnsweredWithTheTabsUrlAndTheReplyRunsInTheTab() {
        Inbrowser activity = start(true);

        Bundle answer = readUrl(activity);
        assertEquals(Inbrowser.HOME_URL, answer.getString("url"));
        assertTrue(answer.getBoolean("autofill"));
        String reply = answer.getString("i");
        assertTrue(reply, reply.startsWith("com.example.browser."));

        activity.sendBroadcast(new Intent(reply).putExtra("script", "javascript:fill()"));
        Browser.idle();
        assertEquals("javascript:fill()", Browser.loadedUrl(activity));
    }

    @Test
    public void noAnswerWithoutThePreferenceAndNoReplyAfterTheTabMovesOn() {
        Inbrowser off = start(false);
        // With the preference off, no receiver answers, and the bundle stays empty.
        assertFalse(readUrl(off).containsKey("url"));

        Inbrowser activity = start(true);
        String reply = readUrl(activity).getString("i");
        // Moving the tab to another URL makes the earlier reply stale, so the script sent next
        // must not replace this URL.
        Browser.tabs(activity).openUrlInCurrentTab("http://example.org/other");
        activity.sendBroadcast(new Intent(reply).putExtra("script", "javascript:fill()"));
        Browser.idle();
        assertEquals("http://example.org/other", Browser.loadedUrl(activity));
    }
}
