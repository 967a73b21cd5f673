/*
 * Runs the browser's main screen: it builds the toolbar, a left menu drawer and a right tab
 * drawer, the WebView holder and swipe-to-refresh, then hands tab work to a TabController and
 * toolbar state to a TopbarController. Startup runs attachBaseContext for the language, then
 * onCreate, which ends in startTorProxy; that calls setupDone at once or after an asynchronous Tor
 * check, and setupDone loads the start page. Static fields hold state the rest of the app reads:
 * the home URL and its base, search engines and protected domains, download folder, language and
 * the running activity. onPause and exit decide whether history is cleared and whether Terminator
 * clears the cache or kills the browser.
 */
package nu.draranor.inbrowser.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.adapter.TabListAdapter;
import nu.draranor.inbrowser.lib.async.CheckForTorAsyncTask;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.broadcast.DelayedExitReciever;
import nu.draranor.inbrowser.lib.broadcast.ReadURLBroadcastReciever;
import nu.draranor.inbrowser.lib.controller.SuggestionsController;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.controller.TopbarController;
import nu.draranor.inbrowser.lib.fragment.DownloadsFragment;
import nu.draranor.inbrowser.lib.fragment.OrbotFragment;
import nu.draranor.inbrowser.lib.fragment.SettingsFragment;
import nu.draranor.inbrowser.lib.fragment.VideoFragment;
import nu.draranor.inbrowser.lib.handler.ActivityHandler;
import nu.draranor.inbrowser.lib.handler.DownloadHandler;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.IncognitoHistoryDatabaseHandler;
import nu.draranor.inbrowser.lib.handler.MenuHandler;
import nu.draranor.inbrowser.lib.handler.OkHttpHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.handler.PropertiesHandler;
import nu.draranor.inbrowser.lib.handler.TabHistoryDatabaseHandler;
import nu.draranor.inbrowser.lib.handler.TabPopupHandler;
import nu.draranor.inbrowser.lib.handler.UploadHandler;
import nu.draranor.inbrowser.lib.model.RetainTabsModel;
import nu.draranor.inbrowser.lib.model.SearchEngine;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.model.TabItem;
import nu.draranor.inbrowser.lib.widget.CustomSwipeToRefresh;
import nu.draranor.inbrowser.lib.widget.SuggestionView;
import nu.draranor.inbrowser.lib.widget.UrlInputField;
import nu.draranor.inbrowser.lib.wrapper.ContextWrapper;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.FragmentUtils;
import nu.draranor.inbrowser.util.Network;
import nu.draranor.inbrowser.util.PermissionUtil;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.Tor;
import nu.draranor.inbrowser.util.UrlUtils;
import nu.draranor.inbrowser.util.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressLint("SetJavaScriptEnabled")
public class Inbrowser extends AppCompatActivity {

    public static final String TAG = Inbrowser.class.getSimpleName();
    /**
     * Pending search query that buildHomeUrl adds once as the q parameter and then resets to
     * empty, so it reaches only the next home URL built.
     */
    public static String SEARCH_PARAMETER = "";

    private static final Boolean DEBUG_CHANGELOG = false;
    /**
     * Part of the home path; onCreate builds HOME_URL_BASE from it, for example /v/79 for the
     * regular builds or /pb/79 for POCKETBROWSER.
     */
    public static Integer HOME_VERSION_NUMBER = 79;
    /**
     * Replaced in onCreate and rewritten again by the Tor callback, which inserts a tor segment
     * and switches to https; rebuildHomeURL and buildHomeUrl derive HOME_URL from it.
     */
    public static String HOME_URL_BASE = "http://homepage.example/v/" + HOME_VERSION_NUMBER;
    public static final List<String> HOME_DOMAINS = Arrays.asList("homepage.example", "landing.example");
    /**
     * The first entry of HOME_DOMAINS is the one used to build HOME_URL_BASE.
     */
    public static final String HOME_DOMAIN = HOME_DOMAINS.get(0);
    /**
     * Filled by setupSearchEngines with the home domains, an extra query domain and every engine's
     * domain patterns; copy, share and open-in-default-browser refuse any URL whose domain matches
     * this list or HOME_DOMAINS.
     */
    public static List<String> SEARCH_DOMAINS = new ArrayList<String>(); // Domains where URL's will be parsed
    /**
     * Set in onCreate so the static helpers finishActivity and removeWebViews can reach the
     * running activity; both do nothing while it is null.
     */
    private static Activity instance;
    public static String HOME_URL = ""; // URL for the home page, including search query and other parameters
    /**
     * Created in onCreate and handed out through getDownloadhandler, so it is null until the first
     * onCreate has run.
     */
    private static DownloadHandler downloadHandler;
    public static String systemWebviewDefaultAgent;
    public static String languageToLoad;
    public static boolean videoPlaying;
    /**
     * Set per version in onCreate: inbrowser by default, pocketbrowser or inbrowserbeta for those
     * builds.
     */
    public static String urlcloaking = "inbrowser";
    /**
     * Holds only the folder name until onCreate prefixes it with the external storage path.
     */
    public static String downloadPath = "/InBrowser/";
    public static DateFormat dateFormat;
    /**
     * While true, onPause skips history clearing and Terminator's pause handling; onResume,
     * onActivityResult and onRequestPermissionsResult set it back to false.
     */
    public static boolean mStartingActivity = false;
    /**
     * Read by onKeyDown: with a VideoFragment shown in this mode, the back key is handled as if no
     * fragment were on the stack.
     */
    public static boolean isPipVideo = false;
    public BrowserVersion.Version browserVersion;
    /**
     * Static so closeMenus can close both drawers without an instance; it stays null until
     * setupDrawer runs.
     */
    private static DrawerLayout drawerLayout;
    public ActionBar supportToolbar;
    private ListView tabsList;
    private LinearLayout tabsholder;
    private View mainView;
    private CustomSwipeToRefresh swipeLayout;
    /**
     * Added to the swipe layout's view tree in onResume and removed in onStop, so each resume adds
     * one fresh listener.
     */
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;
    public static ArrayList<SearchEngine> searchEngines = new ArrayList<SearchEngine>();
    public static String currentFragment = "";
    public static String previousFragment;
    private TabPopupHandler tabHandler;
    private TabListAdapter tabListAdapter;
    private TabController tabController;
    private TopbarController topbarController;
    private TabHistoryDatabaseHandler historyHandler;
    private ReadURLBroadcastReciever readURLBroadcastReciever;
    // True if a context-menu was opened within another context-menu
    private boolean forceContextmenuReturn = false;
    private MenuHandler menuHandler;
    /**
     * Set by resolveIntent when a page arrives by ACTION_VIEW; then a back press with no history
     * in the tab gives up instead of closing tabs, and onKeyDown also runs onPause after the exit
     * prompt.
     */
    private boolean forceExitOnBack;
    // Whether onCreate opened a page sent with ACTION_VIEW; setupDone then loads no start page.
    private boolean hasActionView;

    /**
     * Lets other classes end the browser screen through the static instance; before onCreate has
     * set it, the call does nothing.
     */
    public static void finishActivity() {
        if (instance != null) {
            instance.finish();
        }
    }

