/*
 * Keeps an in-memory snapshot of the browser's settings from the default shared preferences and
 * re-reads all of them whenever any key changes. initalize builds the single instance: its
 * constructor binds the static preferences, registers itself as change listener and calls reload,
 * and callers then use getInstance and the getters. Setters only write to storage with commit. The
 * resulting change callback reloads the snapshot, applies the background-related Terminator
 * setting and asks the tab controller, if one was set, to reapply settings to every tab. Custom
 * headers are stored as a set of JSON strings and exposed as a map keyed by header key.
 */
package nu.draranor.inbrowser.lib.handler;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.model.HeaderItem;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Strings;

public class PreferencesHandler implements SharedPreferences.OnSharedPreferenceChangeListener{
    private static PreferencesHandler instance = null;

    /**
     * Static, so every instance shares it; each construction rebinds it to the default preferences
     * of the given context.
     */
    private static SharedPreferences mPrefs;

    private boolean prefIncognito;
    /**
     * Copy of prefIncognito, assigned only in POCKETBROWSER builds; other builds never set it in
     * reload, so it stays false from the start.
     */
    private boolean pb_incognito;
    private boolean prefPlugins;
    private boolean prefJS;
    private boolean prefBackground;
    /**
     * Kept as a string and parsed by getRibDelay, so a non-numeric stored value makes that call
     * throw NumberFormatException.
     */
    private String  prefRibDelay;
    private boolean prefFullscreen;
    private boolean prefZoomControl;
    private boolean prefLastpass;
    private boolean prefSafesearch;
    private boolean prefAutohideAddressbar;
    private boolean prefLoadImages;
    private boolean prefKeyboardSuggestions;
    private boolean prefGoogleAutocomplete;
    private boolean prefDisableDrawerSwipe;
    private boolean prefPanopticlick;
    private boolean prefTextreflow;
    private boolean prefGeneraltrends;
    private boolean prefDNT;
    private boolean prefSecure;
    private boolean prefHideReferer;
    private boolean prefSwipeToRefresh;
    private boolean prefHttpserrors;
    private String  prefSearchengine;
    private String  prefCustomLanguage;
    private Integer prefTextZoom;
    private String  prefLang;
    private String  prefTor;
    private String  prefAgent;
    private String  prefCustomAgent;
    private String  prefTheme;

    private BrowserVersion.Version browserVersion;
    /**
     * Keyed by HeaderItem.getKey; stays null unless reload runs on HONEYCOMB or later.
     */
    private Map<String, HeaderItem> prefCustomHeaders;

    /**
     * Optional; while null, preference changes still reload the snapshot but no tabs are
     * refreshed.
     */
    private TabController tabController;

