/*
 * Builds the browser's settings screen from an XML preference resource and keeps each preference's
 * summary in step with its stored value. onCreatePreferences looks up the preferences by key,
 * hides or disables entries by SDK level and browser variant, and fills the search-engine and
 * locale lists. It also attaches click handlers that open dialogs, child fragments or new tabs,
 * and registers the fragment as a shared-preference listener. Later changes reach
 * onSharedPreferenceChanged, which rewrites the summary through updateDescriptionForPreference,
 * shows a restart snackbar for some keys and sends log events. The view callbacks hide the
 * activity toolbar while this screen shows its own, and restore it when the view goes away.
 */
package nu.draranor.inbrowser.lib.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.adapter.AgentsAdapter;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.model.Country;
import nu.draranor.inbrowser.lib.model.SearchEngine;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.FragmentUtils;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.Utils;

/**
 * The fragment listens to its own preference screen's SharedPreferences. It registers in
 * onCreatePreferences and unregisters in onDestroy, so the listener stays active while the
 * fragment exists, even between onDestroyView and onDestroy.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference prefSearchengine;
    private ListPreference prefCustomLocaleListPreference;
    private ListPreference prefTor;
    private ListPreference prefTheme;
    private ListPreference prefRibDelay;
    private ListPreference prefLanguage;
    private Preference prefTextZoom;
    /**
     * Zero means the zoom value has not been read yet. updateDescriptionForPreference then loads
     * it from PreferencesHandler, and the zoom dialog's OK button overwrites it with the chosen
     * value.
     */
    private Integer newTextZoomValue = 0;
    private CheckBoxPreference prefBackground;
    private CheckBoxPreference prefTextreflow;
    private CheckBoxPreference prefRib;
    private Preference prefAgent;
    /**
     * Kept as a field so the user-agent dialog's OK callback can read the row and custom text
     * chosen in the list the dialog showed.
     */
    private AgentsAdapter adapter;
    private Preference customHeaders;
    /**
     * Taken from the container in onCreateView and shown again in onDestroyView, so both calls act
     * on the same toolbar.
     */
    private Toolbar originalToolbar;

    private BrowserVersion.Version browserVersion;

    private String browserName;

    /**
     * Set in onAttach and again in onCreatePreferences. All string lookups, dialogs and toasts in
     * this class use it.
     */
    private Context context;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflating the resource must come first, because every findPreference call below returns
        // a preference only after the screen holds it.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        context = getContext();

        browserVersion= BrowserVersion.getVersion();
        browserName= BrowserVersion.getVersionname();
        String versionNumber= BrowserVersion.getVersionNumber();
        // prefRib and prefBackground (below) both look up the key "prefBackground", so they are
        // the same checkbox. prefRib is the one that enables or disables prefRibDelay.
        prefRib = (CheckBoxPreference)this.findPreference("prefBackground");
        prefRibDelay = (ListPreference)findPreference("prefRibDelay");
        prefCustomLocaleListPreference = (ListPreference)findPreference("prefCustomLanguage");
        prefTheme = (ListPreference)findPreference("prefTheme");
        prefSearchengine = (ListPreference)findPreference("prefSearchengine");
        prefTor = (ListPreference)findPreference("prefTor");
        prefTextZoom = findPreference("prefTextZoom");
        prefTextreflow = (CheckBoxPreference)findPreference("prefTextreflow");
        prefLanguage = (ListPreference)findPreference("prefLang");
        prefAgent = findPreference("prefAgent");
        prefBackground = (CheckBoxPreference)findPreference("prefBackground");
        customHeaders = findPreference("customHeaders");

        // The order matters. The visibility rules read browserVersion and the preferences found
        // above, and the list entries must be set before setDefaultDescriptionsBasedOnValues.
        // ListPreference.getEntry can only map the stored value to a label once entries and values
        // exist.
        showHideSettingsBasedOnSdkVersion();
        checkifRibIsActive();
        loadDeviceLocals();
        setupSearchEngines();
        setupUserAgents();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        customClickListners();
        setDefaultDescriptionsBasedOnValues();
        setupCustomHeaders();


        // Bold app name followed by the version in the about preference
        Spannable nameAndVersion = new SpannableString(browserName + " v." + versionNumber);

        // Only the name part is bold. For a name "Browser" and version "2.1", the title is
        // "Browser v.2.1" and the bold span covers characters 0 to 7.
        nameAndVersion.setSpan(
                new StyleSpan(Typeface.BOLD),
                0,
                browserName.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        findPreference("static_about").setTitle(nameAndVersion);
        // The about summary is a formatted string resource with the vendor name passed as its
        // argument, tinted with the hint colour over its full length.
        Spannable summary = new SpannableString(context.getString(R.string.about_companyname, "Sample Vendor Inc"));
        summary.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(context.getResources(), R.color.text_color_hint, null)),
                0, summary.length(), 0);
        findPreference("static_about").setSummary(summary);

    }

    /**
     * Opening the headers editor pushes a HeadersFragment tagged "headerFragment" with
     * scale-and-fade animations. Returning false leaves the click unconsumed, so the preference's
     * default click handling still runs.
     */
    private void setupCustomHeaders() {
        customHeaders.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentUtils.showFragment("headerFragment",
                        new HeadersFragment(), false,
                        getFragmentManager(), R.anim.scale_and_fade_in,
                        R.anim.scale_and_fade_out, getActivity());
                return false;
            }
        });
    }

    private void customClickListners() {
        // On API 11 to 22 inclusive, picking any theme other than "light" shows a notice dialog
        // with the device-rotation text. Returning true in every case lets the new value be stored
        // either way.
        prefTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                int sdkInt = android.os.Build.VERSION.SDK_INT;
                if (sdkInt >= android.os.Build.VERSION_CODES.HONEYCOMB && sdkInt <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (!o.toString().equals("light")) {
                        com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(context);
                        builder.title(getString(R.string.notice));
                        builder.content(getString(R.string.device_rotation_disabled_settings_content));
                        builder.positiveText(R.string.ok);
                        builder.show();
                    }
                }
                return true;
            }
        });
        // Text zoom is edited in a dialog with a seek bar rather than a stock preference.
        // Returning true marks the click as handled.
        findPreference("prefTextZoom").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                builder.title(context.getResources().getText(R.string.textzoom_title));
                builder.customView(R.layout.widget_seekbarpreference, false);
                builder.positiveText(R.string.ok);
                builder.negativeText(R.string.cancel);
                // The value is read from the seek bar only when OK is pressed, and Cancel discards
                // it. It is also kept in newTextZoomValue so the summary shows the new zoom
                // without another read.
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        AppCompatSeekBar seekbar = (AppCompatSeekBar) dialog.getCustomView().findViewById(R.id.seekbar_textcontrol);
                        newTextZoomValue = seekbar.getProgress();
                        PreferencesHandler.getInstance().setPrefTextZoom(newTextZoomValue);
                    }
                });
                // The dialog is built before it is shown so its custom view exists and the seek
                // bar can start at the stored zoom value.
                MaterialDialog dialog = builder.build();

                View dialogView = dialog.getCustomView();

                final AppCompatSeekBar seekbar = (AppCompatSeekBar) dialogView.findViewById(R.id.seekbar_textcontrol);
                seekbar.setProgress(PreferencesHandler.getInstance().getPrefTextZoom());

                final TextView seekBarValue = (TextView) dialogView.findViewById(R.id.seekbar_textcontrol_value);
                seekBarValue.setText(seekbar.getProgress() + "%");
                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress snaps down to a multiple of 5 with a floor of 10. For example,
                        // 37 becomes 35, 14 becomes 10, and 7 becomes 5 and is then raised to 10.
                        int roundProgress = (progress / 5) * 5;
                        if (roundProgress <= 10) {
                            roundProgress = 10;
                        }
                        seekbar.setProgress(roundProgress);
                        seekBarValue.setText(roundProgress + "%");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                dialog.show();


                return true;
            }
        });
        // Tries to open the store listing through confirmedStartActivity. If that throws, for
        // example because no app handles market: links, it opens the web page in a new browser tab
        // instead and leaves settings. Only the direct startActivity path can throw into this
        // catch; the confirmation-dialog path catches inside its own callback.
        findPreference("static_follow_pia").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=example.vendor.android"));
                    confirmedStartActivity(intent, "");
                } catch (Exception notOnDeviceException) {
                    EventHandler.getInstance().sendEvent(EventHandler.NewTabEvent.class, new EventHandler.NewTabEvent() {
                        @Override
                        public String getUrl() {
                            return "https://www.vendor.example";
                        }
                    });
                    getActivity().onBackPressed(); // return to main activity mode
                }

                return true;

            }
        });
        // The licence page is a bundled asset opened as a new tab through EventHandler.
        // onBackPressed then closes settings so that tab becomes visible.
        findPreference("static_licence").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                EventHandler.getInstance().sendEvent(EventHandler.NewTabEvent.class, new EventHandler.NewTabEvent() {
                    @Override
                    public String getUrl() {
                        return "file:///android_asset/licenses.html";
                    }
                });
                getActivity().onBackPressed(); // return to main activity mode
                return true;
            }
        });
    }

    /**
     * When Terminator.isEnabled() is false, the intent starts at once. Otherwise a dialog naming
     * the app asks before leaving, and the activity starts only on OK; Cancel does nothing.
     */
    private void confirmedStartActivity(final Intent intent, String url) {
        if (!Terminator.isEnabled()) {
            startActivity(intent);
        } else {

            MaterialDialog.Builder adb = new MaterialDialog.Builder(context);
            adb.title(context.getString(R.string.leaving_inbrowser_title, context.getString(R.string.app_name)));
            adb.content(context.getString(R.string.leaving_inbrowser, context.getString(R.string.app_name)));
            adb.positiveText(R.string.ok);
            adb.negativeText(R.string.cancel);

            adb.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    try {
                        // FLAG_ACTIVITY_NO_HISTORY keeps the launched activity out of the history
                        // stack. NEW_TASK, CLEAR_TOP and SINGLE_TOP start it in its own task and
                        // reuse an existing top instance.
                        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } catch (Exception e) {
                    }

                }
            });

            adb.show();
        }
    }

    /**
     * Fills two parallel arrays from Inbrowser.getSearchEngines(), so index i holds one engine's
     * display name in names and its stored key in keys. The list shows names and saves keys, and
     * an empty engine list gives empty arrays.
     */
    private void setupSearchEngines() {
        String[] names = new String[Inbrowser.getSearchEngines().size()];
        String[] keys = new String[Inbrowser.getSearchEngines().size()];
        int counter = 0;
        for (SearchEngine searchEngine : Inbrowser.getSearchEngines()) {
            names[counter] = searchEngine.getName();
            keys[counter] = searchEngine.getKey();
            counter++;
        }
        prefSearchengine.setEntries(names);
        prefSearchengine.setEntryValues(keys);
    }


    /**
     * Builds the locale list from every locale the runtime offers. Locales whose display country
     * is empty, such as language-only locales, are skipped.
     */
    private void loadDeviceLocals() {
        if(prefCustomLocaleListPreference != null) {
            try {
                final Locale[] locales = Locale.getAvailableLocales();
                ArrayList<Country> countries = new ArrayList<>(locales.length);
                Map<String, String> seenCodes = new HashMap<>();

                for (Locale l : locales) {
                    if (Strings.isNullOrEmpty(l.getDisplayCountry())) {
                        continue;
                    }

                    // The stored code joins language and country with "_". For instance,
                    // Locale("de", "AT") gives "de_AT" and, on an English device, the label
                    // "Austria (German)".
                    final String code = l.getLanguage() + "_" + l.getCountry();

                    // seenCodes maps each code to itself, so the containsValue check keeps only
                    // the first locale with a given code, and variants sharing language and
                    // country appear once.
                    if (!seenCodes.containsValue(code)) {
                        final String label = l.getDisplayCountry() + " (" + l.getDisplayLanguage() + ")";
                        countries.add(new Country(code, label));
                        seenCodes.put(code, code);
                    }
                }

                // Sorting uses Country's own ordering. The "auto" entry is inserted afterwards at
                // index 0 so it always stays first.
                Collections.sort(countries);

                //Add the auto country to the countries list
                countries.add(0, new Country("auto", context.getString(R.string.pref_locale_auto)));

                String[] strVals = new String[countries.size()];
                String[] keys = new String[countries.size()];
                int counter = 0;

                for (Country c : countries) {
                    strVals[counter] = c.getLabel();
                    keys[counter] = c.getCode();
                    counter++;
                }

                if (strVals.length > 0 && keys.length > 0) {
                    prefCustomLocaleListPreference.setEntries(strVals);
                    prefCustomLocaleListPreference.setEntryValues(keys);
                    prefCustomLocaleListPreference.setDefaultValue("auto");
                }

            } catch (Exception e) {
                Log.d("Preferences", e.getMessage());
                prefCustomLocaleListPreference.setVisible(false);
            }
        }
    }

    /**
     * Text zoom can be edited only while text reflow is unchecked. The loop then refreshes the
     * summary of each listed key; prefBackground is not listed because the prefRibDelay branch
     * already covers its state.
     */
    private void setDefaultDescriptionsBasedOnValues() {
        prefTextZoom.setEnabled(!prefTextreflow.isChecked());
        List<String> keys = new ArrayList<>();
        keys.add("prefRibDelay");
        keys.add("prefCustomLanguage");
        keys.add("prefTheme");
        keys.add("prefSearchengine");
        keys.add("prefTor");
        keys.add("prefTextZoom");
        keys.add("prefLang");
        for (String key : keys) {
            updateDescriptionForPreference(key);
        }
    }

    /**
     * In the POCKETBROWSER variant both preferences are hidden by
     * showHideSettingsBasedOnSdkVersion, so nothing is toggled. Otherwise the delay list is usable
     * only while the prefBackground checkbox is checked.
     */
    private void checkifRibIsActive() {
        if (browserVersion == BrowserVersion.Version.POCKETBROWSER)
            return;
        prefRibDelay.setEnabled(prefRib.isChecked());
    }

    /**
     * Hides preferences that depend on platform features by SDK level, and hides some per browser
     * variant. This must run after the fields are looked up, because it reads prefTextZoom,
     * prefRib, prefRibDelay and customHeaders.
     */
    private void showHideSettingsBasedOnSdkVersion() {
        final Preference themePref = findPreference("prefTheme");
        // Hide text zoom before ICE_CREAM_SANDWICH
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            prefTextZoom.setVisible(false);
        }

        // Hide zoom control before HONEYCOMB
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            findPreference("prefZoomControl").setVisible(false);
        }

        // prefIncognito is visible only in the POCKETBROWSER variant, and the prefBackground
        // checkbox and its delay are visible only outside it.
        if (browserVersion != BrowserVersion.Version.POCKETBROWSER)
            findPreference("prefIncognito").setVisible(false);

        if (browserVersion == BrowserVersion.Version.POCKETBROWSER) {
            prefRib.setVisible(false);
            prefRibDelay.setVisible(false);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            findPreference("prefZoomControl").setVisible(false);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            findPreference("prefLastpass").setVisible(false);
        }

        // Hide custom HTTP headers before HONEYCOMB
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            customHeaders.setVisible(false);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            findPreference("prefTextZoom").setVisible(false);
            themePref.setVisible(false);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            findPreference("prefGoogleAutocomplete").setVisible(false);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            findPreference("prefSwipeToRefresh").setVisible(false);
        }
        // On Android P and later, the theme is forced to follow the system through
        // PreferencesHandler and the theme preference is disabled. updateDescriptionForPreference
        // likewise shows the system-theme text on these versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PreferencesHandler.getInstance().setPrefThemeToSystem();
            themePref.setEnabled(false);
        }
    }

    /**
     * Runs for every key written to the screen's SharedPreferences. The summary and restart notice
     * are handled first for any key, then key-specific side effects and log events follow.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateDescriptionForPreference(key);
        notifyUserIfRestartIsRequired(key);

        // Re-evaluates whether the delay list is enabled, and logs "enable" or "disabled" under
        // "Run In Background".
        if (key.equals("prefBackground")) {
            prefRibDelay.setEnabled(prefRib.isChecked());
            final String ribOptionForLog = prefBackground.isChecked() ? "enable" : "disabled";
            Utils.setCustomLogEvent("Settings", new HashMap<String, Object>() { {
                put("Run In Background", ribOptionForLog); } });
        } else if(key.equals("prefTor")) {
            // Switching Tor to "disabled" logs nothing and shows no toast, though the summary and
            // restart snackbar above have already run.
            if (prefTor.getValue().equals("disabled"))
                return;

            final String torAnswerForLog = prefTor.getValue();
            Utils.setCustomLogEvent("Settings", new HashMap<String, Object>() { {
                put("TOR", torAnswerForLog); } });
            String text = null;

            if (prefTor.getValue().equals("enabled")) {
                text = context.getString(R.string.tor_support_enabled);
            }
            if (prefTor.getValue().equals("forced")) {
                text = context.getString(R.string.tor_support_forced, browserName);
            }

            Toast.makeText(context, text, Toast.LENGTH_LONG).show();

        } else if (key.equals("prefTextreflow")){
            prefTextZoom.setEnabled(!prefTextreflow.isChecked());
        } else if (key.equals("prefAgent")) {
        } else if (key.equals("prefSearchengine")) {
            // getEntry is null when the stored key matches none of the entries set by
            // setupSearchEngines, so no log event is sent then.
            if(prefSearchengine.getEntry() == null)
                return;

            final String searchForLog = prefSearchengine.getEntry().toString();
            Utils.setCustomLogEvent("SearchEngine", new HashMap<String, Object>() { {
                put("Settings", searchForLog); } });
        } else if (key.equals("prefTheme")) {
            if(prefTheme.getValue() == null)
                return;

            final String themeForLog = prefTheme.getValue();
            Utils.setCustomLogEvent("Settings", new HashMap<String, Object>() { {
                put("Theme", themeForLog); } });
        }
    }

    /**
     * Shows a short "restart required" snackbar for the listed keys only. Any other key does
     * nothing here.
     */
    private void notifyUserIfRestartIsRequired(String key) {
        switch (key) {
            case "prefTor":
            case "prefLang":
            case "prefTheme":
            case "prefZoomControl":
            case "prefLastpass":
            case "prefSecure":
            case "prefSwipeToRefresh":
                Utils.showSnackBar(context.getString(R.string.restart_required), Snackbar.LENGTH_SHORT, null);
                break;
            default:
                break;

        }
    }

    /**
     * Shows a dialog listing the built-in agents from the agentOptions resource, plus a "Custom"
     * row. Values come from agentValues, with the stored custom agent appended when it is not
     * empty, and labels and values are matched by index.
     */
    private void setupUserAgents() {
        prefAgent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                FragmentActivity ctx = getActivity();
                LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);

                String[] items = getResources().getStringArray(R.array.agentOptions);
                List<String> agents = new ArrayList<>(Arrays.asList(items));

                String[] vals = getResources().getStringArray(R.array.agentValues);
                List<String> values = new ArrayList<>(Arrays.asList(vals));

                String currentAgent = PreferencesHandler.getInstance().getPrefAgent();
                String currentCustomAgent = PreferencesHandler.getInstance().getPrefCustomAgent();

                int choice = 0;
                agents.add("Custom");
                if (!TextUtils.isEmpty(currentCustomAgent)) {
                    values.add(currentCustomAgent);
                }

                // The preselected row is the first value equal to the current agent, or 0 if none
                // matches. For example, with three built-in values and a stored custom agent that
                // is also the current one, choice is 3, which is the "Custom" row.
                for (int i = 0; i < values.size(); i++) {
                    if (values.get(i).equals(currentAgent)) {
                        choice = i;
                        break;
                    }
                }
                Log.d("Preferences", "choice = " + choice);

                adapter = new AgentsAdapter(agents, currentCustomAgent, choice);

                MaterialDialog.Builder builder = new MaterialDialog.Builder(ctx);
                builder.adapter(adapter, layoutManager);
                builder.title(R.string.useragent_pref_title);
                builder.positiveText(R.string.save);
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The lists are rebuilt from the resources without the "Custom" label.
                        // Custom text that is not empty and not the literal "null" is appended as
                        // both label and value and saved.
                        int prefChoice = adapter.getChoice();
                        String[] items = getResources().getStringArray(R.array.agentOptions);
                        List<String> agents = new ArrayList<>(Arrays.asList(items));
                        String[] vals = getResources().getStringArray(R.array.agentValues);
                        List<String> values = new ArrayList<>(Arrays.asList(vals));

                        String custom = adapter.getCustomAgent();
                        if (!TextUtils.isEmpty(custom) && !custom.equals("null")) {
                            agents.add(custom);
                            values.add(custom);
                            PreferencesHandler.getInstance().setPrefCustomAgent(custom);
                        } else {
                            // Without custom text, a choice past the built-in values falls back to
                            // 0. For example, picking row 3 (Custom) of three built-in agents with
                            // empty text saves the first built-in agent and clears the custom
                            // agent.
                            if (prefChoice >= values.size())
                                prefChoice = 0;
                            PreferencesHandler.getInstance().setPrefCustomAgent("");
                        }

                        final String pref = values.get(prefChoice);
                        Log.d("Preferences", "choice = " + prefChoice);
                        Log.d("Preferences", "prefChoice = " + custom);

                        // save to permanent
                        PreferencesHandler.getInstance().setPrefAgent(pref);

                        Utils.showSnackBar(context.getText(R.string.active_agent) + ": " + agents.get(prefChoice), Snackbar.LENGTH_SHORT, null);
                        Utils.setCustomLogEvent("UserAgent", new HashMap<String, Object>() { {
                            put("Permanent Agent", pref); } });
                    }
                });
                builder.negativeText(R.string.cancel);
                builder.show();
                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs.
                return false;
            }
        });
    }

    /**
     * Builds the summary as "[value] setting", where setting is the preference's summary string
     * and value describes its current state. Unknown keys leave preference null, so nothing
     * changes.
     */
    private void updateDescriptionForPreference(String key) {
        Preference preference = null;
        String setting = "";
        String value = "";
        // Both keys update the delay list's summary, because unchecking the prefBackground
        // checkbox changes what the delay shows. Stored delays are in milliseconds; any value
        // other than 0, 5000, 15000 or 30000 leaves value empty and shows "[] ".
        if (key.equals("prefRibDelay") || key.equals("prefBackground")) {
            setting = context.getString(R.string.rib_delayed_summary);
            preference = prefRibDelay;
            if (!prefRib.isChecked()) {
                value = context.getString(R.string.rib_disabled);
            } else {
                String rib_option_value = prefRibDelay.getValue();
                if (rib_option_value.equals("0")) {
                    value = context.getString(R.string.indefinitely);
                } else if (rib_option_value.equals("5000")) {
                    value = context.getString(R.string.rib_seconds_5);
                } else if (rib_option_value.equals("15000")) {
                    value = context.getString(R.string.rib_seconds_15);
                } else if (rib_option_value.equals("30000")) {
                    value = context.getString(R.string.rib_seconds_30);
                }
            }
        } else if (key.equals("prefCustomLanguage")) {
            setting = context.getString(R.string.pref_locale_summary);
            preference = prefCustomLocaleListPreference;

            String prefValue = prefCustomLocaleListPreference.getValue();
            // A stored code such as "de_AT" is split back into language and country to rebuild the
            // display label. "auto", and any value without "_", shows the automatic label.
            if (!prefValue.equals("auto")) {
                if (prefValue.contains("_")) {
                    String[] part = prefValue.split("_");
                    Locale locale = new Locale(part[0], part[1]);
                    value = locale.getDisplayCountry() + " (" + locale.getDisplayLanguage() + ")";
                } else {
                    value = context.getString(R.string.pref_locale_auto);
                }
            } else {
                value = context.getString(R.string.pref_locale_auto);
            }
        } else if (key.equals("prefTor")) {
            setting = context.getString(R.string.orbot_pref_summary);
            preference = prefTor;
            if (prefTor.getValue().equals("enabled")) {
                value = context.getString(R.string.orbot_pref_enabled);
            } else if (prefTor.getValue().equals("forced")) {
                value = context.getString(R.string.orbot_pref_forced);
            } else {
                value = context.getString(R.string.orbot_pref_disabled);
            }
        } else if (key.equals("prefSearchengine")) {
            if(prefSearchengine.getEntry() == null)
                return;
            setting = context.getString(R.string.searchengine_summary);
            preference = prefSearchengine;
            value = prefSearchengine.getEntry().toString();
        } else if (key.equals("prefTheme")) {
            setting = context.getString(R.string.theme_summary);
            preference = prefTheme;
            if (prefTheme.getValue().equals("light")) {
                value = context.getString(R.string.light);
            } else if (prefTheme.getValue().equals("dark")) {
                value = context.getString(R.string.dark);
            } else if (prefTheme.getValue().equals("auto")) {
                value = context.getString(R.string.theme_automatic);
            } else if (prefTheme.getValue().equals("system")) {
                value = context.getString(R.string.theme_system);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                value = context.getString(R.string.theme_system);
            }
        } else if (key.equals("prefTextZoom")) {
            setting = context.getString(R.string.textzoom_summary);
            preference = prefTextZoom;
            // Zero means the value has not been loaded yet, so the stored zoom is read once. After
            // that the field is the source, including values set by the zoom dialog.
            if (newTextZoomValue == 0) {
                newTextZoomValue = PreferencesHandler.getInstance().getPrefTextZoom();
            }
            value = newTextZoomValue + "%";
        } else if (key.equals("prefLang")) {
            // getEntry is null when the stored language matches no entry, and the summary is then
            // left as it is.
            if(prefLanguage.getEntry() == null)
                return;
            setting = context.getString(R.string.ui_language_summary);
            preference = prefLanguage;
            value = prefLanguage.getEntry().toString();
        }
        if (preference != null) {
            Spannable s = new SpannableString("[" + value + "] " + setting);
            preference.setSummary(s);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The activity's toolbar is found inside the container passed in and hidden, along with
        // the support action bar, while settings shows its own toolbar.
        originalToolbar = (Toolbar) container.findViewById(R.id.toolbar);
        FragmentUtils.showHideOriginalToolbar(false, originalToolbar, ((AppCompatActivity) getActivity()).getSupportActionBar(), true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A transparent divider with zero height removes the lines between preferences.
        setDivider(new ColorDrawable(Color.TRANSPARENT));
        setDividerHeight(0);
        // The settings layout supplies its own toolbar. Its back arrow is tinted with
        // colorPrimary, and tapping it closes settings through onBackPressed.
        Toolbar tb = (Toolbar) view.findViewById(R.id.settings_toolbar);
        tb.setTitle(context.getString(R.string.settings));
        Drawable back = ContextCompat.getDrawable(context, R.drawable.md_nav_back);
        back.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        tb.setNavigationIcon(back);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed(); // return to main activity mode
            }
        });
    }

    /**
     * Creates the fragment with an empty arguments bundle; the fragment reads nothing from it.
     */
    public static SettingsFragment newInstance() {
        Bundle args = new Bundle();
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the toolbar and action bar that onCreateView hid, using the toolbar saved then.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentUtils.showHideOriginalToolbar(true, originalToolbar, ((AppCompatActivity) getActivity()).getSupportActionBar(), true);
    }

    /**
     * Removes the listener registered in onCreatePreferences, so preference writes no longer reach
     * this fragment after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Stores the context as soon as the fragment is attached, before onCreatePreferences assigns
     * it again from getContext().
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
