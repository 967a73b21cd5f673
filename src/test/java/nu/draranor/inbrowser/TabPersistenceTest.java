/*
 * Checks when tabs are written to the "tabhistory" table of the "inbrowser" SQLite database and
 * brought back. keepTabs sets prefBackground and prefRibDelay before a start. With background on
 * and delay "0", each tab's latest page is stored and restored at the next start, while a delay of
 * "15000" makes pausing empty the table. With neither preference set, no database is created. Tabs
 * can also be handed in through the "retainTabsModel" intent extra. loadInNewTab and load drive
 * loads through the Robolectric WebView shadow, and storedTabs reads the table directly.
 */
package nu.draranor.inbrowser;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.model.RetainTabsModel;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.model.TabItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Keeping tabs across starts (SQLite), incognito tabs, and tabs handed in by "retainTabsModel". */
@RunWith(RobolectricTestRunner.class)
public class TabPersistenceTest {

    /**
     * The shadowed WebView fetches nothing, so this address is only recorded as a URL.
     */
    private static final String PAGE = "http://127.0.0.1:9/page";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keptTabsAreRestoredAtTheNextStart() {
        keepTabs(true, "0");
        Inbrowser first = Browser.start();
        Tab page = loadInNewTab(first, PAGE);
        // Only the new tab has a row, and the first tab on the home page is not stored.
        assertEquals(Arrays.asList(page.getTabId() + " " + PAGE), storedTabs());
        // The first activity is paused before the second start.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(first);

        Inbrowser second = Browser.start();
        TabController tabs = Browser.tabs(second);
        assertEquals(2, tabs.getTabs().size());
        Tab restored = tab(tabs, page.getTabId());
        assertEquals(PAGE, restored.getUrl());
        // A restored tab has its URL but has not loaded it yet; focusing it loads PAGE.
        assertNull("a restored tab loads when it is first shown", shadowOf(restored.getWebView()).getLastLoadedUrl());
        tabs.focusTab(restored);
        assertEquals(PAGE, Browser.loadedUrl(second));
    }

    @Test
    public void keptHistoryFollowsEachTab() {
        keepTabs(true, "0");
        Inbrowser activity = Browser.start();
        Tab page = loadInNewTab(activity, PAGE);
        load(page, "http://127.0.0.1:9/next");
        assertEquals(Arrays.asList(page.getTabId() + " http://127.0.0.1:9/next"), storedTabs());

        // Home-page and about:blank loads do not replace the stored row, which keeps the last real
        // page.
        load(page, Inbrowser.HOME_URL_BASE);
        load(page, "about:blank");
        assertEquals(Arrays.asList(page.getTabId() + " http://127.0.0.1:9/next"), storedTabs());

        // Closing a tab deletes its row.
        Browser.tabs(activity).closeTab(page.getTabId(), true);
        assertEquals(new ArrayList<String>(), storedTabs());
    }

    @Test
    public void incognitoTabsAreNeverWritten() {
        Inbrowser first = Browser.start();
        loadInNewTab(first, PAGE);
        // With neither preference set, the database file is never even created.
        assertFalse(context.getDatabasePath("inbrowser").exists());

        Inbrowser second = Browser.start();
        assertEquals(1, Browser.tabs(second).getTabs().size());
        assertEquals(Inbrowser.HOME_URL, Browser.loadedUrl(second));
    }

    @Test
    public void pausingWithADelayedExitClearsKeptTabs() {
        keepTabs(true, "15000");
        Inbrowser first = Browser.start();
        loadInNewTab(first, PAGE);
        assertEquals(1, storedTabs().size());

        // With a 15000 ms delay, pausing deletes every stored row, so the next start has only one
        // tab.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(first);
        assertEquals(new ArrayList<String>(), storedTabs());

        assertEquals(1, Browser.tabs(Browser.start()).getTabs().size());
    }

    @Test
    public void retainedTabsAreRestoredAndTheActiveOneLoaded() {
        keepTabs(true, "0");
        loadInNewTab(Browser.start(), "http://127.0.0.1:9/stored");
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        ArrayList<TabItem> items = new ArrayList<>(Arrays.asList(
                new TabItem(PAGE, "Page", 100, a), new TabItem("http://127.0.0.1:9/b", "B", 200, b)));
        // RetainTabsModel carries the tabs to recreate and the URL of the active one, here PAGE.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("retainTabsModel", new RetainTabsModel(items, PAGE));

        TabController tabs = Browser.tabs(Browser.start(intent));

        // The two handed in and a home tab; the stored tab is not restored this time.
        assertEquals(3, tabs.getTabs().size());
        // Only the tab whose URL matches the active one loads; the other gets its title but no
        // load.
        assertEquals(PAGE, shadowOf(tab(tabs, a).getWebView()).getLastLoadedUrl());
        assertEquals("B", tab(tabs, b).getTitle());
        assertNull(shadowOf(tab(tabs, b).getWebView()).getLastLoadedUrl());
    }

    private void keepTabs(boolean background, String delay) {
        // commit stores both values synchronously, before the next start reads them.
        Browser.prefs().putBoolean("prefBackground", background).putString("prefRibDelay", delay).commit();
    }

    /** Opens a new tab from the drawer and lets the page load in it as the WebView would. */
    private static Tab loadInNewTab(Inbrowser activity, String url) {
        // The drawer's new-tab button focuses the tab it creates, which is then read back as the
        // focused tab.
        activity.findViewById(R.id.newtab).performClick();
        Tab tab = Browser.tabs(activity).getFocusedTab();
        load(tab, url);
        return tab;
    }

    private static void load(Tab tab, String url) {
        // The shadow loads nothing itself, so this runs the WebViewClient's success callbacks that
        // a real load would trigger.
        shadowOf(tab.getWebView()).performSuccessfulPageLoadClientCallbacks();
        tab.getWebView().loadUrl(url);
        Browser.idle();
    }

    private static Tab tab(TabController tabs, UUID id) {
        for (Tab t : tabs.getTabs()) {
            if (t.getTabId().equals(id)) {
                return t;
            }
        }
        // An unknown id fails the test at once, instead of returning null to a later assert.
        throw new AssertionError("no tab " + id);
    }

    /** The rows of the tab-history table, as "tabid url". */
    private ArrayList<String> storedTabs() {
        ArrayList<String> rows = new ArrayList<>();
        File file = context.getDatabasePath("inbrowser");
        // The database is opened read-only, so these reads cannot change what the browser stored.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT tabid, url FROM tabhistory", null);
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0) + " " + cursor.getString(1));
        }
        cursor.close();
        db.close();
        return rows;
    }
}
