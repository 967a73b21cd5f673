/*
 * Hosts the browser's main screen. It wires the header toolbar, the tab drawer, the WebView
 * container, the onboarding pager, voice search, and the menu and clear-data dialogs, and it
 * implements the listener interfaces that the web view, settings, tabs and suggestion views call
 * back into. Most state lives in MainViewModel: the activity observes its live data and several
 * preference-backed live data, then switches the UI between a start-page look (transparent header
 * and status bar, search layout shown) and a browsing look (primary color, WebView container
 * shown). onCreate must run before anything else, because it fills the lateinit binding,
 * preferences, dialogs and receiver that the other methods read. onDestroy undoes its
 * registrations.
 */
package com.sylemex.main.view.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.TextUtils
import android.util.Log
import android.view.ContextMenu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatButton
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sylemex.core.context.AppContextHolder
import com.sylemex.logging.AppLogger
import com.sylemex.main.TorUtils
import com.sylemex.main.data.preferences.booleanLiveData
import com.sylemex.main.databinding.MainBinding
import com.sylemex.main.view.bookmarks.BookmarksFragment
import com.sylemex.main.view.lifecycle.AppLifecycleListener
import com.sylemex.main.view.navigation.NavigationStateHandler
import com.sylemex.main.view.settings.SettingsFragment
import com.sylemex.main.view.shortcuts.ShortcutHelper
import com.sylemex.main.view.suggestions.SuggestionsView
import com.sylemex.main.view.tabs.TabsFragment
import com.sylemex.main.view.webview.WebViewHelper
import com.sylemex.main.viewmodel.files.FileViewModel
import com.sylemex.main.viewmodel.main.MainViewModel
import com.sylemex.main.viewmodel.main.OnboardingAdapter
import com.sylemex.main.viewmodel.orbot.OrbotViewModel
import com.sylemex.main.viewmodel.settings.SettingsViewModel
import com.sylemex.webview.DownloadListener
import com.sylemex.webview.FullscreenListener
import com.sylemex.webview.WebViewListener
import info.guardianproject.netcipher.proxy.OrbotHelper
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import kotlinx.android.synthetic.main.activity_main.viewPager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nu.draranor.inbrowser.R
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

/**
 * Every listener interface is implemented here, so views and helpers call back into this one
 * activity instance rather than into separate callback objects.
 */
