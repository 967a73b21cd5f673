/*
 * Keeps the browser's tabs in a map keyed by UUID and shows one tab's WebView at a time in the web
 * view holder. addTab either focuses an open tab whose URL matches, or creates a Tab, stores it,
 * updates the top bar counter and focuses it unless told to wait. NewTabEvents from EventHandler
 * go through addTab as well. Closing a tab, with or without a confirmation dialog, disposes it and
 * then focuses a remaining tab or a home tab, creating a home tab when needed. focusTab swaps the
 * WebView in the holder and applies the tab's user agent, to which a timestamp is added when the
 * Panopticlick preference is on.
 */
package nu.draranor.inbrowser.lib.controller;

import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.handler.TabHistoryDatabaseHandler;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.widget.InbrowserWebview;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Strings;

/**
 * Manages Tab objects
 */
public class TabController {
    /**
     * A HashMap, so iteration order is unspecified; getTabs sorts with Tab's natural ordering, and
     * any other loop here sees the map's own order.
     */
    private final Map<UUID, Tab> tabs = new HashMap<>();
    private Inbrowser inbrowser;
    private TabHistoryDatabaseHandler historyHandler;
    private TopbarController topbarController;
    private RelativeLayout webViewHolder;
    /**
     * Set only by focusTab; it stays null until the first tab is focused.
     */
    private Tab focusedTab;
    private ActionBar toolbar;

    public TabController(
            Inbrowser inbrowser,
            TabHistoryDatabaseHandler historyHandler,
            TopbarController topbarController,
            RelativeLayout webViewHolder,
            ActionBar actionbar
    ) {
        this.inbrowser = inbrowser;
        this.historyHandler = historyHandler;
        this.topbarController = topbarController;
        this.webViewHolder = webViewHolder;
        this.toolbar = actionbar;

        //New tab events
        EventHandler.getInstance().registerListener(EventHandler.NewTabEvent.class, new EventHandler.EventListener<EventHandler.NewTabEvent>() {
            @Override
            public void onEvent(EventHandler.NewTabEvent event) {
                addTab(event.getUrl(), false, false);
            }
        });
    }

    /**
     * Restores a saved tab, keeping its stored ID, title and creation date.
     */
    public Tab addHistoryTab(String url, boolean shouldWaitUntilFocused, boolean idle, UUID tabId, String title, long creationDate) {
        return addTab(url, shouldWaitUntilFocused, idle, tabId, title, creationDate);
    }

    public Tab addTab(String url, boolean shouldWaitUntilFocused, boolean idle) {
        // The creation date is in whole seconds: for example, 1700000000123 ms / 1000 gives
        // 1700000000.
        return addTab(url, shouldWaitUntilFocused, idle, null, "", System.currentTimeMillis() / 1000L);
    }

    public Tab addTab(String url, boolean shouldWaitUntilFocused, boolean idle, UUID tabId, String title, long creationDate) {
        Tab tab = null;
        // Matching tabs are only looked for when a URL is given and the tab is focused now; any
        // URL containing HOME_URL_BASE always gets a new tab.
        if (!Strings.isNullOrEmpty(url) && !shouldWaitUntilFocused) {
            if (url.contains(Inbrowser.HOME_URL_BASE)) {
                tab = null;
            } else {
                tab = tryFocusExistingTab(url);
            }
        }

        if (tab == null) {
            // A given ID is reused so restored tabs keep their identity; if that ID is already in
            // the map, the earlier Tab is replaced there.
            UUID newTabId = tabId == null ? UUID.randomUUID() : tabId;
            tab = new Tab(inbrowser, historyHandler, topbarController, this, url, newTabId, idle, title, creationDate, toolbar);
            tabs.put(newTabId, tab);
            topbarController.updateTabCounter(tabs.size());

            // A deferred tab is stored and counted, but its WebView is not attached until it is
            // focused.
            if (!shouldWaitUntilFocused) {
                focusTab(tab);
            }
        }

        return tab;
    }

    public Tab tryFocusExistingTab(String stringUrl) {
        for (Tab t : tabs.values()) {
            // Both URLs are trimmed and lowercased, so " Example.com/A " matches "example.com/a";
            // tabs without a WebView are skipped, and the first match found in map order is
            // focused.
            if (t.getWebView() != null && t.getUrl() != null && t.getUrl().trim().toLowerCase().equals(stringUrl.trim().toLowerCase())) {
                focusTab(t);
                return t;
            }
        }
        return null;
    }

    /**
     * An unknown ID does nothing.
     */
    public void tryFocusExistingTab(UUID tabId) {
        if (tabs.containsKey(tabId)) {
            focusTab(tabs.get(tabId));
        }
    }