    /**
     * Re-reads every setting from mPrefs and replaces all fields, so it can run any number of
     * times; a missing key gets the default given here.
     */
    public void reload(){
        browserVersion = BrowserVersion.getVersion();

        // Reset first so builds other than POCKETBROWSER always see incognito as off, whatever is
        // stored.
        prefIncognito      = false;
        prefPlugins        = mPrefs.getBoolean("prefPlugins", true);
        prefJS             = mPrefs.getBoolean("prefJS", true);

        // Defaults depend on the build: POCKETBROWSER defaults background to on and reads the
        // incognito flag, while other builds default background to off.
        if(browserVersion == BrowserVersion.Version.POCKETBROWSER) {
            prefBackground = mPrefs.getBoolean("prefBackground", true);
            prefIncognito = mPrefs.getBoolean("prefIncognito", false);
            pb_incognito = prefIncognito;
        } else{
            prefBackground = mPrefs.getBoolean("prefBackground", false);
        }

        prefRibDelay            = mPrefs.getString("prefRibDelay", "0");
        prefFullscreen          = mPrefs.getBoolean("prefFullscreen", false);
        prefSafesearch          = mPrefs.getBoolean("prefSafesearch", false);
        prefLang                = mPrefs.getString("prefLang", "auto");
        prefTor                 = mPrefs.getString("prefTor", "disabled");
        prefAgent               = mPrefs.getString("prefAgent", "default");
        prefCustomAgent         = mPrefs.getString("prefCustomAgent", "");
        prefTheme               = mPrefs.getString("prefTheme", "light");
        prefZoomControl         = mPrefs.getBoolean("prefZoomControl", false);
        prefLastpass            = mPrefs.getBoolean("prefLastpass", false);
        prefLoadImages          = mPrefs.getBoolean("prefLoadImages", true);
        prefKeyboardSuggestions = mPrefs.getBoolean("prefKeyboardSuggestions", false);
        prefGoogleAutocomplete  = mPrefs.getBoolean("prefGoogleAutocomplete", false);
        prefDisableDrawerSwipe  = mPrefs.getBoolean("prefDisableDrawerSwipe", false);
        prefPanopticlick        = mPrefs.getBoolean("prefPanopticlick", false);
        prefHttpserrors         = mPrefs.getBoolean("prefHttpserrors", false);
        prefAutohideAddressbar  = mPrefs.getBoolean("prefAutohideAddressbar", false);
        prefTextreflow          = mPrefs.getBoolean("prefTextreflow", false);
        prefDNT                 = mPrefs.getBoolean("prefDNT", false);
        prefHideReferer         = mPrefs.getBoolean("prefHideReferer", true);
        prefSecure              = mPrefs.getBoolean("prefSecure", false);
        prefSwipeToRefresh      = mPrefs.getBoolean("prefSwipeToRefresh", true);
        prefSearchengine        = mPrefs.getString("prefSearchengine", "default");
        prefCustomLanguage      = mPrefs.getString("prefCustomLanguage", "auto");
        prefTextZoom            = mPrefs.getInt("prefTextZoom", 100);
        prefGeneraltrends       = mPrefs.getBoolean("prefGeneraltrends", true);

        // getStringSet exists only from HONEYCOMB, so on older devices the header map is not built
        // and keeps its earlier value.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            prefCustomHeaders   = new HashMap<>();
            // Each stored string is parsed into a HeaderItem. If two entries share a key, only the
            // one iterated last survives, and set iteration order is not defined.
            for(String s :mPrefs.getStringSet("prefCustomHeaders", new HashSet<>())){
                HeaderItem headerItem = HeaderItem.parse(s);
                prefCustomHeaders.put(headerItem.getKey(), headerItem);
            }
        }

        Log.d("IBPreferences", "Zoom pref: " + prefZoomControl);
        Log.d("IBPreferences", "JS pref: " + prefJS);
        Log.d("IBPreferences", "Lang pref: " + prefLang);
        Log.d("IBPreferences", "Plugin pref: " + prefPlugins);
        Log.d("IBPreferences", "Lastpass pref: " + prefLastpass);
        Log.d("IBPreferences", "Load Images pref: " + prefLoadImages);
        Log.d("IBPreferences", "Google Autocomplete pref: " + prefGoogleAutocomplete);
        Log.d("IBPreferences", "Panopticlick pref: " + prefPanopticlick);
        Log.d("IBPreferences", "HTTPS errors pref: " + prefHttpserrors);
        Log.d("IBPreferences", "Autohide addressbar pref: " + prefAutohideAddressbar);
        Log.d("IBPreferences", "Tor support pref: " + prefTor);
        Log.d("IBPreferences", "Agent pref: " + prefAgent);
        Log.d("IBPreferences", "Textreflow pref: " + prefTextreflow);
        Log.d("IBPreferences", "Searchengine pref: " + prefSearchengine);
        Log.d("IBPreferences", "Ribdelay pref: " + prefRibDelay);
        Log.d("IBPreferences", "customLocale pref: " + prefCustomLanguage);
        Log.d("IBPreferences", "DNT pref: " + prefDNT);
        Log.d("IBPreferences", "GeneralTrends: " + prefGeneraltrends);
        Log.d("IBPreferences", "TextZoom: " + prefTextZoom);
        Log.d("IBPreferences", "Theme: " + prefTheme);
        Log.d("IBPreferences", "SwipeToRefresh: " + prefSwipeToRefresh);
        Log.d("IBPreferences", "Hide Referer: " + prefHideReferer);