    /**
     * Converts 48 dp to pixels with the system display density and truncates; at density 1.5 this
     * gives 72, at 3.0 it gives 144.
     */
    public static int getToolbarHeight() {
        return (int) (48 * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Detaches the WebView from the holder first, then clears its children and destroys it, so a
     * destroyed view is not left in the layout; any exception is printed and swallowed.
     */
    public static void removeWebViews(WebView webView) {
        if (instance != null) {
            try {
                RelativeLayout webviewholder = ((RelativeLayout) instance.findViewById(R.id.webviewholder));
                webviewholder.removeView(webView);
                webView.removeAllViews();
                webView.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Let the action bar overlay the content
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // FLAG_SECURE keeps the window out of screenshots and the recents preview; it is set on
        // API 21 exactly for every version except POCKETBROWSER, and on any API when the secure
        // preference is on.
        if ((BrowserVersion.getVersion() != BrowserVersion.Version.POCKETBROWSER && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
                || PreferencesHandler.getInstance().getPrefSecure()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Later fullscreen changes sent through EventHandler reapply the window flags while this
        // activity exists.
        EventHandler.getInstance().registerListener(EventHandler.FullscreenChangeEvent.class,
            new EventHandler.EventListener<EventHandler.FullscreenChangeEvent>() {
                @Override
                public void onEvent(EventHandler.FullscreenChangeEvent event) {
                    onFullScreenChange(event.useFullscreen());
                }
        });

        // The stored setting was sent before this listener existed, so it is applied here.
        onFullScreenChange(PreferencesHandler.getInstance().getprefFullscreen());

        // The static reference and the version must be set before the code below reads
        // browserVersion.
        instance = this;
        browserVersion = BrowserVersion.getVersion();
        // Terminator is initialised before the version checks below, because POCKETBROWSER turns
        // it off again right after.
        Terminator.initalize(this);

        Log.d(TAG, "API level: " + Build.VERSION.SDK_INT);
        Log.d(TAG, "Version: " + browserVersion);

        super.onCreate(savedInstanceState);
        // Uses the device's locale-aware short date format, shared through the static field.
        dateFormat = android.text.format.DateFormat.getDateFormat(Inbrowser.this);

        // onCreate runs again when the activity is recreated in a living process, so the folder
        // name and the home base are set afresh before either is changed below.
        downloadPath = "/InBrowser/";
        HOME_URL_BASE = "http://" + HOME_DOMAIN + "/v/" + HOME_VERSION_NUMBER;
        // POCKETBROWSER uses https and a /pb/ path, its own folder name, and turns off Terminator;
        // BETA only changes the names and keeps the default base.
        if (browserVersion == BrowserVersion.Version.POCKETBROWSER) {
            HOME_URL_BASE = "https://" + HOME_DOMAIN + "/pb/" + HOME_VERSION_NUMBER;
            urlcloaking = "pocketbrowser";
            downloadPath = "/PocketBrowser/";
            // Disable termination of app technology
            Terminator.setEnabled(false);
        } else if (browserVersion == BrowserVersion.Version.BETA) {
            urlcloaking = "inbrowserbeta";
            downloadPath = "/InBrowser Beta/";
        }

        // For example /InBrowser/ becomes the external storage root followed by /InBrowser/.
        downloadPath = Environment.getExternalStorageDirectory().getPath() + downloadPath;

        // Sets Roboto Regular as the default font for the Calligraphy wrapper installed in
        // attachBaseContext.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().
            setDefaultFontPath("fonts/Roboto-Regular.ttf").setFontAttrId(R.attr.fontPath).build()
        );
        // The layout must be set before any findViewById call below, which would otherwise return
        // null.
        setContentView(R.layout.main);

        // Tabs persist only for POCKETBROWSER or when the background preference is on; otherwise
        // the incognito handler, a subclass of TabHistoryDatabaseHandler, is used.
        if (browserVersion == BrowserVersion.Version.POCKETBROWSER || PreferencesHandler.getInstance().getprefBackground()) {
            //Not Incognito
            historyHandler = new TabHistoryDatabaseHandler(this);
        } else {
            //Incognito
            historyHandler = new IncognitoHistoryDatabaseHandler(this);
        }
        topbarController = new TopbarController(this);

        final RelativeLayout webviewHolder = (RelativeLayout) findViewById(R.id.webviewholder);
        UrlInputField urltext = (UrlInputField) findViewById(R.id.urltext);
        // Suggestions draw over the WebView holder and report to the topbar controller while the
        // user types into the URL field.
        urltext.setSuggestionsController(new SuggestionsController(webviewHolder,
            (SuggestionView) findViewById(R.id.suggestionView), topbarController));

        // Setup drawer
        setupDrawer(webviewHolder, urltext);

        // The tab controller needs the history handler, topbar controller, holder and the support
        // toolbar that setupDrawer has just set, so it is built after them; the URL receiver is
        // set up only after it exists because the receiver takes it.
        if (tabController == null) {
            tabController = new TabController(Inbrowser.this, historyHandler, topbarController,
                webviewHolder, supportToolbar);
            initalizeLastpass();
        }

        // Gives PreferencesHandler the controller so preference changes can reach open tabs.
        PreferencesHandler.getInstance().setTabController(tabController);

        tabHandler = new TabPopupHandler(Inbrowser.this);

        // The adapter starts with an empty list and is filled on later updateTablist calls; it
        // needs both the tab controller and the popup handler built above.
        tabListAdapter = new TabListAdapter(Inbrowser.this, drawerLayout, new ArrayList<>(), tabController, tabHandler);
        tabsList = (ListView)findViewById(R.id.tabslist);

        tabsList.setAdapter(tabListAdapter);

        try {
            // Opens the favicon database in the private icons directory; a failure is printed and
            // startup goes on without it.
            WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The exit button passes TRUE, so confirmedExit exits without the leave prompt unless
        // downloads are running.
        findViewById(R.id.exitbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmedExit(Boolean.TRUE);
            }
        });
        // HOME_URL must exist before tabs are created and before setupDone loads the start page;
        // the Tor callback may rebuild it later.
        rebuildHomeURL();

        // An ACTION_VIEW intent opens its page here and stops both the tab restore and, in
        // setupDone, the start page.
        hasActionView = resolveIntent(getIntent());
        boolean restoredTabs = false;

        if (!hasActionView) {
            // Tabs handed over in the intent are reopened in the background silently with their
            // ids, titles and dates, and the saved active tab is focused if there was one.
            RetainTabsModel restore = (RetainTabsModel)getIntent().getSerializableExtra("retainTabsModel");
            if (restore != null) {
                if (restore.hasTabs()) {
                    restoredTabs = true;
                    for (TabItem item : restore.getOpenTabs()) {
                        newTabForHistoryTab(item.getUrl(), true, true, item.getTabId(), item.getTitle(), item.getDateCreated());
                    }
                    if (restore.hasActiveTab()) {
                        tabController.tryFocusExistingTab(restore.getActiveTab());
                    }
                }
            }
        }

        // Check if we should load existing tabs
        if (!restoredTabs && (browserVersion == BrowserVersion.Version.POCKETBROWSER || PreferencesHandler.getInstance().getprefBackground())) {
            // Only when nothing was restored from the intent and tabs are kept, each saved tab
            // from the history database is reopened in the background; the tab list is refreshed
            // later in setupDone.
            List<TabItem> tabs = historyHandler.getHistory();
            for (TabItem item : tabs) {
                newTabForHistoryTab(item.getUrl(), true, true, item.getTabId(), item.getTitle(), item.getDateCreated());
            }
        }
        // Setup swipe-to-refresh
        setupSwipeToRefresh();

        // Created after the layout because it takes this activity; getDownloadhandler returns null
        // until this line runs.
        downloadHandler = new DownloadHandler(this);

        setupSearchEngines();

        // Setup tor if enabled. This is asynchronous
        startTorProxy();
    }

    /**
     * Sets up the footer buttons, makes the toolbar the support action bar with no title, and
     * attaches a drawer toggle whose callbacks treat the tabs drawer apart from the menu drawer;
     * the topbar controller then receives the toolbar, URL field, tabs button holder, progress bar
     * and toggle.
     */
    private void setupDrawer(RelativeLayout webviewHolder, UrlInputField urltext) {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        setupButtons();

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        tabsholder = (LinearLayout) findViewById(R.id.tabsholder);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Use Toolbar instead of ActionBar
        toolbar.setTitle(null);
        setSupportActionBar(toolbar);
        supportToolbar = getSupportActionBar();
        supportToolbar.setShowHideAnimationEnabled(true);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            public void onDrawerStateChanged(int newState) {
                // Any drawer state change shows the toolbar again.
                topbarController.toolbarVisible(true);
                // With drawer swipe disabled by preference, a drag that starts opening a drawer
                // closes both sides at once.
                if (newState == DrawerLayout.STATE_DRAGGING && PreferencesHandler.getInstance().getprefDisableDrawerSwipe()) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                }
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Sliding the tabs drawer turns the tabs button by 180 degrees times the offset,
                // so half open is 90 degrees; the menu drawer keeps the toggle's own animation.
                if (drawerView.equals(tabsholder)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        topbarController.getIvTabsButton().setRotation(180 * slideOffset);
                    }
                } else {
                    super.onDrawerSlide(drawerView, slideOffset);
                }
            }

            public void onDrawerClosed(View drawerView) {

                // On close the tabs drawer comes back to the front and is reset from the history
                // view to the plain tab list, so it reopens in that state.
                if (drawerView.equals(tabsholder)) {
                    tabsholder.bringToFront();
                    showTabListUi();
                } else {
                    super.onDrawerClosed(drawerView);
                }
            }

            public void onDrawerOpened(View drawerView) {
                if (drawerView.equals(tabsholder)) {
                    // Nothing to do for the tabs drawer
                } else {
                    // Opening the menu drawer closes the right drawer first, so only one drawer is
                    // open at a time.
                    if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                    }
                    super.onDrawerOpened(drawerView);
                }
            }
        };

        drawerLayout.setDrawerListener(toggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Aligns the toggle icon with the drawer's current open or closed state.
        toggle.syncState();

        // Create root view
        topbarController.setRootView(findViewById(R.id.toolbar), webviewHolder, urltext,
            (RelativeLayout) findViewById(R.id.opentabsbuttonHolder),
            (ProgressBar) findViewById(R.id.progressbar), supportToolbar, toggle);
    }

    private void startTorProxy() {
        // With the Tor setting enabled the check runs with or without network; with forced it runs
        // only when a network is found; otherwise setupDone runs directly.
        if ((Network.isNetworkAvailable(getBaseContext()) && PreferencesHandler.getInstance().getprefTor().equals("forced")) || PreferencesHandler.getInstance().getprefTor().equals("enabled")) {
            Log.d(TAG, "Check for orbot");

            // The callback receives whether the Tor check found a proxy; setupDone runs from here
            // only once the result is known.
            new CheckForTorAsyncTask(Inbrowser.this, new Callback<Boolean>() {
                @Override
                public void call(Boolean val) {
                    Log.d(TAG, "TOR is: " + val);
                    Tor.setIsTorActive(val);

                    boolean proceedWithSetup = true;

                    if (val) {
                        // The proxy is process-wide and at start there may be no tab yet, so a
                        // new WebView serves.
                        Tor.setProxy(new WebView(Inbrowser.this), "127.0.0.1", 8118, "android.app.Application");
                        ((ProgressBar) findViewById(R.id.progressbar)).getProgressDrawable().setColorFilter(getResources().getColor(R.color.toractive), PorterDuff.Mode.SRC_IN);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            HOME_URL_BASE = HOME_URL_BASE.replace(".example/", ".example/tor/");
                        } else {
                            HOME_URL_BASE = HOME_URL_BASE.replace(".example/", ".example/tor/tw/");
                        }

                        // Use HTTPS for tor on home
                        HOME_URL_BASE = HOME_URL_BASE.replace("http://", "https://");

                        // HOME_URL is built again from the changed base before setupDone loads it.
                        rebuildHomeURL();
                    } else if (PreferencesHandler.getInstance().getprefTor().equals("forced")) {
                        // Forced Tor without a proxy stops setup: setupDone is not called and the
                        // main view is only made visible to host the OrbotFragment.
                        proceedWithSetup = false;
                        // Show orbot recommendation page
                        mainView = findViewById(R.id.main_ui);
                        mainView.setVisibility(View.VISIBLE);

                        FragmentUtils.showFragment("InBrowserFragment", OrbotFragment.newInstance(languageToLoad, false), false,
                            getSupportFragmentManager(), R.anim.scale_and_fade_in, R.anim.scale_and_fade_out, getApplicationContext());
                    }

                    if (proceedWithSetup) {
                        setupDone();
                    }
                }
            }).execute("");

        } else {
            setupDone();
        }
    }