    /**
     * Unlike tryFocusExistingTab, this neither needs a WebView nor focuses anything; a null or
     * empty URL gives false.
     */
    public boolean tabExistsForUrl(String stringUrl) {
        if (!Strings.isNullOrEmpty(stringUrl)) {
            for (Tab t : tabs.values()) {
                if (!Strings.isNullOrEmpty(t.getUrl()) && t.getUrl().trim().toLowerCase().equals(stringUrl.trim().toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * false shows a Yes/No dialog first, and true closes at once; a null ID does nothing.
     */
    public void closeTab(UUID tabId, boolean confirmationClose) {
        if (tabId == null) {
            return;
        }

        final Tab tab = tabs.get(tabId);

        if (!confirmationClose) {
            showCloseConfirmation(tab);
        } else {
            doClose(tab);
        }
    }

    private void doClose(Tab tab) {
        // The holder is emptied first, and the steps below attach whichever WebView is focused
        // next.
        webViewHolder.removeAllViews();
        if (tab != null) {
            tab.dispose();
            tabs.remove(tab.getTabId());
            topbarController.updateTabCounter(tabs.size());
        }

        // If no home tab exists and tabs remain, any remaining tab (in map order) is focused;
        // otherwise the home tab is focused, or a new one is opened when none is found.
        if (!tabExistsForUrl(Inbrowser.HOME_URL) && !tabs.values().isEmpty()) {
            Tab oneTab = tabs.values().iterator().next();
            if (oneTab == null) {
                addTab(Inbrowser.HOME_URL, false, false, null, "", System.currentTimeMillis() / 1000L);
            } else {
                focusTab(oneTab);
            }
        } else {
            Tab sameTab = tryFocusExistingTab(Inbrowser.HOME_URL);
            if (sameTab == null) {
                addTab(Inbrowser.HOME_URL, false, false, null, "", System.currentTimeMillis() / 1000L);
            }
        }

        // The tab list is refreshed after every close, including closes confirmed through the
        // dialog.
        inbrowser.updateTablist();
    }

    private void showCloseConfirmation(final Tab tab) {
        String tabIncognitoContent = "";
        // The incognito note is left out of the dialog text for the POCKETBROWSER version.
        if (inbrowser.browserVersion != BrowserVersion.Version.POCKETBROWSER) {
            tabIncognitoContent = inbrowser.getBaseContext().getResources().getString(R.string.close_tab_incognito_notice,
                    inbrowser.getApplicationContext().getResources().getString(R.string.app_name));
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(inbrowser);
        builder.title(tab.getTitle());
        builder.content(
                inbrowser.getBaseContext().getResources().getString(R.string.close_tab) +
                        tabIncognitoContent
        );
        builder.positiveText(R.string.yes);
        builder.negativeText(R.string.no);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                doClose(tab);
            }
        });
        // Choosing No only dismisses the dialog and leaves the tab open.
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                return;
            }
        });

        builder.show();
    }

    public void focusTab(Tab tab) {
        // Removing every child first keeps the holder to one child, which
        // getCurrentFocusedTabWebview and getCurrentFocusedTabInbrowserWebview rely on.
        webViewHolder.removeAllViews();
        webViewHolder.addView(tab.getWebView());

        focusedTab = tab;
        tab.onFocus();

        // A tab with no agent of its own leaves its WebView's current user agent unchanged.
        if (!TextUtils.isEmpty(tab.getTabAgent())) {
            setUserAgent(tab.getTabAgent(), tab.getWebView());
        }
    }

    public UUID getFocusedTabId() {
        if (focusedTab == null) {
            return null;
        }
        return focusedTab.getTabId();
    }

    /**
     * getChildAt returns null when the holder is empty.
     */
    public WebView getCurrentFocusedTabWebview() {
        // The holder should only ever have one child - the current WebView
        return (WebView) webViewHolder.getChildAt(0);
    }

    public InbrowserWebview getCurrentFocusedTabInbrowserWebview() {
        // The holder should only ever have one child - the current WebView
        return (InbrowserWebview) webViewHolder.getChildAt(0);
    }

    public void onPause() {
        for (Tab t : tabs.values()) {
            t.onPause();
        }
    }

    /**
     * Returns an unmodifiable sorted copy, so tabs added or closed later do not change a list
     * already returned.
     */
    public List<Tab> getTabs() {
        if (tabs.values() == null || tabs.values().size() == 0) {
            return Collections.unmodifiableList(new ArrayList<Tab>());
        }
        List<Tab> listTabs = new ArrayList<>(tabs.values());
        Collections.sort(listTabs);
        return Collections.unmodifiableList(listTabs);
    }

    public void openUrlInCurrentTab(String url) {
        getCurrentFocusedTabWebview().loadUrl(url);
    }

    public void closeAllTabs(Collection<UUID> tabsToNotClose) {
        // Keys are copied before the loop, because each close removes its tab from the map. Closes
        // skip the dialog, and closing every tab ends with a new home tab opened by doClose.
        Set<UUID> tabUUIDs = new HashSet<>();
        tabUUIDs.addAll(tabs.keySet());
        tabUUIDs.removeAll(tabsToNotClose);
        for (UUID uuid : tabUUIDs) {
            closeTab(uuid, true);
        }
    }

    public String getCurrentURL() {
        return focusedTab.getUrl();
    }

    public void reloadAllTabSettings() {
        for (Tab tab : tabs.values()) {
            tab.reloadSettings();
        }
    }

    /**
     * Returns an empty string when the preference is off, and otherwise the current time in
     * milliseconds, for example "1700000000123", so each setUserAgent call gives a different user
     * agent.
     */
    public static String panopticlickProtection() {
        String canvasFppEnabled = "";
        if (PreferencesHandler.getInstance().getPrefPanopticlick()) {
            Log.d("InBrowser", "Adding Panopticlick support");
            canvasFppEnabled = String.valueOf(System.currentTimeMillis());
        }
        return canvasFppEnabled;
    }

    public String getUserAgentString(InbrowserWebview webview) {
        return webview.getSettings().getUserAgentString();
    }

    public void setUserAgent(String useragent, InbrowserWebview webview) {
        // A null agent falls back to the WebView's default agent kept in
        // Inbrowser.systemWebviewDefaultAgent.
        if (useragent == null) {
            useragent = Inbrowser.systemWebviewDefaultAgent;
        }
        webview.getSettings().setUserAgentString(useragent + panopticlickProtection());
    }

    public Tab getFocusedTab() {
        return focusedTab;
    }
}
