/*
 * Starts the activity and checks that the main UI is visible with exactly one tab, which has
 * loaded HOME_URL, itself HOME_URL_BASE followed by an "?engine=" query.
 */
package nu.draranor.inbrowser;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nu.draranor.inbrowser.lib.Inbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startReachesMainUiWithOneTabLoadingHome() {
        Inbrowser activity = Browser.start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_ui).getVisibility());
        assertEquals(1, Browser.tabs(activity).getTabs().size());
        String loaded = Browser.loadedUrl(activity);
        assertEquals(Inbrowser.HOME_URL, loaded);
        assertTrue(loaded, loaded.startsWith(Inbrowser.HOME_URL_BASE + "?engine="));
    }
}