class MainActivity : AppCompatActivity(), SuggestionsView.SuggestionListener, SettingsFragment.Listener,
    NavigationStateHandler.Listener, MainNavigationListener, WebViewListener, DownloadListener,
    FullscreenListener, AppLifecycleListener.OrientationListener, OnboardingAdapter.SkipListener,
    OnboardingAdapter.ClickListener {

    /**
     * Set to true by the first onboarding button press and then read when that button's enabled
     * state is computed.
     */
    var onboardingStarted: Boolean = false

    private lateinit var binding : MainBinding

    val mainViewModel : MainViewModel by viewModels()

    private val orbotViewModel : OrbotViewModel  by viewModels()

    val settingsViewModel : SettingsViewModel by viewModels()

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private lateinit var preferences : SharedPreferences

    /**
     * The menu dialog, built from meni_layout in onCreate. hideSearchFieldsAndBar reads its back
     * and forward buttons, so the dialog must exist before the header menu is clicked.
     */
    private lateinit var dialog: Dialog

    private lateinit var dialogClearAllData: Dialog

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy, so it only
     * receives broadcasts from inside this process while the activity exists.
     */
    private lateinit var nukeReceiver: BroadcastReceiver

    /**
     * Computed once in onCreate from the default locale. It decides which arrow drawables the
     * menu's back and forward buttons get. A locale change while running only updates it when the
     * activity is recreated.
     */
    private var isRtl: Boolean = false
    private lateinit var drawerToggle: ActionBarDrawerToggle

    lateinit var speechRecognizer: SpeechRecognizer

    /**
     * Created with the activity so the same instance can be both the drawer's fragment and a
     * drawer listener in onCreate.
     */
    private val tabsFragment = TabsFragment()
    private val bookmarksFragment = BookmarksFragment()
    private val shortcutHelper =ShortcutHelper()
    private val webViewHelper = WebViewHelper()
    private val navigationStateHandler = NavigationStateHandler()
    private val appBarBehavior = AppBarLayoutBehavior()
    companion object {
        const val initialPage = 0

        @JvmStatic
        fun getNavigationBarHeight (context: MainActivity): Int {
            val orientation = context.resources.configuration.orientation
            val resourceName: String =
                if (orientation == Configuration.ORIENTATION_PORTRAIT) "navigation_bar_height" else "navigation_bar_height_landscape"
            val resourceId = context.resources.getIdentifier(resourceName, "dimen", "android")
            return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
        }

        @JvmStatic
        fun openUrl(context: MainActivity, url: String, popBackStack: Boolean) {
            context.hideHeaderKeyboard()
            if (popBackStack) {
                context.loadDefaultTab()
            }
            context.mainViewModel.loadUrl(url)
        }
    }

    /**
     * Wraps the base context in ViewPumpContextWrapper so view inflation goes through ViewPump and
     * its Calligraphy interceptor, which sets the default font. The lifecycle listener is attached
     * here as well as in onPause and onResume, so orientation callbacks reach this activity.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) })
        AppLifecycleListener.getInstance(this)?.attach(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Observed before super.onCreate so FLAG_SECURE follows the secure-mode setting (default
        // true) from the start. While set, the window content is excluded from screenshots and
        // non-secure displays.
        settingsViewModel.settingsStore.sharedPreferences
            .booleanLiveData("setting_secure_app_mode", true)
            .observe(this) { secure ->
                if (secure) {
                    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        // requestFeature is only accepted before the window gets its content, which is why it
        // comes before setContentView further down.
        window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        super.onCreate(savedInstanceState)
        binding = MainBinding.inflate(layoutInflater)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        isRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
        // Once "onboarding_shown" is true the pager is skipped. Otherwise the onboarding layout is
        // shown in place of the browser layout until hideOnboarding swaps them back.
        if (preferences.getBoolean("onboarding_shown", false)) {
            hideOnboarding()
        } else {
            binding.viewPager.adapter = OnboardingAdapter(this)
            binding.viewPager.isUserInputEnabled = true
            (binding.viewPager.adapter as OnboardingAdapter).skipEvent = this
            (binding.viewPager.adapter as OnboardingAdapter).clickEvent = this
            // The mediator only creates one dot per pager page; the empty configure lambda gives
            // the tabs no text or icons.
            TabLayoutMediator(binding.tabDots, binding.viewPager) { _, _ -> }.attach()
            // The page dots only show the position, touching them does nothing
            val tabStrip = binding.tabDots.getChildAt(0) as LinearLayout
            for (i in 0 until tabStrip.childCount) {
                tabStrip.getChildAt(i).setOnTouchListener { _, _ -> true }
            }
            binding.onBoardingLayout.visibility = View.VISIBLE
            binding.baseCoordinatorLayout.visibility = View.GONE
        }
        // The menu dialog is cancelable and has no dim behind it, so the page stays fully visible
        // while it is open.
        dialog = Dialog(this)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.meni_layout)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialogClearAllData = Dialog(this)
        dialogClearAllData.setCancelable(true)
        dialogClearAllData.setContentView(R.layout.clear_data_dialog)
        dialogClearAllData.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Makes Roboto-Regular the default font for text views inflated through the
        // ViewPump-wrapped context, unless a view gives its own fontPath attribute.
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts/Roboto-Regular.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
        )
        // The tabs fragment is added to the drawer container once here; it is not re-added on
        // later calls.
        supportFragmentManager.beginTransaction()
            .add(R.id.tabsFragmentContainerView, tabsFragment)
            .commit()
        setSupportActionBar(binding.headerView)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // An anonymous subclass with nothing overridden; it is built this way so the toggle can be
        // added as a drawer listener and synced below.
        drawerToggle = object : ActionBarDrawerToggle(
            this, binding.drawerLayout, binding.headerView,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        ) {}
        binding.drawerLayout.addDrawerListener(drawerToggle)
        // The tabs fragment also receives drawer open and close events, next to the toggle that
        // animates the home icon.
        binding.drawerLayout.addDrawerListener(tabsFragment)
        drawerToggle.syncState()
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.burger_rounded)
        // Turning suggestions off hides the view at once. Turning them on only allows
        // updateSearchUi to show the view on later text changes.
        mainViewModel.browserStore.sharedPreferences
            .booleanLiveData("setting_google_search_suggestions", false)
            .observe(this) { enabled ->
                if (!enabled) {
                    binding.suggestionsView.visibility = View.GONE
                }
            }
        // Invalidating the options menu lets it be rebuilt whenever the delete-on-background
        // setting changes.
        mainViewModel.browserStore.sharedPreferences
            .booleanLiveData("setting_delete_data_on_background", false)
            .observe(this) { invalidateOptionsMenu() }
        settingsViewModel.themeLiveData().observe(this) { mode ->
            AppCompatDelegate.setDefaultNightMode(mode)
        }
        // The hide-toolbars gesture setting (default true) switches whether appBarBehavior lets
        // the app bar scroll away with the page.
        settingsViewModel.settingsStore.sharedPreferences
            .booleanLiveData("setting_hide_toolbars_gesture", true)
            .observe(this) { enabled -> appBarBehavior.scrollEnabled = enabled }
        val webViewContainer = binding.webViewContainerView
        // Each emitted WebView replaces whatever the container held, so it only ever shows one
        // WebView. Pull-to-refresh is then wired to the tab that is now current.
        mainViewModel.webViewLiveData().observe(this) { webView ->
            webViewContainer.removeAllViews()
            webViewContainer.addView(webView)
            setupPullToRefresh()
        }
        // A null outline provider gives the app bar no outline, so it casts no elevation shadow.
        binding.appBarLayout.outlineProvider = null
        // The behavior is set on the CoordinatorLayout params and the params are reassigned, so
        // the layout picks up the custom behavior.
        val appBarParams = binding.appBarLayout.layoutParams as CoordinatorLayout.LayoutParams
        appBarParams.behavior = appBarBehavior
        binding.appBarLayout.layoutParams = appBarParams
        binding.headerView.resetSearchField()
        // A search key press goes through openUrl with popBackStack true, so a new tab is opened
        // first when there is no tab for the current URL.
        binding.headerView.setOnSearchKeyListener { text -> openUrl(this, text, true) }
        binding.headerView.setOnSearchTextChangedListener { text -> updateSearchUi(text) }
        // The navigation icon toggles the tabs drawer. The animate flag true gives the slide
        // animation both ways.
        binding.headerView.setNavigationOnClickListener {
            if (binding.drawerLayout.isDrawerOpen(binding.tabsFragmentContainerView)) {
                binding.drawerLayout.closeDrawer(binding.tabsFragmentContainerView, true)
            } else {
                binding.drawerLayout.openDrawer(binding.tabsFragmentContainerView, true)
            }
        }
        // Dismissing the menu dialog also hides the header keyboard.
        dialog.setOnDismissListener { hideHeaderKeyboard() }
        // The back and forward buttons in the menu are refreshed from the current history just
        // before the dialog is shown.
        binding.headerView.setOnMenuClickListener {
            hideSearchFieldsAndBar()
            dialog.show()
        }
        binding.orbotView.bind(orbotViewModel, this)
        setupPullToRefresh()
        // A local broadcast with the "notification_nuke_all_action" action does a hard data wipe
        // (nukeData(true)) and then resets the header to the home screen look.
        nukeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                mainViewModel.nukeData(true)
                applyHomeScreenTheme()
            }
        }
        val filter = IntentFilter()
        filter.addAction("notification_nuke_all_action")
        LocalBroadcastManager.getInstance(this).registerReceiver(nukeReceiver, filter)
        // Removes itself on the first pre-draw pass and returns true, so that first frame is drawn
        // unchanged.
        binding.baseCoordinatorLayout.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                binding.baseCoordinatorLayout.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })
        // Tapping the type surface moves focus into the header's search field.
        binding.typeSurface.setOnClickListener {
            binding.headerView.binding.searchEditText.requestFocus()
        }
        // The recognizer is created once per activity and released in onDestroy. speechIntent asks
        // for free-form speech in the default locale.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
        val speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
        speechRecognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}

            override fun onBeginningOfSpeech() {}

            override fun onRmsChanged(rmsdB: Float) {}

            override fun onBufferReceived(buffer: ByteArray?) {}

            override fun onEndOfSpeech() {}

            override fun onError(error: Int) {}

            override fun onResults(results: Bundle?) {
                // Only the first recognition candidate is used. A null bundle, a missing list or
                // an empty list ends the callback without loading anything.
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: return
                openUrl(this@MainActivity, text, true)
            }

            override fun onPartialResults(partialResults: Bundle?) {}

            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        // Listens while the microphone is held down
        binding.imageMicrophone.setOnTouchListener { _, event ->
            when (event.action) {
                // ACTION_DOWN starts listening and ACTION_UP stops it. Returning true consumes
                // every event, including ones not handled here.
                MotionEvent.ACTION_DOWN -> speechRecognizer.startListening(speechIntent)
                MotionEvent.ACTION_UP -> speechRecognizer.stopListening()
            }
            true
        }
        hideHeaderKeyboard()
        // Open tabs are restored before the launch intent is looked at, so a link from that intent
        // loads after restoration.
        mainViewModel.restoreTabs(this)
        val launchIntent = intent
        // For an ACTION_VIEW launch, the data string is read on the IO dispatcher, and openUrl is
        // then posted back to the main thread because it touches views. When the intent has no
        // data, nothing is loaded.
        if (Intent.ACTION_VIEW == launchIntent.action) {
            lifecycleScope.launch(Dispatchers.IO) {
                val url = launchIntent.dataString ?: return@launch
                withContext(Dispatchers.Main) {
                    openUrl(this@MainActivity, url, true)
                }
            }
        }
        // setContentView runs only after the binding's views are fully configured.
        setContentView(binding.root)
        binding.headerView.setOnTabsClickListener {
            binding.drawerLayout.openDrawer(binding.tabsFragmentContainerView, true)
        }
        // Overrides the dark primary status bar set at the start of onCreate; applyHomeScreenTheme
        // below then sets the final color.
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        // Only the tab that is selected at this point gets its loading state observed; each change
        // recolors the toolbar.
        mainViewModel.tabManager.selectedTab()?.loadingState()?.observe(this) { updateToolbarColor() }
        Log.d("URL", mainViewModel.currentUrl().toString())
        // Each URL change re-runs onTabSelected, which picks the start page or browsing look from
        // the new URL.
        mainViewModel.urlLiveData.observe(this) { onTabSelected() }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        applyHomeScreenTheme()
    }

    public override fun onPause() {
        super.onPause()
        // The keyboard is hidden whenever the activity leaves the foreground.
        hideHeaderKeyboard()
        AppLifecycleListener.getInstance(this)?.attach(this)
    }

    /**
     * Loads the ad block list if enabled and makes sure the Tor process is running when Orbot is enabled.
     */
    override fun onStart() {
        val viewModel = mainViewModel
        // The ad blocker setting defaults to true, so the block list loads unless the user turned
        // it off.
        if (viewModel.browserStore.sharedPreferences.getBoolean("setting_ad_blocker", true)) {
            viewModel.browserStore.loadAdBlockList(null)
        }
        if (orbotViewModel.orbotStore.isOrbotEnabled()) {
                OrbotHelper.get(orbotViewModel.context)
                // The binary path is built from filesDir's grandparent. For example, a filesDir of
                // /data/data/pkg/files gives /data/data, and then
                // /data/data/org.torproject.android/app_bin/tor.
                val dataDir: File = orbotViewModel.context.filesDir
                val bin_command: String =
                    dataDir.parentFile.parentFile.absolutePath + "/org.torproject.android/app_bin/tor"
                try {
                    // A process id of -1 means no running process was found, so the command is
                    // run. Any exception from the lookup leads to one direct attempt to run it.
                    val pid: Int = TorUtils.findProcessId(bin_command)
                    if (pid == -1) {
                        TorUtils.runCommand(bin_command)
                    }
                } catch (e: Exception){
                    try {
                        TorUtils.runCommand(bin_command)
                    } catch (e2: Exception){
                        // If the second attempt also fails, the command path is logged URL-encoded
                        // together with the exception.
                        Log.e("TorUtils", "Unable to get proc id for command: " + URLEncoder.encode(bin_command), e2)

                    }

                }

        }
        super.onStart()
    }


    override fun onResume() {
        super.onResume()
        AppLifecycleListener.getInstance(this)?.attach(this)
    }

    override fun onDestroy() {
        AppLogger.handler.logger.info("logFlush")
        val viewModel = mainViewModel
        // When delete-data is enabled, the view model's data is cleared as the activity is
        // destroyed.
        if (viewModel.isDeleteDataEnabled()) {
            viewModel.clearData()
        }
        speechRecognizer.destroy()
        // Balances the register call in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nukeReceiver)
        super.onDestroy()
    }

    /**
     * Colors the toolbar for browsing, or makes it transparent on an empty home screen.
     */
    override fun updateToolbarColor() {
        // The transparent start-page look needs two things: no back history and an unset or empty
        // home screen setting. In every other case the method falls through to the primary-colored
        // browsing look.
        if (!mainViewModel.canGoBack()) {
            if (preferences.getString("setting_home_screen", "").isNullOrEmpty()) {
                binding.headerView.setBackgroundColor(resources.getColor(android.R.color.transparent))
                window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
                binding.headerView.applyStartPageStyle()
                binding.headerView.showStartPageControls()
                return
            }
        }
        binding.headerView.setBackgroundColor(resources.getColor(R.color.colorPrimary))
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        binding.headerView.showBrowsingControls()
        binding.headerView.applyBrowsingStyle()
    }

    /**
     * Marks the downloaded file as closed when its viewer returns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Opening file from downloads
        if (requestCode == 9001) {
            // 9001 is the request code that openDownloadedFile passes to startActivityForResult.
            // When that viewer returns, the file state moves from OPEN to CLOSING, whatever the
            // result code.
            mainViewModel.fileState = MainViewModel.FileState.CLOSING
        }
    }

    /**
     * Goes back in the current tab if possible and updates the toolbar for the new page.
     */
    override fun onBackPressed() {
        // Without back history the default back behavior runs.
        if (mainViewModel.canGoBack()) {
            mainViewModel.goBack()
            showWebViewContainer()
            // canGoBack is checked again after goBack. If the new page has more history the
            // browsing look stays; if it is the first entry the start-page look is applied.
            if (mainViewModel.canGoBack()) {
                binding.headerView.showBrowsingControls()
                binding.headerView.applyBrowsingStyle()
                binding.headerView.setBackgroundColor(resources.getColor(R.color.colorPrimary))
                window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
            } else {
                binding.headerView.showStartPageControls()
                binding.headerView.applyStartPageStyle()
                binding.headerView.setBackgroundColor(resources.getColor(android.R.color.transparent))
                window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
            }
            // The app bar is expanded again, because it may have scrolled away on the previous
            // page.
            binding.appBarLayout.setExpanded(true)
        } else {
            super.onBackPressed()
        }
    }
    /**
     * Closes the drawer with animation only if it is open; otherwise nothing happens.
     */
    override fun closeDrawer() {
        if (binding.drawerLayout.isDrawerOpen(binding.tabsFragmentContainerView)) binding.drawerLayout.closeDrawer(binding.tabsFragmentContainerView, true)
    }

    /**
     * The dialog shows the intercepted URL and has only a dismiss button, so it informs without
     * letting the request go on.
     */
    fun showInterceptDialog(url: String) {
        val dlg = AlertDialog.Builder(this).create()
        dlg.setTitle(getString(R.string.information))
        dlg.setMessage(getString(R.string.intercept_clear_http_request, url))
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.done)) { _, _ -> }
        dlg.show()
    }

    /**
     * Unlike refreshHomeScreen, this start-page branch hides the search field inside the header
     * while showing the separate search view.
     */
    fun applyHomeScreenTheme() {
        // As in refreshHomeScreen, an unset or empty home screen gets the start page.
        if (preferences.getString("setting_home_screen", "").isNullOrEmpty()) {
            showStartPage()
            binding.headerView.applyStartPageStyle()
            binding.headerView.binding.searchEditText.visibility = View.GONE
            binding.viewSearch.visibility = View.VISIBLE
            binding.headerView.setBackgroundColor(resources.getColor(android.R.color.transparent))
            window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        } else {
            showWebViewContainer()
            binding.headerView.applyBrowsingStyle()
            binding.headerView.showBrowsingControls()
            binding.headerView.setBackgroundColor(getResources().getColor(R.color.colorPrimary))
            window.statusBarColor =
                ContextCompat.getColor(this@MainActivity, R.color.colorPrimary)
        }
    }

    /**
     * Shows the start page when no home screen is set, otherwise the WebView with the browsing theme.
     */
    override fun refreshHomeScreen() {
        // The browsing branch hides the header's edit text, while applyHomeScreenTheme shows the
        // browsing controls instead.
        if (preferences.getString("setting_home_screen", "").isNullOrEmpty()) {
            showStartPage()
            binding.viewSearch.visibility = View.VISIBLE
            binding.headerView.showStartPageControls()
            binding.headerView.applyStartPageStyle()
            binding.headerView.setBackgroundColor(resources.getColor(android.R.color.transparent))
            window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        } else {
            showWebViewContainer()
            binding.headerView.applyBrowsingStyle()
            binding.headerView.setEditTextVisible(false)
            binding.headerView.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            window.statusBarColor =
                ContextCompat.getColor(this@MainActivity, R.color.colorPrimary)
        }
    }

    /**
     * Updates the visibility of the search and suggestion UI depending on if it's in search mode
     * or if it can be in search mode.
     */
    private fun updateSearchUi(url: String?) {
        // Suggestions need three things: the setting on (off by default), the view
        // model agreeing for this text, and the search field focused. They open over the WebView
        // container.
        if (mainViewModel.browserStore.sharedPreferences.getBoolean("setting_google_search_suggestions", false)
            && mainViewModel.shouldShowSuggestions(url) && binding.headerView.isSearchFocused()
        ) {
            // The early return skips the last line, so layoutSuggestions stays visible only in
            // this branch.
            binding.suggestionsView.visibility = View.VISIBLE
            binding.layoutSuggestions.visibility = View.VISIBLE
            showWebViewContainer()
            return
        } else {
            // While suggestions are not shown, a current URL containing "tpinbrowser" brings back
            // the start page. A null URL or any other URL only hides the suggestions.
            if (mainViewModel.currentUrl()?.contains("tpinbrowser") == true) {
                showStartPage()
                binding.suggestionsView.visibility = View.GONE
            } else
                binding.suggestionsView.visibility = View.GONE
        }
        binding.layoutSuggestions.visibility = View.GONE
    }

    override fun handleUrl(url: String) {
        // The lazy viewModels delegate is declared per call, but it resolves through the
        // activity's ViewModelStore, so every call reaches the same FileViewModel.
        val fileViewModel by viewModels<FileViewModel> { defaultViewModelProviderFactory }
        // Plain http downloads are intercepted unless the user allows them
        if (!fileViewModel.settingsStore.allowsClearHttp()
            && url.startsWith("http:", true)
        ) {
            showInterceptDialog(url)
            return
        }
        // The snackbar stays up while file information is looked up and is dismissed in the
        // callback before the result is handed on.
        val snackbar =Snackbar.make(binding.baseCoordinatorLayout, getString(R.string.finding_file_information), Snackbar.LENGTH_LONG)
        snackbar.show()
        fileViewModel.getFileInfo(url) { fileInfo ->
            snackbar.dismiss()
            fileViewModel.onFileInfoReceived(this, fileInfo)
        }
    }


    /**
     * Despite its name, this only updates the menu dialog's back and forward buttons from the
     * current history. It enables or disables each one and picks the drawable. In RTL the arrows
     * are mirrored: an enabled back button shows right_enabled instead of left_enabled.
     */
    fun hideSearchFieldsAndBar() {
        val backButton = dialog.findViewById<ImageView>(R.id.back_btn)
        val forwardButton = dialog.findViewById<ImageView>(R.id.forward_btn)

        if (mainViewModel.canGoBack()) {
            backButton.isEnabled = true
            if (isRtl) backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.right_enabled)) else backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.left_enabled))
        } else {
            backButton.isEnabled = false
            if (isRtl) backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_right_disabled)) else backButton.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_arrow_left_disabled))
        }
        if (mainViewModel.canGoForward()) {
            forwardButton.isEnabled = true
            if (isRtl) forwardButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.left_enabled)) else forwardButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.right_enabled))
        } else {
            forwardButton.isEnabled = false
            if (isRtl) forwardButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_left_disabled)) else forwardButton.setImageDrawable(
                ContextCompat.getDrawable(this,
                    R.drawable.ic_arrow_right_disabled))
        }

    }

    /**
     * Only installs the listener; nothing in this method starts playback. Repeats switch the scale
     * type to CENTER_CROP. The end handler hides the animation, shows the bottom dialog with a
     * dismiss button, and starts an OnboardingPageListener.
     */
    fun startLogoAnimation() {
        // Each call replaces the previous listener on the same animation view.
        binding.animationTornado.removeAllAnimatorListeners()
        binding.animationTornado.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                binding.animationTornado.visibility = View.VISIBLE
                binding.animationTornado.scaleType = ImageView.ScaleType.FIT_END
            }

            override fun onAnimationEnd(animator: Animator) {
                binding.animationTornado.visibility = View.GONE
                binding.dialogBottom.root.visibility = View.VISIBLE
                binding.dialogBottom.btnDismiss.setOnClickListener {
                    binding.dialogBottom.root.visibility = View.GONE
                }
                OnboardingPageListener(this@MainActivity).start()
            }

            override fun onAnimationCancel(animator: Animator) {
                binding.animationTornado.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animator: Animator) {
                binding.animationTornado.visibility = View.VISIBLE
                binding.animationTornado.scaleType = ImageView.ScaleType.CENTER_CROP
            }
        })
    }

    /**
     * A new tab is opened when there is no current tab, or when the view model reports no tab for
     * the current URL.
     */
    fun loadDefaultTab() {
        if (mainViewModel.currentTab() == null || !mainViewModel
                .hasTabFor(mainViewModel.currentUrl())
        ) {
            mainViewModel.openNewTab(this)
        }
    }

    /**
     * Casts the existing layout params to MarginLayoutParams, so views whose params are of another
     * type throw ClassCastException. Assigning layoutParams back makes the view lay out again with
     * the new margins.
     */
    fun View.setViewMargins(left: Int, top: Int, right: Int, bottom: Int) {
        val p = layoutParams as ViewGroup.MarginLayoutParams
        p.setMargins(left, top, right, bottom)
        layoutParams = p
    }

    override fun confirmClearAllData(hard_nuke :Boolean) {
        // With "nuke_dialog" set to false (it defaults to true), the data is wiped at once without
        // asking.
        if (!mainViewModel.settingsStore.sharedPreferences.getBoolean("nuke_dialog", true)) {
            mainViewModel.nukeData(hard_nuke)
            applyHomeScreenTheme()
            binding.headerView.applyStartPageStyle()
            return
        }
        val yesButton: TextView = dialogClearAllData.findViewById<TextView>(R.id.tvYes)
        val yesDontAskAgainButton: TextView = dialogClearAllData.findViewById<TextView>(R.id.tvYes2)
        // Listeners are set again on every call, replacing the previous ones, so each button acts
        // on the hard_nuke value of the latest request.
        yesButton.setOnClickListener {
            dialogClearAllData.dismiss()
            mainViewModel.nukeData(hard_nuke)
            applyHomeScreenTheme()
        }
        yesDontAskAgainButton.setOnClickListener {
            // The don't-ask-again button stores false, so later calls skip the dialog. apply()
            // writes to disk asynchronously.
            mainViewModel.settingsStore.sharedPreferences.edit().putBoolean("nuke_dialog", false).apply()
            dialogClearAllData.dismiss()
            mainViewModel.nukeData(hard_nuke)
            applyHomeScreenTheme()
        }
        dialogClearAllData.show()
        // This registers the logo animation listeners while the dialog is shown.
        startLogoAnimation()
        binding.viewSearch.visibility = View.VISIBLE
    }


    fun setupPullToRefresh() {
        // Without a current tab nothing is wired.
        val tabState = mainViewModel.currentTab() ?: return
        // Refresh starts disabled, and the WebView touch listener below turns it on only at scroll
        // position 0.
        binding.webViewSwipeRefreshLayout.isEnabled = false
        binding.webViewSwipeRefreshLayout.setOnRefreshListener {
            // The refresh reloads whichever tab is current at refresh time, not necessarily the
            // tab wired here, and clears the spinner at once instead of waiting for the load.
            mainViewModel.currentTab()?.webView()?.reload()
            binding.webViewSwipeRefreshLayout.isRefreshing = false
        }
        // Pull to refresh is only possible while the page is scrolled to the top
        tabState.webView().setOnTouchListener { _, _ ->
            binding.webViewSwipeRefreshLayout.isEnabled = tabState.webView().scrollY == 0
            // Returning false leaves the touch to the WebView, so scrolling and taps still work.
            false
        }
    }

    /**
     * Inverse of the onboarding setup in onCreate: the onboarding layout goes and the browser
     * layout comes back.
     */
    fun hideOnboarding() {
        binding.onBoardingLayout.visibility = View.GONE
        binding.baseCoordinatorLayout.visibility = View.VISIBLE
    }

    /**
     * Loads a suggestion pressed in the SuggestionsView.
     */
    override fun onSuggestionSelected(suggestion: String) {
        hideHeaderKeyboard()
        mainViewModel.loadUrl(suggestion)
        // A null live data means there is no current tab to follow; otherwise each change to it
        // recolors the toolbar.
        val tabState = mainViewModel.currentTabLiveData() ?: return
        tabState.observe(this) { updateToolbarColor() }
    }

    /**
     * Puts a suggestion into the search field with the cursor at its end.
     */
    override fun onSuggestionRemoved(suggestion: String) {
        binding.headerView.binding.searchEditText.setText(suggestion)
        binding.headerView.binding.searchEditText.setSelection(suggestion.length)
    }

    /**
     * The video view is sized to fill its parent and added to the coordinator layout over the
     * page. Landscape is forced and the system bars are hidden in sticky immersive mode.
     * pendingOrientationRestore records that this class changed the orientation.
     */
    override fun enterFullscreenVideo(view: View?) {
        view?.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        pendingOrientationRestore = true
        binding.appBarLayout.setExpanded(false)
        binding.headerView.setVisibility(View.GONE)
        binding.baseCoordinatorLayout.addView(view)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    /**
     * Set by enterFullscreenVideo and cleared only when exitFullscreenVideo actually restores
     * portrait.
     */
    private var pendingOrientationRestore = false

    /**
     * Exits the fullscreen video.
     */
    override fun exitFullscreenVideo(view: View?) {
        // FLAG_FULLSCREEN is kept after the video when the fullscreen setting is on.
        if (!settingsViewModel.settingsStore.sharedPreferences.getBoolean("setting_fullscreen", false)) {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        binding.appBarLayout.setExpanded(true)
        binding.headerView.visibility = View.VISIBLE
        binding.baseCoordinatorLayout.removeView(view)
        // Portrait is only requested back when auto-rotate is enabled (ACCELEROMETER_ROTATION
        // equals 1). With auto-rotate off, the flag stays set and the landscape request remains.
        if (pendingOrientationRestore && Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            pendingOrientationRestore = false
        }
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    /**
     * Shows the start page and hides the WebView.
     */
    fun showStartPage() {
        // showStartPage and showWebViewContainer are exact opposites. Between them, exactly one of
        // the swipe-refresh layout and the search layout is visible after either call.
        binding.webViewSwipeRefreshLayout.visibility = View.GONE
        binding.searchLayout.visibility = View.VISIBLE
    }

    /**
     * Updates the visibility of the WebView and StartPage
     */
    fun showWebViewContainer() {
        binding.webViewSwipeRefreshLayout.visibility = View.VISIBLE
        binding.searchLayout.visibility = View.GONE
    }

    fun hideHeaderKeyboard() {
        binding.headerView.hideKeyboard()
    }

    override fun handleExternalIntent(intent : Intent) {
        // Builds and shows the dialog that asks to open the intent in another app. It is a lambda
        // so it can run directly or after the leave-warning dialog.
        val showExternalAppDialog = {
            val resolveInfo =
                baseContext.applicationContext.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            val packageName = resolveInfo?.activityInfo?.packageName
            val dataString: String? = try {
                val decoded = URLDecoder.decode(intent.dataString, "UTF-8")
                // Long data is cut for display: more than 100 characters keeps the first 98 and
                // adds "...". For example, a 150-character URL shows as 101 characters. The same
                // rule is applied to the raw string in both catch branches.
                if (decoded != null && decoded.length > 100) {
                    decoded.substring(0, 98) + "..."
                } else {
                    decoded
                }
            } catch (e: UnsupportedEncodingException) {
                val raw = intent.dataString
                if (raw != null && raw.length > 100) {
                    raw.substring(0, 98) + "..."
                } else {
                    raw
                }
            } catch (iae: IllegalArgumentException) {
                // URLDecoder throws IllegalArgumentException on malformed percent escapes. The
                // cause, when present, goes to Crashlytics, and the undecoded string is shown.
                val cause = iae.cause
                if (cause != null) {
                    FirebaseCrashlytics.getInstance().recordException(cause)
                }
                val raw = intent.dataString
                if (raw != null && raw.length > 100) {
                    raw.substring(0, 98) + "..."
                } else {
                    raw
                }
            }
            if (packageName == null) {
                val dlg = AlertDialog.Builder(this).create()
                dlg.setTitle(getString(R.string.start_activity_title))
                dlg.setMessage(getString(R.string.start_activity_error))
                dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.done)) { _, _ -> }
                dlg.show()
            } else {
                val dlg = AlertDialog.Builder(this).create()
                dlg.setTitle(getString(R.string.start_activity_title))
                dlg.setMessage(getString(R.string.start_activity_body, packageName, dataString))
                dlg.setButton(
                    AlertDialog.BUTTON_POSITIVE, getString(R.string.yes)
                ) { _, _ -> startActivity(intent) }
                dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel)) { _, _ -> }
                dlg.show()
            }
        }
        // With an active session and the leave warning enabled, the user confirms leaving first
        // and only then sees the app dialog. Either check being false goes straight to the app
        // dialog.
        if (mainViewModel.hasActiveSession()
            && mainViewModel.browserStore.isLeaveWarningEnabled()
        ) {
            val dlg = AlertDialog.Builder(this).create()
            dlg.setTitle(getString(R.string.leave_application_title))
            dlg.setMessage(getString(R.string.leave_application_body))
            dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes)) { _, _ -> showExternalAppDialog() }
            dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel)) { _, _ -> }
            dlg.show()
        } else {
            showExternalAppDialog()
        }
    }

    override fun openDownloadedFile(file: File) {
        // OPEN is set before launching; onActivityResult moves it to CLOSING when the viewer
        // returns.
        mainViewModel.fileState = MainViewModel.FileState.OPEN
        // The file is shared through a FileProvider content URI. FLAG_GRANT_READ_URI_PERMISSION
        // lets the receiving app read it without file system access.
        val uri: Uri = FileProvider.getUriForFile(
                baseContext,
                "nu.example.inbrowser.provider", file)
        val type =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.toString()))
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndTypeAndNormalize(uri, type)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        try {
            // Request code 9001 is the one onActivityResult checks. When no app handles the type,
            // a snackbar names the file.
            startActivityForResult(intent, 9001)
        } catch (e: ActivityNotFoundException) {
            Snackbar.make(
                binding.baseCoordinatorLayout, getString(
                    R.string.start_activity_file_error,
                    file.name), Snackbar.LENGTH_LONG
            ).show()
        }
    }

    override fun copyToClipboard(string : String) {
        try {
            val clipboard: ClipboardManager =
                getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // The copied text is used as both the clip label and its content.
            val clip: ClipData = ClipData.newPlainText(string, string)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(
                baseContext,
                getString(R.string.clipboard_success), Toast.LENGTH_LONG
            ).show()
        } catch (ise: IllegalStateException) {
            Toast.makeText(baseContext, getString(R.string.clipboard_failure),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onOnboardingFinished() {
        hideOnboarding()
    }

    override fun onBtnClick() {
        onboardingStarted = true
        val btn: AppCompatButton = binding.viewPager.findViewById<AppCompatButton>(R.id.onboardingBtn)
        // onboardingStarted was set just above, so the button is enabled exactly when the pager is
        // past page 0.
        btn.isEnabled = onboardingStarted && binding.viewPager.currentItem != 0
        // Pages 0 and 1 advance the pager; from page 2 on the onboarding is closed.
        if (binding.viewPager.currentItem < 2) {
            if (binding.viewPager.currentItem == 0) {
                // Plays the rest of the intro animation once before moving on
                lifecycleScope.launch {
                    val animationView = binding.viewPager.findViewById<LottieAnimationView>(R.id.animationView)
                    animationView.addAnimatorListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            binding.viewPager.setCurrentItem(binding.viewPager.currentItem + 1, true)
                        }
                    })
                    // The start frame scales the current progress by 128 and then 1.1, capped at
                    // 128. For example, progress 0.5 gives 70, and progress 0.95 gives 133, which
                    // is capped to 128.
                    var startFrame = (binding.viewPager.findViewById<LottieAnimationView>(R.id.animationView).progress * 128 * 1.1).toInt()
                    if (startFrame > 128) {
                        startFrame = 128
                    }
                    binding.viewPager.findViewById<LottieAnimationView>(R.id.animationView).setMinAndMaxFrame(startFrame, 128)
                    // repeatCount 0 plays the clipped range once, so onAnimationEnd fires and the
                    // page advances.
                    binding.viewPager.findViewById<LottieAnimationView>(R.id.animationView).repeatCount = 0
                    binding.viewPager.findViewById<LottieAnimationView>(R.id.animationView).playAnimation()
                }
            } else {
                binding.viewPager.setCurrentItem(viewPager.currentItem + 1, true)
            }
        } else {
            hideOnboarding()
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        // The view is cast to WebView, so the menu is only meant for views of that type. Without a
        // hit result or its extra string, no items are added.
        val webView = v as WebView
        val result: WebView.HitTestResult = webView.hitTestResult ?: return
        val url: String = result.extra ?: return
        // Hit types map to menu kinds. Images with and without an anchor share HTML_IMAGE, and
        // plain links are HTML_SRC. Edit text maps to TEXT, which, like any type that falls to the
        // final branch, adds no items.
        val openType: MainViewModel.OrbotManagerType = when (result.type) {
            WebView.HitTestResult.IMAGE_TYPE -> MainViewModel.OrbotManagerType.HTML_IMAGE
            WebView.HitTestResult.SRC_ANCHOR_TYPE -> MainViewModel.OrbotManagerType.HTML_SRC
            WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> MainViewModel.OrbotManagerType.HTML_IMAGE
            WebView.HitTestResult.EDIT_TEXT_TYPE -> MainViewModel.OrbotManagerType.TEXT
            else -> MainViewModel.OrbotManagerType.OTHER
        }

        when (openType) {
            MainViewModel.OrbotManagerType.OTHER -> {
                menu?.add(0, 0, 0, R.string.copy)?.setOnMenuItemClickListener {
                    copyToClipboard(url)
                    true
                }
                menu?.add(0, 0, 0, R.string.share)?.setOnMenuItemClickListener {
                    val share = Intent(Intent.ACTION_SEND)
                    share.type = "text/plain"
                    share.putExtra(Intent.EXTRA_TEXT, url)
                    startActivity(Intent.createChooser(share, null))
                    true
                }
                menu?.add(0, 0, 0, R.string.context_menu_open)?.setOnMenuItemClickListener {
                    // popBackStack false skips loadDefaultTab, so the link loads into whatever tab
                    // is current.
                    openUrl(this, url, false)
                    true
                }
            }

            MainViewModel.OrbotManagerType.HTML_SRC -> {
                menu?.add(0, 0, 0, R.string.copy)?.setOnMenuItemClickListener {
                    copyToClipboard(url)
                    true
                }
                menu?.add(0, 0, 0, R.string.context_menu_open)?.setOnMenuItemClickListener {
                    openUrl(this, url, false)
                    true
                }
                menu?.add(0, 0, 0, R.string.context_menu_open_background)
                    ?.setOnMenuItemClickListener {
                        // Links opened in the background are added as new tabs through the tab
                        // manager, with the browser store passed along.
                        mainViewModel.tabManager.addTab(this, url, true, mainViewModel.browserStore)
                        true
                    }
            }

            MainViewModel.OrbotManagerType.HTML_IMAGE -> {
                // Images can carry both a link and an image source
                val message = Handler().obtainMessage()
                // requestFocusNodeHref fills the message's data bundle with the focused node's
                // "url" (link) and "src" (image source). For a linked image, link is the anchor
                // and src the image. For a plain image, url is empty, so link falls back to src.
                webView.requestFocusNodeHref(message)
                var link = message.data.getString("url") ?: ""
                val src = message.data.getString("src") ?: ""
                if (link.isEmpty()) {
                    link = src
                }
                if (link.isEmpty() && src.isEmpty()) {
                    // When neither value is present the method returns here, before the super call
                    // at its end.
                    return
                }

                menu?.add(0, 0, 0, R.string.copy)?.setOnMenuItemClickListener {
                    copyToClipboard(link)
                    true
                }
                menu?.add(0, 0, 0, R.string.download)?.setOnMenuItemClickListener {
                    // Download always uses the image source, while copy and both open actions use
                    // the link.
                    handleUrl(src)
                    true
                }
                menu?.add(0, 0, 0, R.string.context_menu_open)?.setOnMenuItemClickListener {
                    openUrl(this, link, false)
                    true
                }
                menu?.add(0, 0, 0, R.string.context_menu_open_background)
                    ?.setOnMenuItemClickListener {
                        mainViewModel.tabManager.addTab(this, link, true, mainViewModel.browserStore)
                        true
                    }
            }

            else -> {}
        }
        super.onCreateContextMenu(menu, v, menuInfo)
    }

    /**
     * Opens the bookmarks after a successful biometric check.
     */
    override fun openBookmarks() {
        val context = AppContextHolder.context
        // canAuthenticate is null when the app context holder has none; that falls into the else
        // branch and counts as unavailable.
        val canAuthenticate = context?.let {
            BiometricManager.from(it).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        }
        // Only BIOMETRIC_SUCCESS allows the prompt. Missing hardware, unavailable hardware and
        // every other status all lead to the toast and no bookmarks.
        val available = when (canAuthenticate) {
            BiometricManager.BIOMETRIC_SUCCESS -> true
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> false
            else -> false
        }
        if (!available) {
            Toast.makeText(baseContext, getString(R.string.biometrics_required), Toast.LENGTH_LONG).show()
            return
        }
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.bookmarks))
            .setNegativeButtonText(getString(R.string.cancel))
            .build()
        // Prompt callbacks run on the main executor, so showing the fragment from
        // onAuthenticationSucceeded happens on the UI thread.
        val executor = ContextCompat.getMainExecutor(this)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                bookmarksFragment.show(supportFragmentManager, bookmarksFragment.tag)
            }

            // A failed attempt does nothing here; the prompt stays open for another try or cancel.
            override fun onAuthenticationFailed() {}
        }
        BiometricPrompt(this, executor, callback).authenticate(promptInfo)
    }

    override fun clearHttpRequestIntercepted(url: String) {
        // Posted to the main dispatcher so the dialog is created on the UI thread whichever thread
        // reports the interception.
        lifecycleScope.launch(Dispatchers.Main) {
            showInterceptDialog(url)
        }
    }

    /**
     * Follows the device rotation, hiding the system bars in landscape.
     */
    override fun onOrientationChanged(orientation: Int) {
        // The value is treated as degrees. 90 and 270 count as landscape, and anything else counts
        // as portrait. Every change is skipped when auto-rotate is off.
        if (orientation != 90 && orientation != 270) {
            if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                Log.d("Mode:", "PORTRAIT")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } else {
            Log.d("Mode:", "LANDSCAPE")
            if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                // 270 requests normal landscape and 90 reverse landscape, and the system bars are
                // hidden in sticky immersive mode.
                if (orientation == 270) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
                if (orientation == 90) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                }
            }
        }
    }

    /**
     * Also resets the search field, unlike the start-page branches of the other theme methods.
     */
    override fun showHome() {
        binding.headerView.resetSearchField()
        showStartPage()
        binding.headerView.applyStartPageStyle()
        binding.headerView.setBackgroundColor(resources.getColor(android.R.color.transparent))
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        binding.headerView.showStartPageControls()
        binding.viewSearch.visibility = View.VISIBLE
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 1 is checked, and only its first result must be granted for the toast
        // to show.
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Switches between the browsing look and the start page for the selected tab.
     */
    override fun onTabSelected() {
        Log.d("onTabSelectUrl:", mainViewModel.currentUrl().toString())
        val currentUrl = mainViewModel.currentUrl()
        // A null URL or one containing "tpinbrowser" shows the start page; any other URL shows the
        // WebView with the browsing look and a hidden header edit text.
        if (currentUrl != null && !currentUrl.contains("tpinbrowser")) {
            showWebViewContainer()
            binding.headerView.applyBrowsingStyle()
            binding.headerView.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
            binding.headerView.setEditTextVisible(false)
        } else {
            showStartPage()
            binding.headerView.applyStartPageStyle()
            binding.headerView.setBackgroundColor(resources.getColor(android.R.color.transparent))
            window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
            binding.headerView.showStartPageControls()
            binding.viewSearch.visibility = View.VISIBLE
        }
    }

    override fun showDrawerToggle(show: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(show)
        if (show) {
            // When the toggle is shown again it is synced so its icon matches the drawer's current
            // open or closed state.
            drawerToggle.syncState()
        }
    }
}
