/*
 * Drives the settings screen opened from the menu drawer. Before each test, the activity starts,
 * the list of snackbar texts is captured, and drawer row 1 opens SettingsFragment. Helpers find
 * preferences by key, click them, pick rows in list dialogs and confirm MaterialDialogs, each
 * followed by Browser.idle so posted work runs before the asserts. The tests then check summaries,
 * visibility and enabled state, values read back through PreferencesHandler, and their effect on
 * the focused tab's WebSettings, the start page URL, and a freshly started activity.
 */
package nu.draranor.inbrowser;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.Preference;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.broadcast.ReadURLBroadcastReciever;
import nu.draranor.inbrowser.lib.fragment.SettingsFragment;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.handler.UserAgentHandler;
import nu.draranor.inbrowser.lib.widget.UrlInputField;
import nu.draranor.inbrowser.util.BrowserVersion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen opened from the menu drawer, one test per group of preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Texts of the snackbars shown so far, appended as they appear; tests check for the restart
     * notice and clear it between checks.
     */
    private List<String> snacks;
    private Inbrowser activity;
    private SettingsFragment settings;

    @Before
    public void openSettingsFromMenuDrawer() {
        activity = Browser.start();
        snacks = Browser.snacks();
        // Row 1 of the drawer opens settings, and row 0 leads back to the start page, as the
        // search test uses it.
        settings = (SettingsFragment) menu(1);
    }

    /** Clicks a row of the menu drawer and returns the fragment then shown. */
    private Object menu(int row) {
        ListView menu = activity.findViewById(R.id.menulist);
        // The shadowed ListView has no laid-out children until populateItems builds them, and
        // without it getChildAt would return null.
        shadowOf(menu).populateItems();
        menu.getChildAt(row).performClick();
        Browser.idle();
        // Returns null once no fragment is shown, which is how the tests see that settings closed.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_ui);
    }

    private Preference pref(String key) {
        return settings.findPreference(key);
    }

    private String summary(String key) {
        // Summaries in these tests read as "[current value] description", for example "[100%] "
        // followed by the zoom text.
        return pref(key).getSummary().toString();
    }

    private void click(String key) {
        pref(key).performClick();
        Browser.idle();
    }

    /** Opens a list preference's dialog and picks the row holding value. */
    private void choose(String key, String value) {
        click(key);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // findIndexOfValue maps the stored value to its row in the dialog, so value must be one of
        // the preference's entry values.
        int i = ((ListPreference) pref(key)).findIndexOfValue(value);
        // performItemClick with a real row view fires the dialog's item listener the way a tap
        // would, so the value is stored through the normal path.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Browser.idle();
    }

    private MaterialDialog clickForDialog(String key) {
        click(key);
        return Browser.dialog();
    }

    private void ok(MaterialDialog dialog) {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Browser.idle();
    }

    private WebSettings tabSettings() {
        // Reads the live settings of the focused tab's WebView, where preferences that apply at
        // once must show up.
        return Browser.tabs(activity).getCurrentFocusedTabWebview().getSettings();
    }

    private PreferencesHandler prefs() {
        return PreferencesHandler.getInstance();
    }

    @Test
    public void screenShowsStoredValuesHidesEntriesAndGoesBack() {
        assertFalse(activity.getSupportActionBar().isShowing());
        // At the default zoom, the summary shows the stored 100 in brackets before the
        // description.
        assertEquals("[100%] " + activity.getString(R.string.textzoom_summary), summary("prefTextZoom"));
        assertFalse(pref("prefIncognito").isVisible());
        // The run-in-background delay stays disabled until prefBackground is on, as the background
        // test shows.
        assertFalse(pref("prefRibDelay").isEnabled());
        // From API 28 the theme follows the system and cannot be chosen.
        assertFalse(pref("prefTheme").isEnabled());
        assertTrue(summary("prefTheme").startsWith("[" + activity.getString(R.string.theme_system) + "]"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());

        Toolbar bar = settings.getView().findViewById(R.id.settings_toolbar);
        assertEquals(activity.getString(R.string.settings), bar.getTitle());
        // The navigation button is the toolbar's ImageButton child, and clicking it closes
        // settings, which leaves main_ui empty.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        Browser.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.main_ui));

        // PocketBrowser shows incognito and hides the background entries instead.
        ReflectionHelpers.setStaticField(BrowserVersion.class, "version", BrowserVersion.Version.POCKETBROWSER);
        // Settings is opened again so the fragment is built under the version just set.
        settings = (SettingsFragment) menu(1);
        assertTrue(pref("prefIncognito").isVisible());
        assertFalse(pref("prefBackground").isVisible() || pref("prefRibDelay").isVisible());
        // A stored background choice holds there too.
        Browser.prefs().putBoolean("prefBackground", true).commit();
        // The value is written straight to shared preferences and read through PreferencesHandler,
        // with no settings click involved.
        assertTrue(prefs().getprefBackground());
    }

    @Test
    public void searchPreferencesReachTheStartPage() {
        // These three clicks flip JavaScript off and safe search and general trends on, which the
        // start URL later shows as js=0, safesearch=1 and nt=1.
        click("prefJS");
        click("prefSafesearch");
        click("prefGeneraltrends");
        choose("prefSearchengine", "ddg");
        assertTrue(summary("prefSearchengine").startsWith("[DuckDuckGo]"));
        // JavaScript is switched off on the current tab at once, without reopening it.
        assertFalse(tabSettings().getJavaScriptEnabled());
        // Leaving for the start page makes it load again with the new search parameters.
        menu(0);
        String url = Browser.loadedUrl(activity);
        assertTrue(url, url.contains("?js=0&engine=ddg&safesearch=1&nt=1&gl="));
    }

    @Test
    public void regionIsShownAndSentAndLanguageAsksForRestart() {
        // The custom language picks the search region: de_DE later adds gl=de to search URLs and
        // sends Accept-Language "de". The separate prefLang value only asks for a restart.
        choose("prefCustomLanguage", "de_DE");
        assertEquals("de_DE", prefs().getCustomUserLocale());
        assertTrue(summary("prefCustomLanguage").startsWith("[Germany (German)]"));
        choose("prefLang", "en_US");
        assertEquals("en_US", prefs().getprefLanguage());
        assertTrue(snacks.contains(activity.getString(R.string.restart_required)));

        // Back closes settings, so the address field in the main UI is reachable.
        activity.onBackPressed();
        UrlInputField field = activity.findViewById(R.id.urltext);
        field.setText("cats");
        // IME_ACTION_GO on the field searches the typed text, so "cats" ends in q=cats followed by
        // the region.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(Browser.loadedUrl(activity).endsWith("q=cats&gl=de"));
        assertEquals("de", shadowOf(Browser.tabs(activity).getCurrentFocusedTabWebview())
                .getLastAdditionalHttpHeaders().get("Accept-Language"));
    }

    @Test
    public void torModeShowsItsNoticeAndRestartNotice() {
        choose("prefTor", "enabled");
        assertEquals("enabled", prefs().getprefTor());
        // Each Tor mode shows its own toast, and the forced text fills in the app name
        // "InBrowser".
        assertEquals(activity.getString(R.string.tor_support_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(snacks.contains(activity.getString(R.string.restart_required)));
        assertTrue(summary("prefTor").startsWith("[" + activity.getString(R.string.orbot_pref_enabled) + "]"));
        choose("prefTor", "forced");
        assertEquals(activity.getString(R.string.tor_support_forced, "InBrowser"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void runInBackgroundEnablesTheDelay() {
        click("prefBackground");
        assertTrue(prefs().getprefBackground());
        // Turning background on disables Terminator, and turning it off again enables it.
        assertFalse(Terminator.isEnabled());
        assertTrue(pref("prefRibDelay").isEnabled());
        choose("prefRibDelay", "15000");
        // The list stores the string "15000", which is read back as the number of milliseconds and
        // shown as the 15-second entry.
        assertEquals(15000, prefs().getRibDelay());
        assertTrue(summary("prefRibDelay").startsWith("[" + activity.getString(R.string.rib_seconds_15) + "]"));
        click("prefBackground");
        assertTrue(Terminator.isEnabled());
        // After background is turned off, the delay summary reports disabled whatever delay was
        // stored.
        assertTrue(summary("prefRibDelay").startsWith("[" + activity.getString(R.string.rib_disabled) + "]"));
    }

    @Test
    public void textZoomSnapsToStepsAndReflowLocksIt() {
        MaterialDialog dialog = clickForDialog("prefTextZoom");
        AppCompatSeekBar seekbar = dialog.getCustomView().findViewById(R.id.seekbar_textcontrol);
        // The seek bar changes a set value at once: 7 reads back as 10 and 137 as 135, and only
        // the changed value reaches the WebView on OK.
        seekbar.setProgress(7);
        assertEquals(10, seekbar.getProgress());
        seekbar.setProgress(137);
        assertEquals(135, seekbar.getProgress());
        ok(dialog);
        assertEquals(135, tabSettings().getTextZoom());
        assertTrue(summary("prefTextZoom").startsWith("[135%]"));

        // Text reflow disables the zoom preference and switches the tab to TEXT_AUTOSIZING.
        click("prefTextreflow");
        assertFalse(pref("prefTextZoom").isEnabled());
        assertEquals(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING, tabSettings().getLayoutAlgorithm());
    }

    @Test
    public void restartPreferencesAskForRestartAndApplyAfterIt() {
        // Zoom controls apply live, while the four keys below only take effect after a restart.
        click("prefZoomControl");
        assertTrue(tabSettings().getDisplayZoomControls());
        for (String key : new String[]{"prefSwipeToRefresh", "prefLastpass", "prefSecure", "prefDisableDrawerSwipe"}) {
            // The list is cleared for each key, so a notice left by the previous key cannot pass
            // the check.
            snacks.clear();
            click(key);
            // The key is the assert message, so a failure names the preference. Only
            // prefDisableDrawerSwipe must show no restart notice.
            assertEquals(key, !key.equals("prefDisableDrawerSwipe"), snacks.contains(activity.getString(R.string.restart_required)));
        }
        assertTrue(prefs().getprefDisableDrawerSwipe());
        click("prefFullscreen");

        // A fresh activity reads the stored values: the secure and fullscreen flags are set,
        // swipe-to-refresh is off, and the READ_URL receiver is registered.
        Inbrowser restarted = Browser.start();
        assertNotEquals(0, restarted.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertNotEquals(0, restarted.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertFalse(restarted.findViewById(R.id.swipeToRefresh).isEnabled());
        boolean lastpass = false;
        for (ShadowApplication.Wrapper w : shadowOf(restarted.getApplication()).getRegisteredReceivers()) {
            // The receiver is found by type among everything the application registered, because
            // its registration is not otherwise visible.
            lastpass |= w.getBroadcastReceiver() instanceof ReadURLBroadcastReciever;
        }
        assertTrue(lastpass);
    }

    @Test
    public void userAgentChosenInDialogIsUsedByNewTabs() {
        MaterialDialog dialog = clickForDialog("prefAgent");
        // The radio button in adapter position 2 is the agent stored as "firefox".
        dialog.getRecyclerView().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.list_agent_radio).performClick();
        ok(dialog);
        assertEquals("firefox", prefs().getPrefAgent());
        // Only a tab created after the choice is checked, with the string UserAgentHandler gives
        // for "firefox".
        assertEquals(UserAgentHandler.getUserAgentString("firefox"),
                Browser.tabs(activity).addTab("http://127.0.0.1/", false, false).getWebView().getSettings().getUserAgentString());

        // A row reused for the chosen agent keeps that choice.
        dialog = clickForDialog("prefAgent");
        RecyclerView agents = dialog.getRecyclerView();
        // Binding position 2's data into the holder at position 0 copies what recycling does, and
        // confirming must still store "firefox".
        agents.getAdapter().bindViewHolder(agents.findViewHolderForAdapterPosition(0), 2);
        ok(dialog);
        assertEquals("firefox", prefs().getPrefAgent());

        // The custom row takes typed text; left empty it falls back to the first agent.
        for (String typed : new String[]{"Agent/1", ""}) {
            dialog = clickForDialog("prefAgent");
            RecyclerView rows = dialog.getRecyclerView();
            // RecyclerView creates holders only for laid-out rows, so position 6 must be scrolled
            // into view before it can be found.
            rows.scrollToPosition(6);
            Browser.idle();
            EditText custom = rows.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.list_agent_edittext);
            // Clicking the edit text selects the custom row before text is typed into it.
            custom.performClick();
            custom.setText(typed);
            Browser.idle();
            ok(dialog);
            // Typed text becomes the agent; empty text stores "default" while the custom value
            // stays empty.
            assertEquals(typed.isEmpty() ? "default" : typed, prefs().getPrefAgent());
            assertEquals(typed, prefs().getPrefCustomAgent());
        }
        // The first round, with "Agent/1", shows its agent in a snackbar.
        assertTrue(snacks.contains(activity.getString(R.string.active_agent) + ": Agent/1"));
    }

    @Test
    public void licenceOpensInNewTabAndAboutNamesTheBrowser() {
        // The about title joins the app name with "v." plus the version name and the version code
        // in parentheses.
        assertEquals("InBrowser v.1.0 (0)", pref("static_about").getTitle().toString());
        click("static_licence");
        // The licence page opens in a second tab, and settings closes.
        assertEquals("file:///android_asset/licenses.html", Browser.loadedUrl(activity));
        assertEquals(2, Browser.tabs(activity).getTabs().size());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.main_ui));
    }
}
