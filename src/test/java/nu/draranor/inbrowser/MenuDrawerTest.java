/*
 * Checks what the menu drawer's entries do. Page entries load an address, settings and downloads
 * put their fragment on screen, an extra last row appears when the prefTor setting is on, and the
 * exit button ends the process. choose finds a row by its visible text, so most tests don't depend
 * on row order; the prefTor test takes the last row by position. Browser.start gives each test a
 * fresh activity.
 */
package nu.draranor.inbrowser;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.fragment.DownloadsFragment;
import nu.draranor.inbrowser.lib.fragment.SettingsFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuDrawerTest {

    /** Clicks the menu drawer row showing the given text. */
    private static void choose(Inbrowser activity, String title) {
        ListView menu = activity.findViewById(R.id.menulist);
        // Only rows the ListView has already created are searched. If no row's text matches, the
        // AssertionError names the title.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (((TextView) row.findViewById(R.id.menuitemtext)).getText().toString().equals(title)) {
                row.performClick();
                Browser.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void pageItemsOpenStartPageHelpAndChangelog() {
        Inbrowser activity = Browser.start();
        DrawerLayout drawers = activity.findViewById(R.id.drawer_layout);
        // Moves away from the start page first, so choosing the start page entry below has to load
        // it again.
        Browser.tabs(activity).openUrlInCurrentTab("http://elsewhere.test/");
        // Only a key-up is dispatched here, and the left drawer is expected to open from it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Browser.settle(activity);
        assertTrue(drawers.isDrawerOpen(Gravity.LEFT));

        choose(activity, activity.getString(R.string.startpage));
        assertEquals(Inbrowser.HOME_URL, Browser.loadedUrl(activity));
        // The start page loads in the current tab, so the tab count stays at one.
        assertEquals(1, Browser.tabs(activity).getTabs().size());
        Browser.settle(activity);
        assertFalse(drawers.isDrawerOpen(Gravity.LEFT));

        choose(activity, "InBrowser " + activity.getString(R.string.help));
        assertEquals("http://homepage.example/support.jsp", Browser.loadedUrl(activity));
        choose(activity, activity.getString(R.string.changelog));
        assertEquals(Inbrowser.HOME_URL_BASE + "/changelog", Browser.loadedUrl(activity));
        // Help and changelog each opened a new tab: 1 + 2 = 3.
        assertEquals(3, Browser.tabs(activity).getTabs().size());
    }

    @Test
    public void settingsAndDownloadsOpenTheirScreens() {
        Inbrowser activity = Browser.start();
        choose(activity, activity.getString(R.string.settings));
        assertTrue(Browser.screen(activity) instanceof SettingsFragment);
        // Popping back returns to the page, so the next choice is made from the drawer again.
        activity.getSupportFragmentManager().popBackStackImmediate();

        choose(activity, activity.getString(R.string.downloads));
        // Without storage permission, the first choice only asks for WRITE_EXTERNAL_STORAGE.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted, the same choice now opens the downloads screen.
        choose(activity, activity.getString(R.string.downloads));
        assertTrue(Browser.screen(activity) instanceof DownloadsFragment);
    }

    @Test
    public void torFaqItemShownWhenTorIsOn() throws Exception {
        // commit writes synchronously, so the value is already stored when the activity starts and
        // reads it.
        Browser.prefs().putString("prefTor", "enabled").commit();
        Inbrowser activity = Browser.start();
        // The Tor check runs in the background through the local proxy; the Tor row comes last.
        View main = activity.findViewById(R.id.main_ui);
        Browser.waitFor(() -> main.getVisibility() == View.VISIBLE);
        ListView menu = activity.findViewById(R.id.menulist);
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        assertEquals("https://homepage.example/torfaq", Browser.loadedUrl(activity));
    }

    @Test
    public void exitButtonEndsTheBrowser() {
        Inbrowser activity = Browser.start();
        // Browser.exitStatus runs the click and returns the status the process was asked to exit
        // with. The asserted value is 10.
        assertEquals(Integer.valueOf(10),
            Browser.exitStatus(() -> activity.findViewById(R.id.exitbutton).performClick()));
        assertTrue(activity.isFinishing());
    }
}
