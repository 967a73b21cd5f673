/*
 * Holds one browser tab around its own web view: the constructor builds and configures the view,
 * applies the stored preferences through reloadSettings, loads the URL at once unless the tab
 * starts idle, and subscribes to title and favicon events on the shared EventHandler. Idle tabs
 * keep only their URL until onFocus, which attaches the view to the top bar and loads it. Title
 * and favicon changes reach a single registered TabData callback, both from the web view client
 * and from the event listeners. When the autohide preference is on, an inner scroll callback shows
 * or hides the toolbar. dispose undoes the event subscriptions.
 */
package nu.draranor.inbrowser.lib.model;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.webkit.WebSettings;

import java.lang.reflect.Method;
import java.util.UUID;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.chromeclient.InBrowserWebViewClient;
import nu.draranor.inbrowser.lib.chromeclient.InbrowserWebChromeClient;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.controller.TopbarController;
import nu.draranor.inbrowser.lib.handler.DownloadHandler;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.handler.TabHistoryDatabaseHandler;
import nu.draranor.inbrowser.lib.handler.UserAgentHandler;
import nu.draranor.inbrowser.lib.widget.InbrowserWebview;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.Strings;

public class Tab implements Comparable<Tab> {
    /**
     * Resolved once when the class loads; each stays null when the platform's WebSettings has no
     * such method, and every use checks for null before invoking.
     */
    private static Method sWebSettings_setLoadWithOverviewMode;
    private static Method sWebSettings_setDisplayZoomControls;
    private static Method sWebSettings_setDomStorageEnabled;

    static {
        try {
            sWebSettings_setLoadWithOverviewMode = WebSettings.class.getMethod(
                    "setLoadWithOverviewMode", boolean.class);
        } catch (NoSuchMethodException nsme) {
            // Ignore
        }
        try {
            sWebSettings_setDisplayZoomControls = WebSettings.class.getMethod(
                    "setDisplayZoomControls", boolean.class);
        } catch (NoSuchMethodException nsme) {
            // Ignore
        }
        try {
            sWebSettings_setDomStorageEnabled = WebSettings.class.getMethod(
                    "setDomStorageEnabled", boolean.class);
        } catch (NoSuchMethodException nsme) {
            // Ignore
        }
    }

    /**
     * Shared with the scroll callback, which is given this controller when reloadSettings installs
     * it.
     */
    private final TopbarController topbarController;
    /**
     * Scroll distance in pixels below which the toolbar is not auto-hidden; final, so it is fixed
     * before reloadSettings hands it to the scroll callback.
     */
    private final int toolbarHideOffset;

    private String title;

    private UUID tabId;

    private InbrowserWebview webView;
    private InbrowserWebChromeClient inbrowserWebChromeClient;

    private TabController tabController;
    private Inbrowser inbrowser;
    private boolean isLoading;
    private Bitmap favicon;
    private boolean idle;
    private String url;
    private ActionBar toolbar;
    /**
     * Set when a scroll up makes the toolbar appear, so that later scroll-down events leave it
     * showing until the page moves past the hide offset again.
     */
    private boolean forceShowToolbar = false;

    /**
     * One listener at a time; addTitleUpdatedCallback replaces any earlier one.
     */
    private Callback<TabData> tabdataChangedCallback;


    private long created;
    private String tabAgent;
    private EventHandler.EventListener<EventHandler.FaviconUpdateEvent> faviconListener;
    private EventHandler.EventListener<EventHandler.PageTitleUpdateEvent> titleListener;

