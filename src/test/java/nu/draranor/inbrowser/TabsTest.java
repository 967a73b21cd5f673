/*
 * Drives the tab drawer of a started Inbrowser activity under Robolectric and checks the
 * TabController's state after each user action. Before each test, start() opens a fresh activity
 * and keeps its TabController. The helpers turn tab actions into clicks on real views: newTab uses
 * the new-tab button, row and shownRow find a tab's list row by its tag, and choose opens that
 * row's overflow popup, found as the newest window the window manager holds. Dialogs and snackbars
 * are read back through dialog() and snack(), which call Browser.idle() first so the view read is
 * the one the action produced.
 */
package nu.draranor.inbrowser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.handler.UserAgentHandler;
import nu.draranor.inbrowser.lib.model.Tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tab jobs of the right drawer: new, switch, close, close others, copy, share, agent, history, page events. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * Address newTab loads into new tabs. Tests compare it with Browser.loadedUrl, the clipboard
     * and the share intent, so it must differ from Inbrowser.HOME_URL.
     */
    private static final String PAGE = "http://127.0.0.1:9/page";
    /**
     * Both fields are set by start() before each test.
     */
    private Inbrowser activity;
    private TabController tabs;

    @Before
    public void start() {
        activity = Browser.start();
        tabs = Browser.tabs(activity);
    }

    @Test
    public void newTabOpensTheHomeUrl() {
        Tab first = tabs.getFocusedTab();
        // The click adds a tab and focuses it, and that tab loads HOME_URL. The counter text and
        // the list's child count both follow the tab count: one start tab plus this one gives 2.
        activity.findViewById(R.id.newtab).performClick();
        Browser.idle();

        assertEquals(2, tabs.getTabs().size());
        assertNotSame(first, tabs.getFocusedTab());
        assertEquals(Inbrowser.HOME_URL, Browser.loadedUrl(activity));
        assertEquals("2", text(R.id.opentabsbuttonCounter));
        assertEquals(2, ((ListView) activity.findViewById(R.id.tabslist)).getChildCount());
    }

    @Test
    public void tappingARowSwitchesToThatTab() {
        Tab first = tabs.getFocusedTab();
        Tab page = newTab(PAGE);

        // row() refreshes the list with updateTablist before the lookup, so the start tab's row is
        // found even though a tab was added after the last refresh.
        row(first).performClick();
        Browser.idle();

        assertSame(first, tabs.getFocusedTab());
        assertSame(first.getWebView(), tabs.getCurrentFocusedTabWebview());
        // Switching back shows the first tab's own WebView, whose last load is still the home URL.
        // The page tab's WebView is no longer the current one.
        assertEquals(Inbrowser.HOME_URL, Browser.loadedUrl(activity));
        assertNotSame(page.getWebView(), tabs.getCurrentFocusedTabWebview());
    }

    @Test
    public void closeTabAsksFirst() {
        Tab first = tabs.getFocusedTab();
        Tab page = newTab(PAGE);

        choose(page, R.id.tabCloseMenu);
        MaterialDialog dialog = dialog();
        // Only the start of the dialog text is compared with close_tab, so any text after that
        // string does not affect the test.
        assertTrue(dialog.getContentView().getText().toString().startsWith(activity.getString(R.string.close_tab)));
        // The negative button only dismisses: both tabs stay.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(2, tabs.getTabs().size());

        // The menu is opened again because the first dialog is gone.
        choose(page, R.id.tabCloseMenu);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Browser.idle();

        assertEquals(1, tabs.getTabs().size());
        assertSame(first, tabs.getFocusedTab());
        assertSame(first.getWebView(), tabs.getCurrentFocusedTabWebview());
        // Closing must destroy the tab's WebView, which the ShadowWebView records.
        assertTrue(shadowOf(page.getWebView()).wasDestroyCalled());
        assertEquals("1", text(R.id.opentabsbuttonCounter));
    }

    @Test
    public void closingTabsAlwaysLeavesAFocusedTab() {
        Tab home = tabs.getFocusedTab();
        Tab page = newTab(PAGE);
        Tab other = newTab("http://127.0.0.1:9/other");

        // Without a home tab left, another remaining tab takes the focus.
        row(home).performClick();
        // Clicking home's row above made it the focused tab, so this closes the focused tab. The
        // controller may give focus to either remaining tab; the test accepts both but requires
        // the shown WebView to match.
        tabs.closeTab(home.getTabId(), true);
        assertTrue(tabs.getFocusedTab() == page || tabs.getFocusedTab() == other);
        assertSame(tabs.getFocusedTab().getWebView(), tabs.getCurrentFocusedTabWebview());

        // Closing the last tab leaves a new home tab.
        tabs.closeTab(page.getTabId(), true);
        tabs.closeTab(other.getTabId(), true);
        assertEquals(1, tabs.getTabs().size());
        Tab fresh = tabs.getFocusedTab();
        // Identity checks against all three old tabs prove the remaining tab is a new object, not
        // a reused one.
        assertTrue(fresh != home && fresh != page && fresh != other);
        assertEquals(Inbrowser.HOME_URL, Browser.loadedUrl(activity));
    }

    @Test
    public void closeOtherTabsKeepsOnlyTheChosenOne() {
        // With one tab there are no others: no question is asked.
        choose(tabs.getFocusedTab(), R.id.tabCloseOthersMenu);
        assertNull(ShadowDialog.getLatestDialog());

        Tab page = newTab(PAGE);
        newTab("http://127.0.0.1:9/other");
        // The other tab was focused after newTab, so page is focused first. The tab that survives
        // then still shows PAGE.
        row(page).performClick();
        choose(page, R.id.tabCloseOthersMenu);
        MaterialDialog dialog = dialog();
        assertTrue(dialog.getContentView().getText().toString().startsWith(activity.getString(R.string.close_other_tabs)));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Browser.idle();

        assertEquals(1, tabs.getTabs().size());
        assertSame(page, tabs.getFocusedTab());
        assertEquals(PAGE, Browser.loadedUrl(activity));
    }

    @Test
    public void copyUrlPutsItOnTheClipboardAndHidesTheHomeUrl() {
        // This is android.text.ClipboardManager, whose getText returns the copied text as a
        // CharSequence.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Inbrowser.CLIPBOARD_SERVICE);
        Tab home = tabs.getFocusedTab();
        Tab page = newTab(PAGE);

        choose(page, R.id.tabCopyPageUrl);
        assertEquals(PAGE, clipboard.getText().toString());
        // A snackbar with url_copied confirms the copy.
        assertEquals(activity.getString(R.string.url_copied), snack());

        // The home page's address never reaches the clipboard.
        choose(home, R.id.tabCopyPageUrl);
        String kept = clipboard.getText().toString();
        // The clipboard text is passed as the failure message, so a failing run shows what was
        // kept.
        assertFalse(kept, kept.contains(Inbrowser.HOME_DOMAIN));
    }

    @Test
    public void shareUrlAsksThenSendsIt() {
        Tab page = newTab(PAGE);

        choose(page, R.id.tabShareUrl);
        // After the positive button, the activity starts an ACTION_SEND intent. Robolectric
        // records it instead of launching it, and its EXTRA_TEXT must be the page URL.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(PAGE, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void changeAgentSetsTheAgentOfThatTabOnly() {
        Tab first = tabs.getFocusedTab();
        Tab page = newTab(PAGE);
        // The expected strings come from UserAgentHandler itself, so the test does not depend on
        // what the agent strings contain.
        String firefox = UserAgentHandler.getUserAgentString("firefox");
        String ie = UserAgentHandler.getUserAgentString("ie");

        choose(page, R.id.tabChangeAgent);
        // pickAgent counts from 0, so 2 is the third agentOptions entry. The snackbar names that
        // entry, and the WebView must then carry the "firefox" agent. Position 2 and "firefox"
        // must stay paired with the array's order.
        pickAgent(2);
        assertEquals(firefox, page.getWebView().getSettings().getUserAgentString());
        assertEquals(activity.getString(R.string.active_agent) + ": "
                + activity.getResources().getStringArray(R.array.agentOptions)[2], snack());

        // A tab in the background keeps its agent until it is shown.
        choose(first, R.id.tabChangeAgent);
        // Position 3 is paired with "ie" in the same way.
        pickAgent(3);
        // The page tab keeps firefox, so the choice made for the first tab did not touch it.
        assertEquals(firefox, page.getWebView().getSettings().getUserAgentString());
        row(first).performClick();
        // The ie agent is compared only after the row click brings the first tab to the front.
        assertEquals(ie, first.getWebView().getSettings().getUserAgentString());
    }

    @Test
    public void tabHistoryListsPagesAndLoadsThePickedOne() {
        Tab tab = tabs.getFocusedTab();
        ShadowWebView engine = shadowOf(tab.getWebView());
        // A history holding only the home URL counts as none: the menu shows the no-history
        // snackbar instead of the list.
        engine.pushEntryToHistory(Inbrowser.HOME_URL);
        choose(tab, R.id.tabHistory);
        assertEquals(activity.getString(R.string.no_history_available_for_tab), snack());

        engine.pushEntryToHistory("http://r.search.yahoo.com/redirect");
        engine.pushEntryToHistory(PAGE);
        choose(tab, R.id.tabHistory);
        ListView history = activity.findViewById(R.id.tabsHistoryList);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tabslist).getVisibility());
        assertEquals(activity.getString(R.string.tab_history_incognito), text(R.id.tabsHistoryListHeaderTitle));
        // Of three history entries, the list shows two, newest first: PAGE at row 0 and the home
        // URL at row 1. The search redirect entry is not listed.
        assertEquals(2, history.getAdapter().getCount());
        assertEquals(PAGE, ((TextView) history.getChildAt(0).findViewById(R.id.tab_url)).getText().toString());

        // Clicking row 1 loads that entry in the tab and puts the normal tab list back in view.
        history.performItemClick(history.getChildAt(1), 1, 1);
        assertEquals(Inbrowser.HOME_URL, Browser.loadedUrl(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabslist).getVisibility());

        choose(tab, R.id.tabHistory);
        // The back button in the history header is a second way out, hiding the history list
        // again.
        activity.findViewById(R.id.tabHistoryBackButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabslist).getVisibility());
        assertEquals(View.GONE, history.getVisibility());
    }

    @Test
    public void pageEventsUpdateTheTabRowAndTheProgressBar() {
        Tab home = tabs.getFocusedTab();
        Tab page = newTab(PAGE);
        // Page events are fed straight to the WebViewClient and WebChromeClient the activity set
        // on the page's WebView, read from its shadow.
        ShadowWebView engine = shadowOf(page.getWebView());
        WebViewClient client = engine.getWebViewClient();
        WebChromeClient chrome = engine.getWebChromeClient();
        ProgressBar progress = activity.findViewById(R.id.progressbar);
        // The same Bitmap object must come back from the row's favicon, because it is compared by
        // identity.
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);

        client.onPageStarted(page.getWebView(), PAGE, null);
        // While a page is starting, its row title is the waiting_for_short string.
        assertEquals(activity.getString(R.string.waiting_for_short), rowText(page, R.id.tab_title));
        chrome.onProgressChanged(page.getWebView(), 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Progress for the focused tab shows the bar and copies the value, 40 here.
        assertEquals(40, progress.getProgress());
        chrome.onReceivedTitle(page.getWebView(), "A page");
        chrome.onReceivedIcon(page.getWebView(), icon);
        client.onPageFinished(page.getWebView(), PAGE);
        Browser.idle();

        assertEquals("A page", rowText(page, R.id.tab_title));
        assertSame(icon, ((BitmapDrawable) ((ImageView) row(page).findViewById(R.id.tab_favicon)).getDrawable()).getBitmap());
        // After onPageFinished and Browser.idle(), the bar is hidden again.
        assertEquals(View.GONE, progress.getVisibility());

        // Events of a background tab change its row only, not the progress bar.
        WebChromeClient homeChrome = shadowOf(home.getWebView()).getWebChromeClient();
        homeChrome.onProgressChanged(home.getWebView(), 30);
        homeChrome.onReceivedTitle(home.getWebView(), "Home");
        assertEquals(View.GONE, progress.getVisibility());
        // The title reaches the background home tab's model, while page keeps its own title.
        assertEquals("Home", home.getTitle());
        assertEquals("A page", page.getTitle());

        // A row reused for another tab shows that tab only.
        ListView list = activity.findViewById(R.id.tabslist);
        // getView is given the home tab's shown row as its convertView, at the page tab's
        // position. The reused view then belongs to page, so home's later start event must not
        // write into it.
        View reused = list.getAdapter().getView(((ArrayAdapter<Tab>) list.getAdapter()).getPosition(page), shownRow(home), list);
        shadowOf(home.getWebView()).getWebViewClient().onPageStarted(home.getWebView(), PAGE + "/next", null);
        assertEquals("A page", ((TextView) reused.findViewById(R.id.tab_title)).getText().toString());
    }

    /**
     * The new-tab button opens and focuses a tab, then url is loaded into it. The focused tab,
     * which is the new one, is returned.
     */
    private Tab newTab(String url) {
        activity.findViewById(R.id.newtab).performClick();
        tabs.openUrlInCurrentTab(url);
        Browser.idle();
        return tabs.getFocusedTab();
    }

    /**
     * The refresh is needed because the list is not redrawn on every tab change. Without it, a
     * newly opened tab may have no row yet.
     */
    private View row(Tab tab) {
        activity.updateTablist();
        return shownRow(tab);
    }

    /** The row the drawer shows for the tab, without refreshing the list. */
    private View shownRow(Tab tab) {
        Browser.idle();
        ListView list = activity.findViewById(R.id.tabslist);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by a view tag equal to the tab id. getChildAt only covers rows that
            // are laid out, so a tab without a visible row ends in the AssertionError.
            if (tab.getTabId().equals(list.getChildAt(i).getTag())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + tab.getUrl());
    }

    private String rowText(Tab tab, int id) {
        return ((TextView) shownRow(tab).findViewById(id)).getText().toString();
    }

    /** Opens the row's overflow menu and picks the item, as a user taps them. */
    private void choose(Tab tab, int itemId) {
        row(tab).findViewById(R.id.tabsOverflowButton).performClick();
        Browser.idle();
        // The overflow popup lives in its own window, not in the activity's view tree, so the last
        // view the window manager holds is searched.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView menu = findList((ViewGroup) windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getCount(); i++) {
            // The item is matched by its menu id. The same index i serves as both the child view
            // and the adapter position, which holds while all menu items are laid out.
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        Browser.idle();
    }

    /**
     * Searches depth first and returns the first ListView found, or null if the tree has none.
     */
    private static ListView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ListView) {
                return (ListView) child;
            }
            if (child instanceof ViewGroup && findList((ViewGroup) child) != null) {
                return findList((ViewGroup) child);
            }
        }
        return null;
    }

    private void pickAgent(int position) {
        RecyclerView list = dialog().getRecyclerView();
        // findViewHolderForAdapterPosition gives null for an item that is not laid out, and that
        // would fail here with a NullPointerException.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Browser.idle();
    }

    private MaterialDialog dialog() {
        Browser.idle();
        return Browser.dialog();
    }

    private String snack() {
        Browser.idle();
        // The snackbar's text view is found by the design library's snackbar_text id.
        return text(android.support.design.R.id.snackbar_text);
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
