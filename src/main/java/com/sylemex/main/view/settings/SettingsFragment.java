package com.sylemex.main.view.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceInflater;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.browser.ui.helper.settings.SettingsHelper;
import app.browser.ui.view.bookmarks.BookmarkHelper;
import app.browser.ui.view.headers.HeaderHelper;
import app.browser.ui.view.settings.AboutApplicationClickListener;
import app.browser.ui.view.settings.AdBlockerChangeListener;
import app.browser.ui.view.settings.AllowHttpRequestsChangeListener;
import app.browser.ui.view.settings.AutomaticallyDeleteClickListener;
import app.browser.ui.view.settings.BookmarksClickListener;
import app.browser.ui.view.settings.DeleteAllDataClickListener;
import app.browser.ui.view.settings.DoNotTrackChangeListener;
import app.browser.ui.view.settings.FullscreenChangeListener;
import app.browser.ui.view.settings.GoogleSearchSuggestionsChangeListener;
import app.browser.ui.view.settings.HeadersClickListener;
import app.browser.ui.view.settings.HideToolbarsGestureChangeListener;
import app.browser.ui.view.settings.HomeScreenClickListener;
import app.browser.ui.view.settings.JavascriptChangeListener;
import app.browser.ui.view.settings.OrbotChangeListener;
import app.browser.ui.view.settings.PanopticlickChangeListener;
import app.browser.ui.view.settings.RateApplicationClickListener;
import app.browser.ui.view.settings.RefererHeaderChangeListener;
import app.browser.ui.view.settings.SafeSearchChangeListener;
import app.browser.ui.view.settings.SearchEngineChangeListener;
import app.browser.ui.view.settings.SecureAppModeChangeListener;
import app.browser.ui.view.settings.UserAgentChangeListener;
import app.browser.ui.viewmodel.settings.SettingsViewModel;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import nu.draranor.inbrowser.R;

/**
 * {@link PreferenceFragmentCompat} based fragment used for displaying the settings to the user.
 */
public final class SettingsFragment extends PreferenceFragmentCompat {

    public static final int INITIAL_STATE = 0;

    public FirebaseAnalytics firebaseAnalytics;

    public SharedPreferences sharedPreferences;

    public final BookmarkHelper bookmarkHelper = new BookmarkHelper();

    public final HeaderHelper headerHelper = new HeaderHelper();