        if(browserVersion == BrowserVersion.Version.POCKETBROWSER) {
            Log.d("IBPreferences", "Incognito pref: " + prefIncognito);
        } else {
            Log.d("IBPreferences", "Background pref: " + prefBackground);
        }

        Log.d("IBPreferences", "Fullscreen pref: " + prefFullscreen);
        Log.d("IBPreferences", "Safesearch pref: " + prefSafesearch);
        // Tells listeners the current fullscreen flag; the anonymous event reads the field when
        // asked. Any exception is swallowed so the Terminator updates below still run.
        try {
            EventHandler.getInstance().sendEvent(EventHandler.FullscreenChangeEvent.class, new EventHandler.FullscreenChangeEvent() {
                @Override
                public boolean useFullscreen() {
                    return prefFullscreen;
                }
            });
        }catch (Exception e) {}

        // reload sets Terminator from the background flag only when the delay is zero: background
        // on disables it and off enables it. E.g. prefRibDelay "0" with prefBackground false gives
        // setEnabled(true); with "5" this block is skipped and Terminator is left as it was.
        if(getRibDelay() == 0) {
            if (prefBackground)
                Terminator.setEnabled(false);
            else
                Terminator.setEnabled(true);
        }

        // Runs last, so POCKETBROWSER builds end with Terminator disabled whatever the block above
        // chose.
        if(browserVersion == BrowserVersion.Version.POCKETBROWSER) {
            Terminator.setEnabled(false);
        }


    }
    /**
     * Must run before getInstance, which returns null until then. Calling it again replaces the
     * instance and registers one more listener on the shared preferences.
     */
    public static void initalize(Context context){
        instance = new PreferencesHandler(context);
    }

    /**
     * The listener is registered before reload, and all fields are filled before the constructor
     * returns.
     */
    public PreferencesHandler(Context context){
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        reload();
    }

    public static PreferencesHandler getInstance(){
        return instance;
    }

    public void setTabController(TabController tabController) {
        this.tabController = tabController;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        reload();
        // Runs after reload, so whenever prefBackground itself changed it overrides the Terminator
        // setting reload made, the rib-delay and POCKETBROWSER rules included. Here the flag is
        // read with a default of false.
        if(key.equals("prefBackground")) {
            if (mPrefs.getBoolean("prefBackground", false))
                Terminator.setEnabled(false);
            else
                Terminator.setEnabled(true);
        }
        // Tabs reapply settings only after the snapshot is fresh, so the getters give them the new
        // values.
        if(tabController != null) {
            tabController.reloadAllTabSettings();
        }
    }

    public String getprefLanguage(){ return prefLang;}
    public String getPrefCustomLanguage() { return prefCustomLanguage;}
    public String getprefTor(){ return prefTor;}
    public String getPrefAgent(){ return prefAgent;}
    public String getPrefCustomAgent(){ return prefCustomAgent;}
    public Integer getPrefTextZoom(){return prefTextZoom;}
    public boolean getprefJS(){return prefJS;}
    public boolean getprefLastpass(){return prefLastpass;}
    public boolean getprefSafesearch(){return prefSafesearch;}
    public boolean getpb_incognito(){return pb_incognito;}
    public boolean getprefFullscreen(){ return prefFullscreen;}
    public boolean getprefZoomControl(){return prefZoomControl;}
    public boolean getprefPlugins(){ return prefPlugins;}
    public boolean getprefBackground(){ return prefBackground;}
    public boolean getprefLoadImages(){ return prefLoadImages;}
    public boolean getprefKeyboardSuggestions(){ return prefKeyboardSuggestions;}
    public boolean getprefGoogleAutocomplete(){ return prefGoogleAutocomplete;}
    public boolean getprefDisableDrawerSwipe(){ return prefDisableDrawerSwipe;}
    public boolean getPrefPanopticlick(){ return prefPanopticlick;}
    public boolean getPrefHttpserrors(){ return prefHttpserrors;}
    public boolean getPrefAutohideAddressbar(){ return prefAutohideAddressbar;}
    public boolean getPrefTextreflow(){return prefTextreflow;}
    public boolean prefGeneraltrends(){return prefGeneraltrends;}
    public boolean getPrefDNT(){return prefDNT;}
    public boolean getPrefSecure(){return prefSecure;}
    public boolean getPrefHideReferer(){return prefHideReferer;}
    public boolean getPrefSwipeToRefresh(){return prefSwipeToRefresh;}
    public String  getPrefSearchEngine(){ return prefSearchengine;}

    /**
     * For "auto" it returns the system locale string when that is non-empty and contains an
     * underscore, e.g. "de_DE". A bare "de" or an empty value falls back to "en_US". Any other
     * stored value is returned unchanged.
     */
    public String getCustomUserLocale() {
        if(getPrefCustomLanguage().equals("auto")){
            if(Strings.isNullOrEmpty(Resources.getSystem().getConfiguration().locale.toString()) || !Resources.getSystem().getConfiguration().locale.toString().contains("_")) {
                return "en_US";
            }else{
                return Resources.getSystem().getConfiguration().locale.toString();
            }
        }
        else{
            return getPrefCustomLanguage();
        }
    }
    /**
     * Parses on every call; "0" gives 0, the value reload checks before touching Terminator.
     */
    public int getRibDelay(){ return Integer.parseInt(prefRibDelay);}

    // Night mode values: 1 = off, 2 = on, -1 = follow system, 0 = automatic
    public Integer getPrefThemeMode() {
        // Compares exact lowercase strings; anything unrecognised, such as "Dark", falls through
        // to MODE_NIGHT_NO, the same result as "light".
        if(prefTheme.equals("light"))
            return AppCompatDelegate.MODE_NIGHT_NO;
        else if(prefTheme.equals("dark"))
            return AppCompatDelegate.MODE_NIGHT_YES;
        else if(prefTheme.equals("system"))
            return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        else if(prefTheme.equals("auto"))
            return AppCompatDelegate.MODE_NIGHT_AUTO;
        return AppCompatDelegate.MODE_NIGHT_NO;
    }

    /**
     * Each setter writes one key synchronously with commit. The field itself changes only when the
     * change listener reloads, not in the setter.
     */
    public void setPrefTextZoom(Integer zoom){
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("prefTextZoom", zoom);
        editor.commit();
    }

    public void setPrefSearchengine(String prefSearchEngine){
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("prefSearchengine", prefSearchEngine);
        editor.commit();
    }

    public void setPrefAgent(String prefAgent){
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("prefAgent", prefAgent);
        editor.commit();
    }

    public void setPrefCustomAgent(String prefCustomAgent) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("prefCustomAgent", prefCustomAgent);
        editor.commit();
    }

    /**
     * Stores "system", which getPrefThemeMode maps to MODE_NIGHT_FOLLOW_SYSTEM.
     */
    public void setPrefThemeToSystem(){
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("prefTheme", "system");
        editor.commit();
    }

    /**
     * Returns the live map, which callers share with this handler until the next reload replaces
     * it.
     */
    public Map<String, HeaderItem> getPrefCustomHeaders() {
        return prefCustomHeaders;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void saveCustomHeaders(List<HeaderItem> list){
        // Copied before the null check, but used only when list is null.
        List<HeaderItem> currentHeaders = new ArrayList<>(prefCustomHeaders.values());
        if(list == null)
            list = currentHeaders;
        Set<String> set =  new HashSet<>();
        for(HeaderItem item : list){
            set.add(item.toJSON());
        }
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putStringSet("prefCustomHeaders", set);
        editor.commit();
    }

}