    private void setupSwipeToRefresh() {

        // The layout is looked up even when the feature is off, because the else branch and the
        // scroll listener use it.
        swipeLayout = (CustomSwipeToRefresh)findViewById(R.id.swipeToRefresh);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && PreferencesHandler.getInstance().getPrefSwipeToRefresh()) {
            final TypedValue typed_value = new TypedValue();

            getTheme().resolveAttribute(android.R.attr.actionBarSize, typed_value, true);

            // Moves the refresh spinner down by one action bar height so it appears below the
            // toolbar.
            swipeLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(typed_value.resourceId));
            swipeLayout.setColorSchemeResources(R.color.colorPrimary);
            swipeLayout.setProgressBackgroundColorSchemeColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Reloads the current tab and hides the spinner 800 ms later, whether or not
                    // the page has finished loading; without a current WebView the gesture does
                    // nothing.
                    if (topbarController.getCurrentWebview() != null) {
                        topbarController.getCurrentWebview().reload();

                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeLayout.setRefreshing(false);
                            }
                        }, 800);
                    }
                }
            });
        } else {
            // Below API 16 or with the preference off, the pull gesture is disabled for good, and
            // setupSwipeToRefreshObserver adds no listener either.
            swipeLayout.setEnabled(false);
        }
    }

    /**
     * On API 11 to 22 with night mode forced on, rotation is locked to the current orientation and
     * a long snack explains it, with an info action that opens a notice dialog.
     */
    private void disableRotationIfSdk22OrLowerWithDarkMode() {
        // Disable rotation for API <= 22 in night mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
            && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            EventHandler.getInstance().sendEvent(EventHandler.SnackEvent.class, new EventHandler.SnackEvent() {
                @Override
                public String getSnackText() {
                    return getString(R.string.device_rotation_disabled_snack);
                }

                @Override
                public View.OnClickListener getAction() {
                    return new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MaterialDialog.Builder builder = new MaterialDialog.Builder(view.getContext());
                            builder.title(getString(R.string.notice));
                            builder.content(getString(R.string.device_rotation_disabled_content));
                            builder.positiveText(R.string.ok);
                            builder.show();
                        }
                    };
                }

                @Override
                public String getActionText() {
                    return getString(R.string.info);
                }

                @Override
                public int getDuration() {
                    return Snackbar.LENGTH_LONG;
                }

                @Override
                public View getSnackView() {
                    return null;
                }
            });
        }
    }

    private void setupSearchEngines() {
        // The lists are static and onCreate runs again on recreation, so they are filled afresh.
        searchEngines.clear();
        SEARCH_DOMAINS.clear();
        // Each engine has a key, a shown name, the URL patterns that mark its result pages and an
        // icon; the patterns also feed SEARCH_DOMAINS below.
        searchEngines.add(new SearchEngine("ddg", "DuckDuckGo", Arrays.asList("duckduckgo.com/?q"),
            AppCompatResources.getDrawable(this, R.drawable.search_duckduckgo)));
        searchEngines.add(new SearchEngine("google", "Google", Arrays.asList("homepage.example/?", "google.com/search"),
            AppCompatResources.getDrawable(this, R.drawable.search_google)));
        searchEngines.add(new SearchEngine("yahoo", "Yahoo", Arrays.asList("search.yahoo.com"),
            AppCompatResources.getDrawable(this, R.drawable.search_yahoo)));
        searchEngines.add(new SearchEngine("default", getString(R.string.search_default), Arrays.asList("results.example"),
            AppCompatResources.getDrawable(this, R.drawable.search_default)));
        searchEngines.add(new SearchEngine("startpage", "StartPage (Ixquick)", Arrays.asList("startpage.com/do/search", "startpage.com/riba/search"),
            AppCompatResources.getDrawable(this, R.drawable.search_startpage)));
        searchEngines.add(new SearchEngine("bing", "Bing", Arrays.asList("bing.com/search?q"),
            AppCompatResources.getDrawable(this, R.drawable.search_bing)));

        // The list is built in this order: both home domains, the extra query domain, then every
        // engine's patterns in the order the engines were added.
        for (String domain : HOME_DOMAINS) {
            SEARCH_DOMAINS.add(domain);
        }

        SEARCH_DOMAINS.add("query.example");

        for (SearchEngine engine : searchEngines) {
            List<String> searchDomains = engine.getObfuscationDomains();
            for (String domain : searchDomains) {
                SEARCH_DOMAINS.add(domain);
            }
        }

        // Sorting uses SearchEngine's own ordering and happens after SEARCH_DOMAINS is filled, so
        // it does not change that list.
        Collections.sort(searchEngines);
    }

    // Finish UI setup and start loading pages
    private void setupDone() {
        Log.d(TAG, "setupDone");

        // The HTTP client's cache lives in this activity's cache directory.
        OkHttpHandler.init(getCacheDir());

        mainView = findViewById(R.id.main_ui);

        ActivityHandler.activateActivity(Inbrowser.this, mainView);

        // The menu handler builds the adapter for the left drawer's list and closes drawers
        // through drawerLayout.
        menuHandler = new MenuHandler(this, drawerLayout);
        ListView menuList = (ListView)Inbrowser.this.findViewById(R.id.menulist);
        menuList.setAdapter(menuHandler.buildMenuAdapter());

        PropertiesHandler.init(Inbrowser.this);

        // An ACTION_VIEW page, opened in onCreate, replaces the start page. Otherwise an existing
        // start-page tab is focused instead of opening a duplicate.
        if (!hasActionView) {
            // Load start page
            if (tabController.tabExistsForUrl(HOME_URL)) {
                // Focusing an existing tab for HOME_URL avoids a second start-page tab when saved
                // tabs already include it; otherwise a foreground tab is opened.
                tabController.tryFocusExistingTab(HOME_URL);
            } else {
                newTabForUrl(HOME_URL, false, false);
            }
        }
        // Also shows the tabs added in onCreate, which were added without refreshing the list.
        updateTablist();

        // View.animate() requires API 12
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            try {

                if (mainView != null) {
                    // Starts fully transparent, becomes visible, then fades to opaque in 250 ms;
                    // any exception is printed and the view may stay transparent.
                    mainView.setAlpha(0f);
                    mainView.setVisibility(View.VISIBLE);
                    // Fade in main view
                    mainView.animate().alpha(1f).setDuration(250);
                } else {
                    Log.d(TAG, "No view with ID main_content to fade in.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mainView.setVisibility(View.VISIBLE);
        }
        // Starts with the page not fullscreen for the focused tab.
        topbarController.pageFullscreen(false, tabController.getCurrentFocusedTabInbrowserWebview());
        disableRotationIfSdk22OrLowerWithDarkMode();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        Log.d(TAG, "Resetting mStartingActivity for M request");
        // The permission dialog counts as a started activity, so the flag is cleared to let the
        // next onPause run its cleanup.
        mStartingActivity = false;

        // permissions and grantResults are parallel arrays; each granted entry gets a long snack
        // and each denied one an indefinite snack whose OK action runs no code.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                Utils.showSnackBar(getResources().getString(R.string.permission_download_approved), Snackbar.LENGTH_LONG, null);
            } else {
                EventHandler.getInstance().sendEvent(EventHandler.SnackEvent.class, new EventHandler.SnackEvent() {
                    @Override
                    public String getSnackText() {
                        return getResources().getString(R.string.permission_download_denied);
                    }

                    @Override
                    public View.OnClickListener getAction() {
                        return new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        };
                    }

                    @Override
                    public String getActionText() {
                        return getResources().getString(R.string.ok);
                    }

                    @Override
                    public int getDuration() {
                        return Snackbar.LENGTH_INDEFINITE;
                    }

                    @Override
                    public View getSnackView() {
                        return null;
                    }
                });
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Registers the URL-reading broadcast receiver only when its preference is on and none is
     * registered yet, so calls from both onCreate and onResume add one receiver; onPause
     * unregisters it and clears the field.
     */
    private void initalizeLastpass() {
        // Enable lastpass
        if (PreferencesHandler.getInstance().getprefLastpass() && readURLBroadcastReciever == null) {
            readURLBroadcastReciever = new ReadURLBroadcastReciever(tabController, "com.example.browser");

            // FULL registers the receiver created above; BETA and POCKETBROWSER replace it with
            // one built for their own package name and action.
            if (browserVersion == BrowserVersion.Version.FULL) {
                registerReceiver(readURLBroadcastReciever, new IntentFilter("com.example.browser.READ_URL"));
            }
            if (browserVersion == BrowserVersion.Version.BETA) {
                readURLBroadcastReciever = new ReadURLBroadcastReciever(tabController, "com.example.browser.beta");
                registerReceiver(readURLBroadcastReciever, new IntentFilter("com.example.browser.beta.READ_URL"));
            }

            if (browserVersion == BrowserVersion.Version.POCKETBROWSER) {
                readURLBroadcastReciever = new ReadURLBroadcastReciever(tabController, "com.example.pocketapp");
                registerReceiver(readURLBroadcastReciever, new IntentFilter("com.example.pocketapp.READ_URL"));
            }
        }
    }

    public static String getCurrentLanguage() {
        return languageToLoad;
    }

    /**
     * Chooses HOME_URL: a local no-network page when offline, the version's changelog once after
     * each update, and otherwise the normal home URL from buildHomeUrl.
     */
    private void rebuildHomeURL() {
        boolean hasNetwork = Network.isNetworkAvailable(getBaseContext());
        Log.d(TAG, "Network-connection: " + hasNetwork);
        if (!hasNetwork) {
            String netnotice_start = getString(R.string.cannot_find_internet);

            Toast.makeText(getBaseContext(), netnotice_start, Toast.LENGTH_LONG).show();
            // Show local home page that warns about no connection
            HOME_URL = "file:///android_asset/no_network.html";
        } else {

            // The stored value is kept per version under a key that includes the version name; for
            // example a stored 0 and a versionCode of 120 shows the changelog and stores 120, and
            // the next start builds the normal home URL.
            int last_changelog = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("last_changelog_" + browserVersion.toString(), 0);
            if (last_changelog < getVersion() || DEBUG_CHANGELOG) {
                Log.d(TAG, "Show updates");

                if (browserVersion == BrowserVersion.Version.BETA) {
                    HOME_URL = HOME_URL_BASE + "/changelogbeta";
                } else if (browserVersion == BrowserVersion.Version.POCKETBROWSER) {
                    HOME_URL = HOME_URL_BASE + "/changelogpb";
                } else {
                    HOME_URL = HOME_URL_BASE + "/changelog";
                }

                Log.d(TAG, HOME_URL);
                Log.d(TAG, "Setting last_changelog_" + browserVersion + " to: " + getVersion());

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                editor.putInt("last_changelog_" + browserVersion.toString(), getVersion());
                // commit writes at once, so the changelog is not shown again even if the app ends
                // before the dialog is answered.
                editor.commit();

                // Offer the stable version to beta users
                if (browserVersion == BrowserVersion.Version.BETA) {
                    // Beta users get a dialog whose negative button opens the stable app's store
                    // page if some app can handle the market link, and otherwise shows a snack.
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(Inbrowser.this);
                    builder.title(getString(R.string.exception_beta_notice));
                    builder.content(getString(R.string.exception_beta_notice_body, getResources().getString(R.string.app_name)));
                    builder.positiveText(R.string.ok);
                    builder.negativeText(R.string.exception_beta_notice_stable);

                    builder.callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("market://details?id=com.example.browser"));

                                // resolveActivity returns null when no app handles the link, which
                                // would make startActivity throw.
                                if(i.resolveActivity(getPackageManager()) != null){
                                    startActivity(i);
                                } else{
                                    Utils.showSnackBar(getString(R.string.unable_to_open_activity), Snackbar.LENGTH_SHORT, null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                }
            } else {
                buildHomeUrl();
            }
        }
    }

    // Setup footer buttons
    private void setupButtons() {
        Button ib = (Button) findViewById(R.id.newtab);

        ib.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new tab opens on the current HOME_URL in the foreground and becomes the
                // toolbar's current WebView before the list is refreshed.
                Tab newTab = tabController.addTab(HOME_URL, false, false);
                topbarController.setCurrentWebview(newTab.getWebView());
                updateTablist();
                drawerLayout.closeDrawers();
            }
        });

        ImageButton backButton = (ImageButton) findViewById(R.id.backbutton);
        ImageButton forwardButton = (ImageButton) findViewById(R.id.forwardbutton);
        ImageButton refreshButton = (ImageButton) findViewById(R.id.reloadbutton);
        ImageButton tabsButton = (ImageButton) findViewById(R.id.opentabsbutton);

        tabsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleTabMenu(v);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back uses the same rules as the back key, including closing the tab when it has
                // no history.
                handleBackInCurrentWebview();
                drawerLayout.closeDrawers();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                tabController.getCurrentFocusedTabWebview().goForward();
                drawerLayout.closeDrawers();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                tabController.getCurrentFocusedTabWebview().reload();
                drawerLayout.closeDrawers();
            }
        });
    }

    /**
     * Refreshes the tab list adapter, then lets the popup handler reposition itself for the new
     * list.
     */
    public void updateTablist() {
        tabListAdapter.update();
        tabHandler.repose(this);
    }

    // Returns true if handled
    private boolean handleBackInCurrentWebview() {
        if (tabController.getCurrentFocusedTabWebview().canGoBack()) {
            // Skip an extra step back over "r.search.yahoo.com" redirect pages
            try {
                WebBackForwardList webBackForwardList = tabController.getCurrentFocusedTabWebview().copyBackForwardList();
                // Example: with history a, r.search.yahoo.com/x, b and b current, the item before
                // b is the redirect, so goBack runs twice and lands on a; any exception here skips
                // the extra step and the single goBack below still runs.
                if (webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1).getUrl().contains("r.search.yahoo.com")) {
                    tabController.getCurrentFocusedTabWebview().goBack();
                }
            } catch (Exception e) {
                // Catch a possible out of range exception and just don't care about it.
            }
            tabController.getCurrentFocusedTabWebview().goBack();
        } else if (forceExitOnBack) {
            // We are already exiting as we launched from an intent
            return false;
        } else if (tabController.getTabs().size() == 1) {
            // We have only one tab left
            return false;
        } else {
            // We have more than one tab
            tabController.closeTab(tabController.getFocusedTabId(), false);
            // Closing the focused tab is how back works with no history while several tabs are
            // open; the list being empty afterwards counts as unhandled.
            if (tabController.getTabs().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent called");

        // The return value is not needed here; a new ACTION_VIEW intent just opens another tab.
        resolveIntent(intent);
    }

    private boolean resolveIntent(Intent intent) {
        Log.d(TAG, "resolveIntent called");
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {

            // ACTION_VIEW without data is ignored and reported as no action.
            if (intent.getData() == null) {
                return false;
            }

            // The page opens in a foreground tab, and forceExitOnBack makes back without history
            // leave the app instead of closing tabs.
            tabController.addTab(intent.getData().toString(), false, false);
            updateTablist();
            forceExitOnBack = true;
            return true;
        } else {
            Log.d(TAG, "no action");
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-registers the receiver that onPause unregistered.
        initalizeLastpass();

        ActivityHandler.activateActivity(this, mainView);
        // Cancels a pending timed exit set up while the app was in the background.
        DelayedExitReciever.setCancelExit(getApplicationContext()); //timer-exit
        // browserVersion can be null when the activity resumes without onCreate having set it, so
        // the version is initialised again.
        if(browserVersion == null){
            BrowserVersion.Initalize(this);
            browserVersion = BrowserVersion.getVersion();
        }

        mStartingActivity = false; // Reset since we might have started activities from it.
        // Repositions the tab popup for the resumed window.
        tabHandler.repose(this);

        // Process any file uploads if we were waiting for any
        if (UploadHandler.fileuploadCallbackKitKatPlus != null) {
            // onActivityResult runs before onResume, so a callback still set here was not answered
            // by a chosen file; it is answered with null so the WebView can start a new file
            // chooser later.
            UploadHandler.fileuploadCallbackKitKatPlus.onReceiveValue(null);
            UploadHandler.fileuploadCallbackKitKatPlus = null;
        }

        if (UploadHandler.fileuploadCallbackPreKitKat != null) {
            UploadHandler.fileuploadCallbackPreKitKat.onReceiveValue(null);
            UploadHandler.fileuploadCallbackPreKitKat = null;
        }

        // Adds a fresh scroll listener each resume; onStop removes it.
        setupSwipeToRefreshObserver();
    }

    private void setupSwipeToRefreshObserver(){
        // Listener for swipe searching to be enabled only when at top
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && PreferencesHandler.getInstance().getPrefSwipeToRefresh()) {
            mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                public void onScrollChanged() {
                    // While no refresh runs, pulling to refresh is allowed only when the current
                    // page is scrolled to the very top; any scroll below 0 disables it.
                    if(!swipeLayout.isRefreshing() && topbarController != null && topbarController.getCurrentWebview() != null){
                        if (topbarController.getCurrentWebview().getScrollY() == 0)
                            swipeLayout.setEnabled(true);
                        else
                            swipeLayout.setEnabled(false);
                    }
                }
            };
            swipeLayout.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
        }
    }

    @Override
    protected void onStop(){
        super.onStop();

        onPause();

        // Listener used for swipe refresh
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mOnScrollChangedListener != null){
            // Removes the listener added in onResume so listeners do not pile up across resumes.
            swipeLayout.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");

        // Marks the activity as inactive for ActivityHandler before any cleanup.
        ActivityHandler.inactivateActivity(this);

        // Unregistering and clearing the field lets initalizeLastpass register a new receiver on
        // the next resume.
        if (readURLBroadcastReciever != null) {
            unregisterReceiver(readURLBroadcastReciever);
            readURLBroadcastReciever = null;
        }
        // Leaving for an activity this app started skips all cleanup; so does a pause while
        // Terminator reports app install as enabled, except for onActivityPause.
        if (!mStartingActivity) {
            if (!Terminator.AppInstallEnabled()) {

                // Clear history unless tabs are kept (always kept in PB)
                if (browserVersion != BrowserVersion.Version.POCKETBROWSER) {
                    // History and topbar state are cleared when tabs are not kept or a delay is
                    // set; for example background on with delay 0 keeps the history, background on
                    // with delay 5 clears it.
                    if (!(PreferencesHandler.getInstance().getprefBackground()) || (PreferencesHandler.getInstance().getRibDelay() > 0)) {
                        historyHandler.clearHistory();
                        topbarController.onPause();
                    }
                }
                // Tab cleanup runs even when history is kept.
                tabController.onPause();

                ReadURLBroadcastReciever.clearRecivers(this);
            }

            Terminator.onActivityPause(this);
        }
        // The app install flag covers one pause only and is reset here in every case.
        Terminator.setAppInstallEnabled(false);
    }

    /**
     * Starts an outside activity, asking first when Terminator is on, unless tabs are kept with a
     * delay set; noInstalledClients is the toast text if no app can handle the intent.
     */
    public void confirmedStartActivity(final Intent intent, final String noInstalledClients) {
        if (Terminator.isEnabled() && !(PreferencesHandler.getInstance().getRibDelay() > 0 && PreferencesHandler.getInstance().getprefBackground())) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(Inbrowser.this);
            builder.title(getString(R.string.leaving_inbrowser_title, getResources().getString(R.string.app_name)));
            builder.content(getString(R.string.leaving_inbrowser, getResources().getString(R.string.app_name)));
            builder.positiveText(R.string.ok);
            builder.negativeText(R.string.cancel);

            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    startActivity(intent, noInstalledClients);
                }
            });

            builder.show();

        } else {
            startActivity(intent, noInstalledClients);
        }
    }

    public void startActivity(Intent intent, String noInstalledClients) {
        try {
            // A missing handler is reported with the caller's message instead of crashing.
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, noInstalledClients, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the tab popup, clears receivers and asks Terminator to clear the cache when the
        // activity is destroyed.
        tabHandler.dispose();
        ReadURLBroadcastReciever.clearRecivers(this);
        Terminator.clearCache(Inbrowser.this, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Global prefs reload here
        if (requestCode == 1) {
            // Request code 1 reloads preferences on any result; only RESULT_OK also opens the
            // prefUrl extra in a new foreground tab.
            PreferencesHandler.getInstance().reload();
        }

        if (requestCode == 1 && resultCode == RESULT_OK) {
            Log.d(TAG, "New url from prefs");
            String homeurl = data.getStringExtra("prefUrl");
            newTabForUrl(homeurl, false, false);
        }

        // BEGIN file upload handling
        if (requestCode == 2048) {
            // Request 2048 answers whichever file chooser callback is pending; without RESULT_OK
            // or data both stay set and onResume answers them with null.
            if (resultCode == Activity.RESULT_OK && null != data) {
                if (UploadHandler.fileuploadCallbackPreKitKat != null) {
                    Uri result = data.getData();
                    System.out.println("Pre KitKat Media Uri " + result);
                    UploadHandler.fileuploadCallbackPreKitKat.onReceiveValue(result);
                    UploadHandler.fileuploadCallbackPreKitKat = null;
                } else if (UploadHandler.fileuploadCallbackKitKatPlus != null) {
                    // The KitKat and newer callback takes an array; a parse failure sends null
                    // instead of an array.
                    Uri[] result = null;
                    try {
                        System.out.println("KitKat+ Media URI: " + data.getDataString());
                        result = new Uri[]{Uri.parse(data.getDataString())};
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    UploadHandler.fileuploadCallbackKitKatPlus.onReceiveValue(result);
                    UploadHandler.fileuploadCallbackKitKatPlus = null;
                }
            }
        }
        // END file upload handling

        mStartingActivity = false; // Reset since we might have started activities from it.
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key works on pages only when no fragment is on the back stack, or when a
        // VideoFragment is shown in PiP mode; otherwise it pops the top fragment.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_ui);
            Log.d(TAG, "current fragment: " + fragment);
            if ((fragment instanceof VideoFragment && Inbrowser.isPipVideo) || getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // Back checks in order: open suggestions are cancelled, open drawers are closed,
                // then the page goes back; each earlier step ends the press.
                if (topbarController.isSuggestionsShowing()) {
                    topbarController.setToolbarImmersive(false);
                    topbarController.cancelInput();
                    return false;
                }

                if (drawerLayout.isDrawerOpen(Gravity.LEFT) || drawerLayout.isDrawerOpen(Gravity.RIGHT)) {

                    if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        drawerLayout.closeDrawer(Gravity.LEFT);
                    }
                    if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                    }
                    return false;
                }
                // When the page could not go back, the leave prompt is shown with FALSE, and for
                // pages opened from an intent onPause also runs so the app exits or goes to the
                // background.
                if (handleBackInCurrentWebview())
                    return true;
                else {
                    confirmedExit(Boolean.FALSE);

                    // We got no action
                    if (forceExitOnBack) {
                        // Exit or go background (depending on settings)
                        onPause();
                    }
                }
                return true;
            } else {
                // Running pending transactions at once makes the pop visible before this press
                // returns.
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().executePendingTransactions();
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The support action bar takes the menu key before onKeyUp, so it is handed on here.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
            return onKeyUp(event.getKeyCode(), event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The search key moves focus to the URL input, and the menu key, also routed here from
        // dispatchKeyEvent, toggles the left drawer.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // Move cursor to search input field
            topbarController.focusInput();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toogleMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Returning false keeps the options menu from showing; the menu lives in the left drawer
        // instead.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, so no default options action runs.
        return true;
    }

    /**
     * Adds the tab and refreshes the list at once.
     */
    private void newTabForUrl(String url, boolean background, boolean silent) {
        tabController.addTab(url, background, silent);
        updateTablist();
    }

    /**
     * Unlike newTabForUrl this does not refresh the tab list; setupDone refreshes it after
     * onCreate has restored all tabs.
     */
    private void newTabForHistoryTab(String url, boolean background, boolean silent, UUID tabId, String title, long lastVisited) {
        tabController.addHistoryTab(url, background, silent, tabId, title, lastVisited);
    }

    // Creates context menu, for example long pressing a link.
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // After choosing copy text, the next context menu request is swallowed once and the flag
        // cleared, so the selection gesture does not open a second menu.
        if (forceContextmenuReturn) {
            Log.d(TAG, " submenu - forceContextmenuReturn");
            forceContextmenuReturn = false;
            return;
        }
        WebView webView = (WebView) v;
        // The view is cast to WebView and its hit test decides which menu appears; no result or a
        // text field gives no menu.
        HitTestResult result = webView.getHitTestResult();

        if (result == null) {
            return;
        }

        int type = result.getType();
        if (type == HitTestResult.EDIT_TEXT_TYPE) {
            return;
        }

        // Handle image menu
        if (Arrays.asList(
                HitTestResult.IMAGE_TYPE, HitTestResult.IMAGE_ANCHOR_TYPE,
                HitTestResult.SRC_IMAGE_ANCHOR_TYPE).contains(type)) {

            // Images get save, copy image URL and open in a new tab, in front or in the
            // background; the header shows the image URL after UrlUtils.hideUrls.
            menu.setHeaderTitle(UrlUtils.hideUrls(result.getExtra()));
            menu.add(0, 8, 0, R.string.save_image);
            menu.add(0, 4, 0, R.string.copy_image_url);

            menu.add(0, 9, 0, R.string.open_image_new_tab);
            menu.add(0, 10, 0, R.string.open_image_new_tab_background);

        } else if (type == HitTestResult.SRC_ANCHOR_TYPE) {
            Log.d(TAG, "Anchor submenu - anchor");
            // Links get save, copy URL and the same two new-tab items, using the link URL from the
            // hit test.
            menu.setHeaderTitle(UrlUtils.hideUrls(result.getExtra()));
            menu.add(0, 7, 0, R.string.save_link);
            menu.add(0, 1, 0, R.string.copy_url);

            menu.add(0, 9, 0, R.string.open_link_new_tab);
            menu.add(0, 10, 0, R.string.open_link_new_tab_background);


        } else {
            // Any other spot gets copy page URL, share, open in default browser and copy text.
            Log.d(TAG, "Anchor submenu - other");
            menu.add(0, 5, 0, R.string.copy_page_url);
            menu.add(0, 2, 0, R.string.share);
            menu.add(0, 3, 0, R.string.open_in_default_browser);
            menu.add(0, 6, 0, R.string.copy_text);

        }
    }

    /**
     * Item ids match onCreateContextMenu: 1 copy link, 2 share, 3 open in default browser, 4 copy
     * image URL, 5 copy page URL, 7 save link, 8 save image, 9 new tab, 10 background tab; id 6 is
     * caught by its copy-text title further down.
     */
    public boolean onContextItemSelected(MenuItem item) {
        String extraString = "";
        if(item.getItemId() == 12){
            // No action for this item
        } else if(item.getItemId() == 11){
            Log.d(TAG, "Copy image");
        } else if(item.getItemId() == 8){
            // The URL is read again from the focused WebView's hit test at the moment the item is
            // chosen.
            extraString = getUrlFromTabController();

            Log.d(TAG, "Saving image_activity - " + extraString);
            try {
                getDownloadhandler().handleDownload(extraString);
            } catch(Exception e){
                Log.d(TAG, "Failed to download image_activity", e);
                Toast.makeText(Inbrowser.this, getString(R.string.image_failed_to_download, e.getMessage()), Toast.LENGTH_LONG).show();
            }
        } else if(item.getItemId() == 7) {
            extraString = getUrlFromTabController();

            Log.d(TAG, "Saving link - " + extraString);
            try {
                getDownloadhandler().handleDownload(extraString);
            } catch(Exception e){
                Log.d(TAG, "Failed to download link", e);
                Toast.makeText(Inbrowser.this, getString(R.string.failed_to_download, e.getMessage()), Toast.LENGTH_LONG).show();
            }
        } else if(item.getItemId() == 5){
            menuCopyUrl(tabController.getCurrentFocusedTabWebview().getUrl());
        } else if(item.getItemId() == 1){
            extraString = getUrlFromTabController();

            // Links on home or search domains are not copied; the snack is shown and false is
            // returned.
            if(UrlUtils.findDomainInList(extraString, HOME_DOMAINS) || UrlUtils.findDomainInList(extraString, SEARCH_DOMAINS)) {
                Utils.showSnackBar(getString(R.string.unable_to_copy_url), Snackbar.LENGTH_SHORT, null);
                return false;
            }
            setClipboard(extraString);
        } else if(item.getItemId() == 9){
            // Open image / link in new tab
            extraString = getUrlFromTabController();
            // An empty hit-test URL opens no tab.
            if(!Strings.isNullOrEmpty(extraString)){
                newTabForUrl(extraString, false, false);
            }
        }
        else if(item.getItemId() == 10){
            // Open image in new background tab
            extraString = getUrlFromTabController();
            if(!Strings.isNullOrEmpty(extraString)){
                newTabForUrl(extraString, true, false);
            }
        }
        else if(item.getItemId() == 3){
            // The current page goes out to another browser only after UrlUtils.hideUrls and only
            // when it is not on a home or search domain, with the leave prompt when it applies.
            String currentpage = UrlUtils.hideUrls(tabController.getCurrentFocusedTabWebview().getUrl());

            if(UrlUtils.findDomainInList(currentpage, HOME_DOMAINS) || UrlUtils.findDomainInList(currentpage, SEARCH_DOMAINS)){
                Toast.makeText(getApplicationContext(), R.string.unable_to_open_in_default, Toast.LENGTH_SHORT).show();
                return false;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(currentpage));
            confirmedStartActivity(intent, getString(R.string.no_browser));
        } else if(item.getItemId() == 2){
            String url = tabController.getCurrentFocusedTabWebview().getUrl();
            menuShareUrl(url);
        } else if(item.getItemId() == 4){
            setClipboard(getUrlFromTabController());
        } else if(!getString(R.string.copy_text).equals(String.valueOf(item.getTitle()))){
            // Perhaps a submenu or something, let the default handler handle it
            return false;
        } else {

            // Reached only for the copy-text item; before API 14 text selection is started through
            // the WebView method emulateShiftHeld by reflection, and any failure is printed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                Log.d(TAG, "Select and copy for Android below 4.0");
                // Simulate shift for old versions to start text selection
                try {
                    Method m = WebView.class.getMethod("emulateShiftHeld");
                    m.invoke(tabController.getCurrentFocusedTabWebview());
                    String fallbackCopymsg = getString(R.string.select_text_for_copy_old);
                    Toast.makeText(getBaseContext(), fallbackCopymsg, Toast.LENGTH_LONG).show();
                } catch (Exception e) {// no such method or other Exception
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "Select and copy for Android 4.0 AND ABOVE");
                String fallbackCopymsg = getString(R.string.select_text_for_copy_new);
                Toast.makeText(getBaseContext(), fallbackCopymsg, Toast.LENGTH_LONG).show();
                // From API 14 only a hint is shown, and the next context menu is swallowed once.
                forceContextmenuReturn = true;
            }
        }
        return true;
    }

    /**
     * Returns the extra of the focused WebView's hit test, or an empty string when it is null,
     * empty or a null pointer occurs on the way.
     */
    private String getUrlFromTabController() {
        try {
            HitTestResult result = tabController.getCurrentFocusedTabWebview().getHitTestResult();
            String extraString = result.getExtra();
            if (Strings.isNullOrEmpty(extraString))
                return "";
            return extraString;
        } catch (NullPointerException e) {
            Log.e(Inbrowser.class.getName(), "Error getting URL from tab controller.", e);
        }
        return "";
    }

    public void setClipboard(String toCopy) {
        try {
            // Shows a copied snack on success and the unable-to-copy snack on any exception.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(toCopy);
            Utils.showSnackBar(getString(R.string.url_copied), Snackbar.LENGTH_SHORT, null);
        } catch (Exception e) {
            Utils.showSnackBar(getString(R.string.unable_to_copy_url), Snackbar.LENGTH_SHORT, null);
        }
    }

    private void createShareIntent(String url) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_TEXT, url);
        // Shares as plain text through confirmedStartActivity, so the leave prompt can appear;
        // Share is the toast text if no app can receive it.
        confirmedStartActivity(i, "Share");
    }

    // Build home URL and SEARCH parameter
    public void buildHomeUrl() {
        Uri.Builder homeUrlBuilder = Uri.parse(HOME_URL_BASE).buildUpon();

        if (!PreferencesHandler.getInstance().getprefJS()) {
            homeUrlBuilder.appendQueryParameter("js", "0");
        }

        homeUrlBuilder
                .appendQueryParameter("engine",
                        PreferencesHandler.getInstance().getPrefSearchEngine());

        // A pending query is added once and then reset, so later builds do not repeat it.
        if (SEARCH_PARAMETER != "") {
            homeUrlBuilder.appendQueryParameter("q", SEARCH_PARAMETER);
            SEARCH_PARAMETER = "";
        }

        if (PreferencesHandler.getInstance().getprefSafesearch())
            homeUrlBuilder.appendQueryParameter("safesearch", "1");

        if (!PreferencesHandler.getInstance().prefGeneraltrends())
            homeUrlBuilder.appendQueryParameter("nt", "1");

        homeUrlBuilder.appendQueryParameter("gl", Utils.getCountryFromCustomLocale(PreferencesHandler.getInstance().getCustomUserLocale()));

        HOME_URL = homeUrlBuilder.build().toString();
    }

    public int getVersion() {
        int v = 0;
        try {
            // Returns 0 when the package cannot be found.
            v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Version stays 0
        }
        return v;
    }

    public void onFullScreenChange(final boolean fullscreen) {
        // Each branch sets one flag and clears the opposite one, so the window never keeps both.
        if (fullscreen) {
            Log.d(TAG, "Enabling full screen");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            Log.d(TAG, "Disabling full screen");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void menuCopyUrl(String currentPage) {
        // The URL is passed through UrlUtils.hideUrls first, and pages on home or search domains
        // are refused with a snack.
        currentPage = UrlUtils.hideUrls(currentPage);

        if(UrlUtils.findDomainInList(currentPage, HOME_DOMAINS) || UrlUtils.findDomainInList(currentPage, SEARCH_DOMAINS)){
            Utils.showSnackBar(getString(R.string.unable_to_copy_url), Snackbar.LENGTH_SHORT, null);
            return;
        }
        setClipboard(currentPage);
    }

    public void menuShareUrl(String currentPage) {
        currentPage = UrlUtils.hideUrls(currentPage);
        // Same domain rule as copying; allowed pages go to createShareIntent.
        if(UrlUtils.findDomainInList(currentPage, HOME_DOMAINS) || UrlUtils.findDomainInList(currentPage, SEARCH_DOMAINS)){
            Utils.showSnackBar(getString(R.string.unable_to_share), Snackbar.LENGTH_SHORT, null);
            return;
        }
        createShareIntent(currentPage);
    }

    // Start menu

    public void gotoStartUrl() {
        Utils.setCustomLogEvent("StartPage", new HashMap<String, String>() {{
            put("Action", "Started");
        }});

        // Rebuilding here picks up preference changes and a pending query before the start page
        // opens in the current tab.
        buildHomeUrl(); // Always build home URL before using it
        tabController.openUrlInCurrentTab(HOME_URL);
        topbarController.setText(""); // Clear the search input
    }

    public void gotoPreferences() {
        FragmentUtils.showFragment("InBrowserFragment", SettingsFragment.newInstance(), false,
            getSupportFragmentManager(), R.anim.scale_and_fade_in, R.anim.scale_and_fade_out, getApplicationContext());
    }

    public void gotoDownloads() {
        // Without write permission only the request is made; the downloads view opens on a later
        // call once permission is granted.
        if (!PermissionUtil.hasSelfPermission(this, PermissionUtil.WRITE_EXTERNAL_STORAGE_PERMISSION)) {
            PermissionUtil.requestDownloadPermissions(this);
        } else {
            FragmentUtils.showFragment("InBrowserDownloadFragment", DownloadsFragment.newInstance(getDownloadPath()),
                false, getSupportFragmentManager(), R.anim.scale_and_fade_in, R.anim.scale_and_fade_out, getApplicationContext());
        }
    }

    /**
     * With Terminator on and downloads running, a prompt warns that they will be cancelled;
     * otherwise FALSE shows the leave prompt and TRUE exits at once.
     */
    public void confirmedExit(final Boolean withTerminaton) {
        if (Terminator.isEnabled() && DownloadAsyncTask.getNumberOfDownloadsRunning() > 0) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(Inbrowser.this);
            builder.title(getString(R.string.leaving_inbrowser_title, getResources().getString(R.string.app_name)));
            builder.content(R.string.current_downloads_will_be_canceled);
            builder.positiveText(R.string.ok);
            builder.negativeText(R.string.cancel);

            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    exit();
                }
            });

            builder.show();
        } else if (!withTerminaton) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(Inbrowser.this);
            builder.title(getString(R.string.leaving_inbrowser_title, getResources().getString(R.string.app_name)));
            builder.content(getString(R.string.leaving_inbrowser, getResources().getString(R.string.app_name)));
            builder.positiveText(R.string.ok);
            builder.negativeText(R.string.cancel);

            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    exit();
                }
            });

            builder.show();
        } else {
            exit();
        }
    }

    public void gotoChangelog() {
        // Same changelog paths as rebuildHomeURL, opened in a new foreground tab.
        String changelogURL;
        if (browserVersion == BrowserVersion.Version.BETA) {
            changelogURL = HOME_URL_BASE + "/changelogbeta";
        } else if (browserVersion == BrowserVersion.Version.POCKETBROWSER) {
            changelogURL = HOME_URL_BASE + "/changelogpb";
        } else {
            changelogURL = HOME_URL_BASE + "/changelog";
        }

        Utils.setCustomLogEvent("Changelog", new HashMap<String, String>() {{
            put("Action", "Visited");
        }});

        newTabForUrl(changelogURL, false, false);
    }

    private void exit() {
        Log.d(TAG, "Hard exit, clear and end.");

        // Receivers are cleared before any history or cache work.
        ReadURLBroadcastReciever.clearRecivers(this);

        // POCKETBROWSER in incognito clears history and has Terminator clear the cache; otherwise
        // it turns Terminator off and only finishes, returning before the block below.
        if (browserVersion == BrowserVersion.Version.POCKETBROWSER) {
            Log.d(TAG, "It's PB!");
            if (PreferencesHandler.getInstance().getpb_incognito()) {
                Log.d(TAG, "PB: incognito active, nuke");
                historyHandler.clearHistory();

                Terminator.setEnabled(true);
                Terminator.clearCache(Inbrowser.this, true);
            } else {
                Log.d(TAG, "PB: incognito INactive, just silently quit");
                Terminator.setEnabled(false);
                finish();
                return;
            }
        } else if (!PreferencesHandler.getInstance().getprefBackground()) {
            historyHandler.clearHistory();
        }

        // The browser is killed only when tabs are kept and no delay is set; in every other case
        // Terminator is turned on and clears the cache.
        if (PreferencesHandler.getInstance().getprefBackground() && !(PreferencesHandler.getInstance().getprefBackground() && PreferencesHandler.getInstance().getRibDelay() > 0)) {
            Terminator.killBrowser(Inbrowser.this);
        } else {

            Terminator.setEnabled(true);
            Terminator.clearCache(Inbrowser.this, true);
        }
    }

    public void gotoSupport(){
        newTabForUrl("http://homepage.example/support.jsp", false, false);
    }

    public void gotoTorFaq(){
        // POCKETBROWSER opens the public Tor check page, other versions the home site's Tor FAQ.
        if(browserVersion == BrowserVersion.Version.POCKETBROWSER) {
            newTabForUrl("https://check.torproject.org/", false, false);
        } else {
            newTabForUrl("https://homepage.example/torfaq", false, false);
        }
    }

    private void toggleTabMenu(View v) {
        // The tabs button closes the right drawer if it is open; otherwise it closes the left one
        // and opens the right.
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    private void toogleMenu() {
        // The menu key toggles the left drawer the same way, closing the right one first.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {

            // Close open drawer if any open
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }

            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    public static void closeMenus() {
        // Uses the static drawer, so it needs onCreate to have run at least once.
        drawerLayout.closeDrawer(Gravity.LEFT);
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }


    public TabController getTabController() {
        return tabController;
    }


    public static String getDownloadPath() {
        return downloadPath;
    }

    public static DownloadHandler getDownloadhandler() {
        return downloadHandler;
    }


    public void showTabListUi() {
        // Shows the tab list and its footer buttons and hides the tab history list, its back
        // button and header; showTabListHistoryUi does the opposite.
        View tabsList = this.findViewById(R.id.tabslist);
        View newTabButton = this.findViewById(R.id.newtab);
        View reloadButton = this.findViewById(R.id.reloadbutton);
        View backButton = this.findViewById(R.id.backbutton);
        View forwardButton = this.findViewById(R.id.forwardbutton);

        tabsList.setVisibility(View.VISIBLE);
        newTabButton.setVisibility(View.VISIBLE);
        reloadButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        forwardButton.setVisibility(View.VISIBLE);

        View tabsHistoryList = this.findViewById(R.id.tabsHistoryList);
        View tabsHistoryListUp = this.findViewById(R.id.tabHistoryBackButton);
        LinearLayout tabsHistoryListHeader = (LinearLayout) this.findViewById(R.id.tabsHistoryListHeader);

        tabsHistoryList.setVisibility(View.GONE);
        tabsHistoryListUp.setVisibility(View.GONE);
        tabsHistoryListHeader.setVisibility(View.GONE);
    }

    public void showTabListHistoryUi() {

        View tabsList = this.findViewById(R.id.tabslist);
        View newTabButton = this.findViewById(R.id.newtab);
        View reloadButton = this.findViewById(R.id.reloadbutton);
        View backButton = this.findViewById(R.id.backbutton);
        View forwardButton = this.findViewById(R.id.forwardbutton);

        tabsList.setVisibility(View.GONE);
        newTabButton.setVisibility(View.GONE);
        reloadButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        forwardButton.setVisibility(View.GONE);

        View tabsHistoryList = this.findViewById(R.id.tabsHistoryList);
        View tabsHistoryListUp = this.findViewById(R.id.tabHistoryBackButton);
        LinearLayout tabsHistoryListHeader = (LinearLayout) this.findViewById(R.id.tabsHistoryListHeader);

        // When tabs are not kept or a delay is set, the header title switches to the incognito
        // history text; otherwise the layout's title stays.
        if (!PreferencesHandler.getInstance().getprefBackground() || PreferencesHandler.getInstance().getRibDelay() != 0) {

            TextView activeHeaderText = (TextView) this.findViewById(R.id.tabsHistoryListHeaderTitle);
            activeHeaderText.setText(getResources().getString(R.string.tab_history_incognito));
        }

        tabsHistoryList.setVisibility(View.VISIBLE);
        tabsHistoryListUp.setVisibility(View.VISIBLE);
        tabsHistoryListHeader.setVisibility(View.VISIBLE);
    }

    public void tabHistoryBackButtonClick(View v) {
        // Returns from the tab history view to the plain tab list.
        this.showTabListUi();
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        Log.d(TAG, "lang: " + PreferencesHandler.getInstance().getprefLanguage());
        // Runs before onCreate, so languageToLoad is set before anything in onCreate reads it;
        // auto uses the device locale string, such as en_US.
        if (!PreferencesHandler.getInstance().getprefLanguage().equals("auto")) {
            languageToLoad = PreferencesHandler.getInstance().getprefLanguage();
        } else {
            languageToLoad = Locale.getDefault().toString();
        }

        Log.d(TAG, "setting lang: " + languageToLoad);

        Locale locale;

        // zh_TW maps to traditional Chinese and other zh values to CHINA; pt keeps its region, so
        // pt_BR gives pt and BR; anything else keeps only the first two letters, so en_US gives
        // en.
        if (languageToLoad.equals("zh_TW")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (languageToLoad.startsWith("zh")) {
            locale = Locale.CHINA;
        } else if (languageToLoad.startsWith("pt")) {
            locale = new Locale(languageToLoad.substring(0, 2), languageToLoad.substring(3, 5));
        } else {
            locale = new Locale(languageToLoad.substring(0, 2));
        }

        // Fonts from Calligraphy are wrapped first, then the locale wrapper, and the result
        // becomes the base context.
        super.attachBaseContext(ContextWrapper.wrap(CalligraphyContextWrapper.wrap(newBase), locale));
    }

    public static ArrayList<SearchEngine> getSearchEngines() {
        return searchEngines;
    }

    public static SearchEngine getSearchDefaultEngine(){
        // Returns the engine with key default, or null when none exists, as before
        // setupSearchEngines has run.
        for (SearchEngine engine : getSearchEngines()){
            if(engine.getKey().equals("default"))
                return engine;
        }
        return null;
    }

    public TabListAdapter getTabListAdapter() {
        return tabListAdapter;
    }
}