    /**
     * Activity-scoped {@link SettingsViewModel}, created lazily.
     */
    public final Lazy viewModel =
            FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(
                            SettingsViewModel.class),
                    new ActivityViewModelStoreProducer(this),
                    new ActivityCreationExtrasProducer(null, this),
                    new ActivityViewModelFactoryProducer(this));

    public final SettingsHelper settingsHelper = new SettingsHelper();
    
    /**
     * Cache for views with associated IDs.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public interface Listener {

        void onTriggered();
    }

    public SettingsFragment() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
            NoSuchPaddingException {
        super();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drop cached views so they don't outlive the destroyed view hierarchy.
        viewCache.clear();
    }

    /**
     * Inflates R.xml.preferences and installs it, or the sub-screen keyed by rootKey, as the
     * manager's screen. Then it attaches a listener to each known setting key. Keys absent from the
     * XML get no listener and raise no error.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The manager exists only after PreferenceFragmentCompat.onCreate has run. Calling
            // earlier throws.
            PreferenceManager preferenceManager = this.mPreferenceManager;
            if (preferenceManager == null) {
                throw new RuntimeException("This should be called after super.onCreate.");
            }

            Preference preferenceScreen;
            PreferenceScreen rootScreen;
            {
                Context context = getContext();
                // While mNoCommit is set, writes made during inflation collect in one shared
                // editor. It is applied once after the tree is attached.
                preferenceManager.mNoCommit = true;
                PreferenceInflater xmlPreferenceInflater =
                        new PreferenceInflater(context, preferenceManager);
                XmlResourceParser xml = context.getResources().getXml(R.xml.preferences);
                // Close the parser even when inflation throws on malformed XML.
                try {

                    preferenceScreen = xmlPreferenceInflater.inflate(xml, null);
                } finally {
                    xml.close();
                }
                rootScreen = (PreferenceScreen) preferenceScreen;
                // Attaching gives every preference in the tree its manager before pending edits
                // are applied. apply() writes asynchronously.
                rootScreen.onAttachedToHierarchy(preferenceManager);
                SharedPreferences.Editor editor = preferenceManager.mEditor;
                if (editor != null) {
                    editor.apply();
                }
            }

            // Reset so that later preference edits are committed normally.
            preferenceManager.mNoCommit = false;
            // rootKey picks a nested screen to show instead of the root. A key that is missing, or
            // that is not a PreferenceScreen, throws.
            if (rootKey != null) {
                preferenceScreen = rootScreen.findPreference(rootKey);
                if (!(preferenceScreen instanceof PreferenceScreen)) {
                    throw new IllegalArgumentException("Preference object with key " + rootKey + " is not a PreferenceScreen");
                }
            }

            PreferenceScreen screenToShow = (PreferenceScreen) preferenceScreen;
            boolean screenChanged = false;
            // Only a different screen detaches the old one and counts as a change. Installing the
            // same screen again changes nothing.
            if (screenToShow != preferenceManager.mPreferenceScreen) {
                PreferenceGroup preferenceGroup = preferenceManager.mPreferenceScreen;
                if (preferenceGroup != null) {
                    preferenceGroup.onDetached();
                }

                preferenceManager.mPreferenceScreen = screenToShow;
                screenChanged = true;
            }

            if (screenChanged && screenToShow != null) {
                this.mHavePrefs = true;
                // Queue message 1 only once initialisation is done and none is already pending, so
                // repeated calls post it once.
                if (this.mInitDone && !this.mHandler.hasMessages(1)) {
                    this.mHandler.obtainMessage(1).sendToTarget();
                }
            }

            // requireContext() throws if the fragment is detached. This runs from onCreate, while
            // it is attached.
            FirebaseAnalytics instance = FirebaseAnalytics.getInstance(requireContext());
            Intrinsics.checkNotNullExpressionValue(instance, "getInstance(requireContext())");
            firebaseAnalytics = instance;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
            Intrinsics.checkNotNullExpressionValue(preferences, "getDefaultSharedPreferences(requireContext())");
            sharedPreferences = preferences;
            // Every handler below is set only if its key exists in the inflated XML. Removing a
            // key from preferences.xml silently drops that setting's handler.
            Preference deleteAllDataSetting = this.findPreference("setting_delete_all_data");
            if (deleteAllDataSetting != null) {
                deleteAllDataSetting.mOnClickListener = new DeleteAllDataClickListener(this);
            }

            Preference homeScreenSetting = this.findPreference("setting_home_screen");
            // First use of getViewModel() here creates or fetches the activity-scoped model.
            // I(home) is called only when a stored value and the preference both exist.
            String home = this.getViewModel().preferencesRepository.preferences.getString("setting_home_screen", null);
            if (home != null && homeScreenSetting != null) {
                homeScreenSetting.I(home);
            }

            if (homeScreenSetting != null) {
                homeScreenSetting.mOnClickListener = new HomeScreenClickListener(this, homeScreenSetting);
            }

            Preference bookmarksSetting = this.findPreference("setting_bookmarks");
            if (bookmarksSetting != null) {
                bookmarksSetting.mOnClickListener = new BookmarksClickListener(this);
            }

            Preference headersSetting = this.findPreference("setting_headers");
            if (headersSetting != null) {
                headersSetting.mOnClickListener = new HeadersClickListener(this);
            }

            // These casts assume the XML type of each key. A key bound to another Preference class
            // throws ClassCastException. A missing key gives null, so its listener is skipped.
            SwitchPreferenceCompat orbotSetting = (SwitchPreferenceCompat)this.findPreference("setting_orbot");
            if (orbotSetting != null) {
                orbotSetting.mOnChangeListener = new OrbotChangeListener(this);
            }

            SwitchPreferenceCompat adBlockerSetting = (SwitchPreferenceCompat)this.findPreference("setting_ad_blocker");
            if (adBlockerSetting != null) {
                adBlockerSetting.mOnChangeListener = new AdBlockerChangeListener(this);
            }

            // The user agent and search engine listeners also receive the preference itself, not
            // only the fragment.
            ListPreference userAgentSetting = (ListPreference)this.findPreference("setting_user_agent");
            if (userAgentSetting != null) {
                userAgentSetting.mOnChangeListener = new UserAgentChangeListener(userAgentSetting, this);
            }

            ListPreference searchEngineSetting = (ListPreference)this.findPreference("setting_search_engine");
            if (searchEngineSetting != null) {
                searchEngineSetting.mOnChangeListener = new SearchEngineChangeListener(this, searchEngineSetting);
            }

            Preference aboutApplicationSetting = this.findPreference("setting_about_application");
            if (aboutApplicationSetting != null) {
                aboutApplicationSetting.mOnClickListener = new AboutApplicationClickListener(this);
            }

            Preference rateApplicationSetting = this.findPreference("setting_rate_application");
            if (rateApplicationSetting != null) {
                rateApplicationSetting.mOnClickListener = new RateApplicationClickListener(this);
            }

            Preference automaticallyDeleteSetting = this.findPreference("setting_automatically_delete");
            if (automaticallyDeleteSetting != null) {
                automaticallyDeleteSetting.mOnClickListener = new AutomaticallyDeleteClickListener(this);
            }

            SwitchPreferenceCompat secureAppModeSetting = (SwitchPreferenceCompat)this.findPreference("setting_secure_app_mode");
            if (secureAppModeSetting != null) {
                secureAppModeSetting.mOnChangeListener = new SecureAppModeChangeListener(this);
            }

            SwitchPreferenceCompat fullscreenSetting = (SwitchPreferenceCompat)this.findPreference("setting_fullscreen");
            if (fullscreenSetting != null) {
                fullscreenSetting.mOnChangeListener = new FullscreenChangeListener(this);
            }

            SwitchPreferenceCompat hideToolbarsGestureSetting = (SwitchPreferenceCompat)this.findPreference("setting_hide_toolbars_gesture");
            if (hideToolbarsGestureSetting != null) {
                hideToolbarsGestureSetting.mOnChangeListener = new HideToolbarsGestureChangeListener(this);
            }

            SwitchPreferenceCompat javascriptSetting = (SwitchPreferenceCompat)this.findPreference("setting_javascript");
            if (javascriptSetting != null) {
                javascriptSetting.mOnChangeListener = new JavascriptChangeListener(this);
            }

            SwitchPreferenceCompat panopticlickSetting = (SwitchPreferenceCompat)this.findPreference("setting_panopticlick");
            if (panopticlickSetting != null) {
                panopticlickSetting.mOnChangeListener = new PanopticlickChangeListener(this);
            }

            SwitchPreferenceCompat allowHttpRequestsSetting = (SwitchPreferenceCompat)this.findPreference("setting_allow_http_requests");
            if (allowHttpRequestsSetting != null) {
                allowHttpRequestsSetting.mOnChangeListener = new AllowHttpRequestsChangeListener(this);
            }

            SwitchPreferenceCompat refererHeaderSetting = (SwitchPreferenceCompat)this.findPreference("setting_referer_header");
            if (refererHeaderSetting != null) {
                refererHeaderSetting.mOnChangeListener = new RefererHeaderChangeListener(this);
            }

            SwitchPreferenceCompat doNotTrackSetting = (SwitchPreferenceCompat)this.findPreference("setting_do_not_track");
            if (doNotTrackSetting != null) {
                doNotTrackSetting.mOnChangeListener = new DoNotTrackChangeListener(this);
            }

            SwitchPreferenceCompat safeSearchSetting = (SwitchPreferenceCompat)this.findPreference("setting_safe_search");
            if (safeSearchSetting != null) {
                safeSearchSetting.mOnChangeListener = new SafeSearchChangeListener(this);
            }

            SwitchPreferenceCompat googleSearchSuggestionsSetting = (SwitchPreferenceCompat)this.findPreference("setting_google_search_suggestions");
            if (googleSearchSuggestionsSetting != null) {
                googleSearchSuggestionsSetting.mOnChangeListener = new GoogleSearchSuggestionsChangeListener(this);
            }
    }

    /**
     * Forces the lazy value. The first call needs an attached activity, since store, extras and
     * factory are all read from it.
     */
    public final SettingsViewModel getViewModel() {
        return (SettingsViewModel)this.viewModel.getValue();
    }

    /**
     * Supplies the activity's ViewModelStore. The settings model is therefore shared with the activity
     * and survives this fragment's recreation. requireActivity() throws when detached.
     */
    public static final class ActivityViewModelStoreProducer extends Lambda implements Function0 {
        public final Fragment fragment;

        public ActivityViewModelStoreProducer(Fragment fragment) {
            super(0);
            this.fragment = fragment;
        }

        @Override
        public Object invoke() {
            ViewModelStore viewModelStore = this.fragment.requireActivity().getViewModelStore();
            Intrinsics.checkNotNullExpressionValue(viewModelStore, "requireActivity().viewModelStore");
            return viewModelStore;
        }
    }

    /**
     * Supplies the activity's default creation extras to the factory, matching the activity-scoped
     * store from ActivityViewModelStoreProducer.
     */
    public static final class ActivityCreationExtrasProducer extends Lambda implements Function0 {
        public final Fragment fragment;

        public ActivityCreationExtrasProducer(Function0 extrasProducer, Fragment fragment) {
            super(0);
            this.fragment = fragment;
        }

        @Override
        public Object invoke() {
            // requireActivity() throws IllegalStateException if the fragment is not attached.
            CreationExtras creationExtras = this.fragment.requireActivity().getDefaultViewModelCreationExtras();
            Intrinsics.checkNotNullExpressionValue(creationExtras, "requireActivity().defaultViewModelCreationExtras");
            return creationExtras;
        }
    }

    /**
     * Supplies the activity's default factory, paired with the activity's store. The model is created
     * as if the activity had requested it. requireActivity() throws when detached.
     */
    public static final class ActivityViewModelFactoryProducer extends Lambda implements Function0 {
        public final Fragment fragment;

        public ActivityViewModelFactoryProducer(Fragment fragment) {
            super(0);
            this.fragment = fragment;
        }

        @Override
        public Object invoke() {
            ViewModelProvider.Factory factory = this.fragment.requireActivity().getDefaultViewModelProviderFactory();
            Intrinsics.checkNotNullExpressionValue(factory, "requireActivity().defaultViewModelProviderFactory");
            return factory;
        }
    }
}