    public Tab(final Inbrowser inbrowser, final TabHistoryDatabaseHandler tabHistoryHandler, final TopbarController topbarController,
               final TabController tabController, String url, UUID id, boolean idled, String title, long created,
               ActionBar mActionBar) {
        this.inbrowser = inbrowser;
        this.topbarController = topbarController;
        this.tabController = tabController;

        this.url = url;
        this.tabId = id;
        this.idle = idled;
        this.title = title;
        this.created = created;
        this.toolbar = mActionBar;

        webView = new InbrowserWebview(inbrowser);

        // The anonymous callback reads tabdataChangedCallback when it fires, not now, so a
        // callback registered after construction still gets the client's updates.
        InBrowserWebViewClient webViewClient = new InBrowserWebViewClient(this, inbrowser, topbarController, tabHistoryHandler,
                new Callback<TabData>() {
                    @Override
                    public void call(TabData data) {
                        if (tabdataChangedCallback != null) {
                            tabdataChangedCallback.call(data);
                        }
                    }
                });
        webView.setWebViewClient(webViewClient);
        webView.setTabId(tabId);

        webView.setDrawingCacheBackgroundColor(0x00000000);
        webView.setFocusableInTouchMode(true);
        webView.setFocusable(true);
        webView.setAnimationCacheEnabled(false);

        // Eight toolbar heights; with a toolbar height of 56 this gives 448 pixels.
        toolbarHideOffset = Inbrowser.getToolbarHeight() * 8;

        // Runs after toolbarHideOffset is assigned, because the scroll callback it may install
        // copies that value.
        reloadSettings();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setAppCacheMaxSize(Long.MAX_VALUE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setEnableSmoothTransition(true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setDatabasePath(
                    inbrowser.getCacheDir() + "/databases");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setAllowContentAccess(true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setAppCacheEnabled(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                webView.getSettings().setAppCachePath(inbrowser.getCacheDir().toString());
            } catch (Exception e) {
                //Ignore this..
            }
        }
        // The LOAD_NO_CACHE call further down runs after this one, so that is the cache mode left
        // in effect.
        webView.getSettings().setCacheMode(
                WebSettings.LOAD_DEFAULT);

        webView.getSettings().setGeolocationDatabasePath(inbrowser.getFilesDir().toString());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);


        // Filled in only by the first tab created, and read before setUserAgent below changes this
        // view's agent.
        if (Inbrowser.systemWebviewDefaultAgent == null) {
            Inbrowser.systemWebviewDefaultAgent = tabController.getUserAgentString(webView);
        }

        String prefAgent = PreferencesHandler.getInstance()
                .getPrefAgent();


        // The "default" preference keeps the agent returned for this view; any other value is
        // mapped through UserAgentHandler.
        if (prefAgent.equals("default")) {
            prefAgent = tabController.getUserAgentString(webView);
        } else {
            prefAgent = UserAgentHandler.getUserAgentString(prefAgent);
        }
        tabController.setUserAgent(prefAgent, webView);

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Invoked by reflection so the call is skipped when the method was not found on this
        // platform.
        if (sWebSettings_setLoadWithOverviewMode != null) {
            try {
                sWebSettings_setLoadWithOverviewMode.invoke(webView.getSettings(), true);
            } catch (Exception e) {
                Log.e(Tab.class.getName(), "Cannot call setLoadWithOverviewMode", e);
            }
        }


        if (sWebSettings_setDomStorageEnabled != null) {
            try {
                sWebSettings_setDomStorageEnabled.invoke(webView.getSettings(), true);
            } catch (Exception e) {
                Log.e(Tab.class.getName(), "Cannot call setDomStorageEnabled", e);
            }
        }


        // Nothing is loaded for a null or empty URL; an idle tab defers its load to onFocus.
        if (!Strings.isNullOrEmpty(url)) {
            if (!idled) {
                webView.loadUrl(url);
            }
        }

        inbrowserWebChromeClient = InbrowserWebChromeClient.getWebChromeClient(inbrowser, webView);

        // Applied before the chrome client is attached and before any scroll has happened, so a
        // new tab starts in page fullscreen.
        tabFullscreen(true);

        webView.setWebChromeClient(inbrowserWebChromeClient);

        webView.setDownloadListener(new DownloadHandler(inbrowser));

        //Register this webview with the terminator.
        Terminator.setWebView(webView);

        registerListeners();
    }

    private void registerListeners() {
        // Events are broadcast for every tab, so each listener acts only when the event's id
        // equals this tab's id.
        titleListener = new EventHandler.EventListener<EventHandler.PageTitleUpdateEvent>() {
            @Override
            public void onEvent(EventHandler.PageTitleUpdateEvent event) {
                if (event.getId().equals(getTabId())) {
                    updateTitle(event.getTitle());
                }
            }
        };


        faviconListener = new EventHandler.EventListener<EventHandler.FaviconUpdateEvent>() {

            @Override
            public void onEvent(EventHandler.FaviconUpdateEvent event) {
                if (event.getId().equals(getTabId())) {
                    updateFavIcon(event.getTitle(), event.getUrl(), event.getIcon());
                }
            }

        };

        // These registrations hold references to this tab until dispose deregisters them.
        EventHandler.getInstance().registerListener(EventHandler.PageTitleUpdateEvent.class, titleListener);
        EventHandler.getInstance().registerListener(EventHandler.FaviconUpdateEvent.class, faviconListener);
    }

    public void setToolbarForced(boolean forced) {
        forceShowToolbar = forced;
    }

    public boolean isToolbarForced() {
        return forceShowToolbar;
    }


    public void tabFullscreen(boolean state) {
        topbarController.pageFullscreen(state, webView);
    }

    protected void updateTitle(String title) {
        this.title = title;
    }

    /**
     * The callback is told about the new icon before the field is updated, so during the callback
     * getFavicon still returns the old icon.
     */
    protected void updateFavIcon(String title, String url, Bitmap iconBitmap) {
        TabData data = new TabData(title, url, iconBitmap);

        if (this.tabdataChangedCallback != null) {
            this.tabdataChangedCallback.call(data);
        }

        this.favicon = iconBitmap;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupZoomControl(Boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Log.d(Tab.class.getName(), "Disable zoom controls");
            if (sWebSettings_setDisplayZoomControls != null) {
                try {
                    sWebSettings_setDisplayZoomControls.invoke(webView.getSettings(), enabled);
                } catch (Exception e) {
                    Log.e(Tab.class.getName(), "Cannot call setDisplayZoomControls", e);
                }
            }
        }
    }

    public void onPause() {
        inbrowserWebChromeClient.onPause();
    }

    /**
     * Makes this tab's view the current one for the top bar and context menu; a tab created idle
     * loads its stored URL here on its first focus only, since idle is cleared afterwards.
     */
    public void onFocus() {
        webView.setTabId(tabId);
        topbarController.setCurrentWebview(webView);
        topbarController.setHttpsIcon(webView);
        inbrowser.registerForContextMenu(webView);

        if (idle) {
            webView.loadUrl(url);
            idle = false;
        }

    }


    public InbrowserWebview getWebView() {
        return webView;
    }

    /**
     * A null or empty stored title falls back to the title the web view reports.
     */
    public String getTitle() {
        if (Strings.isNullOrEmpty(title)) {
            return webView.getTitle();
        } else {
            return title;
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Bitmap getFavicon() {
        // With no favicon the launcher icon is decoded anew on each call; nothing is cached.
        return (favicon == null) ? BitmapFactory.decodeResource(inbrowser.getResources(), R.mipmap.ic_launcher) : favicon;
    }

    public UUID getTabId() {
        return tabId;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    /**
     * Deregisters both listeners first so the event bus stops calling into this tab; exceptions
     * from stopping or disposing the view are swallowed.
     */
    public void dispose() {
        EventHandler.getInstance().deRegisterListener(titleListener);
        EventHandler.getInstance().deRegisterListener(faviconListener);

        try {
            webView.stopLoading();
            webView.dispose();
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Replaces, not adds: only the latest callback is notified.
     */
    public void addTitleUpdatedCallback(Callback<TabData> callback) {
        this.tabdataChangedCallback = callback;
    }

    public void setFocus() {
        tabController.focusTab(this);
    }

    @Override
    public int compareTo(Tab otherTab) {
        // Orders tabs by creation time, oldest first; Long.compare avoids the overflow a
        // subtraction of longs cast to int could cause.
        return Long.compare(created, otherTab.created);
    }

    public String getUrl() {
        // An idle tab has not loaded yet, so its stored URL is returned instead of the web view's.
        if (idle && !Strings.isNullOrEmpty(url)) {
            return url;
        } else {
            return webView.getUrl();
        }
    }

    public void setFavicon(Bitmap favicon) {
        this.favicon = favicon;
    }

    /**
     * Re-reads each preference and applies it to the existing view; it returns without changes
     * when no web view exists.
     */
    public void reloadSettings() {
        if (webView == null) {
            return;
        }

        //Load preferences coming from settings
        //TextReflow
        if (PreferencesHandler.getInstance().getPrefTextreflow()) {
            // NARROW_COLUMNS is set first so it stays in effect when TEXT_AUTOSIZING is
            // unavailable or throws on KitKat and later.
            this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                } catch (Exception e) {
                    Log.e("IB-tab", "Unable to autosize layoutalgorithm");
                }
            }
        } else {
            this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }

        // When this preference is off, no call is made here.
        if (PreferencesHandler.getInstance().getprefKeyboardSuggestions()) {
            topbarController.allowUrlInputSuggestions();
        }

        //Images
        if (PreferencesHandler.getInstance().getprefLoadImages()) {
            this.webView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            this.webView.getSettings().setLoadsImagesAutomatically(false);
        }

        //ZoomControls
        if (PreferencesHandler.getInstance().getprefZoomControl()) {
            this.setupZoomControl(true);
        } else {
            this.setupZoomControl(false);
        }

        //Zoom level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.webView.getSettings().setTextZoom(PreferencesHandler.getInstance().getPrefTextZoom());
        }

        //Scripting
        this.webView.getSettings().setJavaScriptEnabled(PreferencesHandler.getInstance().getprefJS());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            //Plugins
            if (PreferencesHandler.getInstance().getprefPlugins()) {
                this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            } else {
                this.webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
            }
        }

        // A new callback is installed on each reload, so its scroll counters start from zero;
        // passing null removes auto-hiding.
        if (PreferencesHandler.getInstance().getPrefAutohideAddressbar()) {

            //Hide and show the toolbar while scrolling
            webView.setOnScrollChangedCallback(new MyOnScrollChangedCallback(toolbarHideOffset, toolbar, topbarController));
        } else {
            webView.setOnScrollChangedCallback(null);
        }
    }

    /**
     * Tracks scroll direction and the distance scrolled up since the last change of direction to
     * decide when to hide or show the toolbar.
     */
    private class MyOnScrollChangedCallback implements InbrowserWebview.OnScrollChangedCallback {

        /**
         * Grows by oldt - t on each event, so it is positive while scrolling up and negative while
         * scrolling down.
         */
        private int scrollsSinceLastDirectionChange = 0;
        private boolean currentlyScrollingUp = false;
        private final int toolbarHideOffset;
        private final ActionBar toolbar;
        private final TopbarController topbarController;


        public MyOnScrollChangedCallback(int toolbarHideOffset, ActionBar toolbar, TopbarController topbarController) {
            this.toolbarHideOffset = toolbarHideOffset;
            this.toolbar = toolbar;
            this.topbarController = topbarController;
        }

        @Override
        public void onScroll(int l, int t, int oldl, int oldt) {
            boolean scrolledDown = t > oldt;
            boolean scrolledUp = oldt > t;

            // Purely horizontal scrolls leave t unchanged and are ignored.
            if (!scrolledDown && !scrolledUp) {
                return;
            }

            // A change of direction restarts the distance count at zero.
            if (currentlyScrollingUp && scrolledDown) {
                currentlyScrollingUp = false;
                scrollsSinceLastDirectionChange = 0;
            }

            if (!currentlyScrollingUp && scrolledUp) {
                currentlyScrollingUp = true;
                scrollsSinceLastDirectionChange = 0;
            }

            scrollsSinceLastDirectionChange += oldt - t;

            // Near the top of the page fullscreen is turned off and the forced flag cleared.
            if (t < 10) {
                tabFullscreen(false);
                setToolbarForced(false);
            }

            //If the toolbar was forced toggled and we have scrolled back down, then unforce it.
            if (isToolbarForced() && scrolledDown && t > toolbarHideOffset && toolbar.isShowing()) {
                setToolbarForced(false);
            }


            // If scrolling down and the toolbarbar is currently visible.. hide it again
            if (scrolledDown && t > toolbarHideOffset && toolbar.isShowing() && !isToolbarForced()) {
                topbarController.toolbarVisible(false);
                tabFullscreen(true);
                setToolbarForced(false);
            }

            //On scroll up and past this, force show the toolbar
            if (scrolledUp && t > toolbarHideOffset && !toolbar.isShowing() && scrollsSinceLastDirectionChange > 300) {
                topbarController.toolbarVisible(true);
                setToolbarForced(true);
            }
        }
    }

    public String getTabAgent() {
        return tabAgent;
    }

    public void setTabAgent(String tabAgent) {
        this.tabAgent = tabAgent;
    }

}
