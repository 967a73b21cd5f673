/*
 * Builds the settings screen from an XML preference resource, removes entries that don't apply to
 * the current browser version or Android release, and keeps each list preference's summary showing
 * its current value in bold brackets. onCreate attaches change listeners that call the checkAndSet
 * helpers, which rebuild the summary from the incoming value before the preference stores it. The
 * follow links either open an installed app through confirmedStartActivity or return a web address
 * to the caller in the result intent and finish. The toolbar is created in the setContentView
 * override and stored in mActionBar, which onCreate uses only after the superclass has laid out
 * the screen.
 */
package nu.draranor.inbrowser.lib.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.handler.ActivityHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.model.Country;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Strings;

@SuppressWarnings("deprecation")
public class PreferencesActivity extends PreferenceActivity {
	/**
	 * Toolbar from the wrapper layout. It is assigned in setContentView, so it stays null until
	 * the superclass onCreate has set the content view.
	 */
	private Toolbar mActionBar;
	/**
	 * Build flavour, read once in onCreate. It decides which preferences exist, and
	 * checkAndSetRibDelay and checkifRibIsActive test it again because the rib preferences are
	 * removed for POCKETBROWSER.
	 */
	private BrowserVersion.Version browserVersion;
	
    @SuppressWarnings({ "deprecation" })
	public void onCreate(Bundle savedInstanceState) {
    	// The theme and the no-title feature must be set before super.onCreate, because window
    	// features can't be requested once content has been added.
    	setTheme(R.style.ibPrefScreen);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
    	
    	// PreferenceActivity.onCreate calls setContentView, and the override below assigns
    	// mActionBar there, so this line must follow super.onCreate or it would dereference null.
    	mActionBar.setTitle("  " + getString(R.string.settings));
    	mActionBar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

    	// Each branch adds one flag and clears the opposite one, so the window follows the saved
    	// setting even if the other flag was set earlier.
    	if (PreferencesHandler.getInstance().getprefFullscreen()) {
    		// Fullscreen mode
    		Log.d("Preferences", "Enabling full screen");
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    	} else {
    		// Not fullscreen
    		Log.d("Preferences", "Disabling full screen");
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
  
		browserVersion = nu.draranor.inbrowser.util.BrowserVersion.getVersion();    	
    	
    	final String browserName = nu.draranor.inbrowser.util.BrowserVersion.getVersionname();
    	final String versionNumber = nu.draranor.inbrowser.util.BrowserVersion.getVersionNumber();

    	// The screen stays on while settings are open, whatever the fullscreen choice.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
        // The group lookups below depend on the keys defined in this resource; a missing key gives
        // null and the removePreference calls would fail.
        addPreferencesFromResource(R.xml.preferences);
 
        PreferenceGroup prefGroup = (PreferenceGroup) findPreference("generalCategory");
        PreferenceGroup prefExperience = (PreferenceGroup) findPreference("experienceCategory");
        PreferenceGroup prefCategorySecurity = (PreferenceGroup) findPreference("securityCategory");
        // Incognito is offered only in the POCKETBROWSER version, while the background and rib
        // delay entries exist only outside it; all code touching those keys later repeats this
        // check.
        if (this.browserVersion != nu.draranor.inbrowser.util.BrowserVersion.Version.POCKETBROWSER) {
        	Preference prefIncognito = this.findPreference("prefIncognito");
        	prefGroup.removePreference(prefIncognito);        	
        }

        if (this.browserVersion == nu.draranor.inbrowser.util.BrowserVersion.Version.POCKETBROWSER) {
        	Preference prefBackground =  this.findPreference("prefBackground");
        	prefGroup.removePreference(prefBackground);
        	Preference prefRibDelay = this.findPreference("prefRibDelay");
        	prefGroup.removePreference(prefRibDelay);        	
        }
        
        // Zoom control is removed below Honeycomb and the Lastpass entry below KitKat, each from
        // its own category group.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	Preference zoomControl = this.findPreference("prefZoomControl");
        	prefExperience.removePreference(zoomControl);
        }
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        	Preference lastpassPreference = this.findPreference("prefLastpass");
        	prefCategorySecurity.removePreference(lastpassPreference);
        }
        
        // Runs after the removals above, so the rib preferences it looks up are known to exist for
        // non-POCKETBROWSER builds.
        checkifRibIsActive();

        ListPreference customLocaleListPreference = (ListPreference) this.findPreference("prefCustomLanguage");
        // The list is filled at runtime from the device's locales instead of static arrays; if
        // anything throws, the whole entry is dropped from the general group rather than left
        // half-filled.
        if (customLocaleListPreference != null) {
	        try {
	        	Locale[] localeCodes = Locale.getAvailableLocales();
	        	 
	            ArrayList<Country> list = new ArrayList<Country>(localeCodes.length);
	            // Keyed and valued by the same "lang_COUNTRY" string, so it serves only as a
	            // seen-set; locales that differ only by variant or script map to one code, and
	            // only the first is kept.
	            Map<String, String> existingCodes = new HashMap<>();

	            for (Locale code : localeCodes) {
	                // Language-only locales have an empty display country and are skipped, so
	                // every entry carries both parts, e.g. "de_DE" labelled "Germany (German)" on
	                // an English device.
	                if (!Strings.isNullOrEmpty(code.getDisplayCountry()) &&
	                		!existingCodes.containsValue(code.getLanguage() + "_" + code.getCountry())) {
	                	list.add(new Country(code.getLanguage() + "_" + code.getCountry(),
	                			code.getDisplayCountry() + " (" + code.getDisplayLanguage() + ")"));
	                	existingCodes.put(code.getLanguage() + "_" + code.getCountry(),
	                			code.getLanguage() + "_" + code.getCountry());
	                }
	            }

	            // Sorting uses Country's own ordering; "auto" is inserted at index 0 afterwards so
	            // it always heads the list whatever that ordering does.
	            Collections.sort(list);
	            
	            list.add(0, new Country("auto", this.getString(R.string.pref_locale_auto)));
	            
	            // Labels and codes are parallel arrays: index i in one matches index i in the
	            // other, which is how ListPreference maps the chosen label back to its stored
	            // value.
	            String countryLabels[] = new String[list.size()];
	            String countryCodes[] = new String[list.size()];

	            int i = 0;
	            for (Country c : list) {
	            	countryLabels[i] = c.getLabel();
	            	countryCodes[i] = c.getCode();
	            	i++;
	            }
	            
	            if (countryLabels.length > 0 && countryCodes.length > 0) {
		            customLocaleListPreference.setEntries(countryLabels);
		            customLocaleListPreference.setEntryValues(countryCodes);
		            // Only sets a default for the preference object; a value already saved is not
		            // replaced.
		            customLocaleListPreference.setDefaultValue("auto");
	            }
	        	
	        } catch(Exception e) {
	        	Log.d("Preferences", e.getMessage());
	        	prefGroup.removePreference(customLocaleListPreference);
	        }	
        }
        
        Preference static_about = this.findPreference("static_about");
        Preference followus_category = this.findPreference("followus_category");
        followus_category.setTitle(getResources().getString(R.string.follow_us_on, "ExampleDev"));
        
    	// Title reads "<name> v.<number>"; the bold span covers just the name, e.g. a 9-character
    	// name bolds offsets 0 to 9 and leaves " v." and the number plain.
    	Spannable staticAboutTitle = new SpannableString(browserName + " v."
		+ versionNumber);
    	staticAboutTitle.setSpan(new StyleSpan(Typeface.BOLD), 0,
    			browserName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    	static_about.setTitle(staticAboutTitle);
        
        Spannable summary = new SpannableString("By ExampleDev, Sweden");
        // The colour span runs over the whole summary string.
        summary.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.material_blue_grey_800)), 0, summary.length(), 0);
        
        static_about.setSummary(summary);
        
        final Preference static_follow_twitter = findPreference("static_follow_twitter");
        static_follow_twitter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// getPackageInfo throws when the package isn't installed, which sends control
					// to the outer catch and the web fallback.
					getPackageManager().getPackageInfo("com.twitter.android", 0);
					try {
						// The app URI and the extra both carry the same numeric user id; the inner
						// catch only logs, so a failed launch here does not fall back to the web.
						String formattedTwitterAddress = "twitter://user?user_id=100000001";
						Intent browseTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse(formattedTwitterAddress));
						long twitterId = 100000001L;
						browseTwitter.putExtra("user_id", twitterId);
						confirmedStartActivity(browseTwitter, "");
						
					} catch (Exception e) {
						Log.d("Preferences", e.getMessage());
						
					}
				} catch (Exception e) {
					// The web address travels back to the calling activity as the "prefUrl" extra
					// on the original intent, with RESULT_OK, and this screen closes so the caller
					// can open it.
					getIntent().putExtra("prefUrl", "https://twitter.com/exampledevapps");
					setResult(RESULT_OK, getIntent());
					finish();
				}
				return true;
			}
        });
        
 
        Preference static_follow_facebook = findPreference("static_follow_facebook");
        static_follow_facebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// Same pattern as the Twitter link: installed app check, app URI through
					// confirmedStartActivity, otherwise the page URL goes back to the caller.
					getPackageManager().getPackageInfo("com.facebook.katana", 0);
					confirmedStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000001")), "");
	

				} catch (Exception e) {
					getIntent().putExtra("prefUrl", "https://www.facebook.com/pages/ExampleDev/100000000000001");
					setResult(RESULT_OK, getIntent());
					finish();
				}
				return true;
			}
        });

        Preference static_follow_gplus = findPreference("static_follow_gplus");
        static_follow_gplus.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// setPackage limits the intent to that one app. The fallback runs only if
					// ActivityNotFoundException reaches this handler, which happens on the direct
					// startActivity path; inside the confirmation dialog exceptions are swallowed
					// there.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://plus.google.com/100000000000000000001/"));
					intent.setPackage("com.google.android.apps.plus");
					confirmedStartActivity(intent, "");
				} catch (ActivityNotFoundException e) {
					getIntent().putExtra("prefUrl", "https://plus.google.com/100000000000000000001/posts");
					setResult(RESULT_OK, getIntent());
					finish();
				}
				return true;
			}
        });
        
        final Preference orbot_setting = this.findPreference("prefTor");      
        // The stored Tor value is shown upper-cased in the summary, e.g. "forced" appears as
        // "[FORCED]".
        checkAndSetOrbotStatus(orbot_setting, PreferencesHandler.getInstance().getprefTor().toUpperCase());
        
        Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The summary is refreshed before the value is stored; returning true below lets
				// the preference persist newValue.
				checkAndSetOrbotStatus(preference, newValue.toString().toUpperCase());
				if (!newValue.equals("disabled")) {
					String text = null;
					// "enabled" and "forced" each get their own toast text, the forced one
					// including the browser name; "disabled" shows no toast.
					if (newValue.equals("enabled")) text = getString(R.string.tor_support_enabled);
					else if (newValue.equals("forced")) text = getString(R.string.tor_support_forced, browserName);
					
					Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG).show();
				}
        		return true;
        	}
        };
        orbot_setting.setOnPreferenceChangeListener(changeListener);
        
        final Preference agent_setting = this.findPreference("prefAgent"); 
        // Each list preference follows the same pattern: set the summary from the saved value,
        // then a listener refreshes it from the new value on each change.
        checkAndSetAgentPref(agent_setting, PreferencesHandler.getInstance().getPrefAgent());
        
        Preference.OnPreferenceChangeListener changeAgentListener = new Preference.OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
				checkAndSetAgentPref(preference, newValue.toString());
        		return true;
        	}
        };
        agent_setting.setOnPreferenceChangeListener(changeAgentListener);
        
        final Preference search_engine = this.findPreference("prefSearchengine"); 
        checkAndSetSearchengine(search_engine, PreferencesHandler.getInstance().getPrefSearchEngine());
        
        Preference.OnPreferenceChangeListener changeSearchengineListener = new Preference.OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
				checkAndSetSearchengine(preference, newValue.toString());
        		return true;
        	}
        };
        search_engine.setOnPreferenceChangeListener(changeSearchengineListener);
        
        // Looked up again because the earlier catch may have removed the entry, in which case
        // findPreference gives null and no listener is attached.
        final Preference customLocalePreference = this.findPreference("prefCustomLanguage"); 
        if (customLocalePreference != null) {
            checkAndSetCustomUserLocale(customLocalePreference, PreferencesHandler.getInstance().getPrefCustomLanguage());
            
            Preference.OnPreferenceChangeListener changeCustomLocalePreferenceListener = new Preference.OnPreferenceChangeListener() {
            	@Override
            	public boolean onPreferenceChange(Preference preference, Object newValue) {
    				checkAndSetCustomUserLocale(preference, newValue.toString());
            		return true;
            	}
            };
            customLocalePreference.setOnPreferenceChangeListener(changeCustomLocalePreferenceListener);
        }
                
        if (this.browserVersion != nu.draranor.inbrowser.util.BrowserVersion.Version.POCKETBROWSER) {
        	final Preference rib_delay = this.findPreference("prefRibDelay"); 
	        // When running in background is off the summary shows the disabled label, passed as
	        // -1, instead of the stored delay.
	        if (PreferencesHandler.getInstance().getprefBackground()) {
	        	checkAndSetRibDelay(rib_delay, PreferencesHandler.getInstance().getRibDelay());
	        } else checkAndSetRibDelay(rib_delay, -1);
	        
	        Preference.OnPreferenceChangeListener changeRibDelayListner = new Preference.OnPreferenceChangeListener() {
	        	@Override
	        	public boolean onPreferenceChange(Preference preference, Object newValue) {
	        		// List entry values arrive as strings, so they are parsed back to milliseconds
	        		// before the summary lookup.
	        		checkAndSetRibDelay(preference, Integer.parseInt(newValue.toString()));
	        		return true;
	        	}
	        };
	        rib_delay.setOnPreferenceChangeListener(changeRibDelayListner);
        
	        final Preference runInBackground = this.findPreference("prefBackground");
	        Preference.OnPreferenceChangeListener backgroundChangeListner = new Preference.OnPreferenceChangeListener() {
	        	@Override
	        	public boolean onPreferenceChange(Preference preference, Object newValue) {
	        		// Flipping the checkbox also switches the delay list: on restores the saved
	        		// delay summary and enables it, off shows the disabled label and greys it out.
	        		boolean ribActive = (Boolean)newValue;
	        		
	        		if (ribActive) {
	        			rib_delay.setEnabled(true);
	        			checkAndSetRibDelay(rib_delay, PreferencesHandler.getInstance().getRibDelay());
	        		} else {
	        			checkAndSetRibDelay(rib_delay, -1);
	        			rib_delay.setEnabled(false);
	        		}
	        		return true;
	        	}
	        };
	        runInBackground.setOnPreferenceChangeListener(backgroundChangeListner);
        }
    }   
    
	/**
	 * Maps a delay in milliseconds to its label: 0 is indefinite, 5000, 15000 and 30000 are the
	 * fixed choices, -1 means disabled; any other value leaves an empty label and the summary
	 * starts "[]".
	 */
	private void checkAndSetRibDelay(Preference pref, int newValue) {
		if (this.browserVersion != nu.draranor.inbrowser.util.BrowserVersion.Version.POCKETBROWSER) {
			String ribValueText = "";
			
			if (newValue == 0) ribValueText = getResources().getString(R.string.indefinitely);
			else if (newValue == 5000) ribValueText = getResources().getString(R.string.rib_seconds_5);
			else if (newValue == 15000) ribValueText = getResources().getString(R.string.rib_seconds_15);
			else if (newValue == 30000) ribValueText = getResources().getString(R.string.rib_seconds_30);
						
			if (newValue == -1) ribValueText = getResources().getString(R.string.rib_disabled);
			
	    	Spannable summary = new SpannableString("[" + ribValueText + "]"	+ " " + getResources().getString(R.string.rib_delayed_summary));
	    	// Bold covers the label plus both brackets, e.g. a 10-character label bolds offsets 0
	    	// to 12.
	    	summary.setSpan(new StyleSpan(Typeface.BOLD), 0, ribValueText.length() + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			pref.setSummary(summary);
		}
	}
    
	/**
	 * Known keys "google", "yahoo" and "default" are shown by their localized names; any other
	 * value is shown as stored.
	 */
	private void checkAndSetSearchengine(Preference pref, String newValue) {
		String searchengineStatus = newValue;
		
		if (searchengineStatus.equals("google")) {
    		searchengineStatus = getResources().getString(R.string.search_google);
    	} else if (searchengineStatus.equals("yahoo")) {
    		searchengineStatus = getResources().getString(R.string.search_yahoo);
    	} else if (searchengineStatus.equals("default")) {
    		searchengineStatus = getResources().getString(R.string.search_default);
    	}
		
    	Spannable summary = new SpannableString("[" + searchengineStatus + "]"	+ " " + getResources().getString(R.string.searchengine_summary));
    	// The +2 widens the bold span to cover the two brackets around the engine name.
    	summary.setSpan(new StyleSpan(Typeface.BOLD), 0, searchengineStatus.length() + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		pref.setSummary(summary);
	}
	
	/**
	 * Null-safe because the locale preference may have been removed in onCreate.
	 */
	private void checkAndSetCustomUserLocale(Preference pref, String newValue) {
		if (pref != null) {
			String localeLabel;
			if (!newValue.equals("auto")) {
			  	// Values are the "lang_COUNTRY" codes built in onCreate, split into two parts; a
			  	// value without an underscore is labelled as auto, like "auto" itself.
			  	if (newValue.contains("_")) {
			  		String[] parts = newValue.split("_");
			  		Locale locale = new Locale(parts[0], parts[1]);
			  		localeLabel = locale.getDisplayCountry() + " (" + locale.getDisplayLanguage() + ")";
			  	} else localeLabel = getString(R.string.pref_locale_auto);
			} else localeLabel = getString(R.string.pref_locale_auto);
			
			
	    	Spannable summary = new SpannableString("[" + localeLabel + "]"	+ " " + getResources().getString(R.string.pref_locale_summary));
	    	summary.setSpan(new StyleSpan(Typeface.BOLD), 0, localeLabel.length() + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			pref.setSummary(summary);
		}
	}
	
	/**
	 * Maps stored agent keys to localized names; an unknown key is shown unchanged inside the
	 * brackets.
	 */
	private void checkAndSetAgentPref(Preference pref, String newValue) {
		String agentStatus = newValue;
		
		if (agentStatus.equals("default")) {
    		agentStatus = getResources().getString(R.string.agent_default);
    	} else if (agentStatus.equals("chrome")) {
    		agentStatus = getResources().getString(R.string.agent_chrome);
    	} else if (agentStatus.equals("firefox")) {
    		agentStatus = getResources().getString(R.string.agent_firefox);
    	} else if (agentStatus.equals("ie")) {
    		agentStatus = getResources().getString(R.string.agent_ie);
    	} else if (agentStatus.equals("safariipad")) {
    		agentStatus = getResources().getString(R.string.agent_safariipad);
    	} else if (agentStatus.equals("safariiphone")) {
    		agentStatus = getResources().getString(R.string.agent_safariiphone);
    	} 
		
    	Spannable summary = new SpannableString("[" + agentStatus + "]"	+ " " + getResources().getString(R.string.useragent_pref_summary));
    	summary.setSpan(new StyleSpan(Typeface.BOLD), 0, agentStatus.length() + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		pref.setSummary(summary);
	}

	/**
	 * Unlike the other helpers there is no lookup table: the value is shown as given, which
	 * onCreate and the listener pass upper-cased.
	 */
	private void checkAndSetOrbotStatus(Preference pref, String newValue) {
		String orbotStatus = newValue;
    	Spannable summary = new SpannableString("[" + orbotStatus + "]"	+ " " + getResources().getString(R.string.orbot_pref_summary));
    	summary.setSpan(new StyleSpan(Typeface.BOLD), 0, orbotStatus.length() + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		pref.setSummary(summary);
	}

	
	   @Override
	    protected void onPause()
	    {
	        super.onPause();
    		Log.d("Preferences", "Preferences onPause");
	        // Pause is reported to both Terminator and ActivityHandler; onResume reactivates the
	        // activity with the preferences root view, so the two calls form a pair.
	        Terminator.onActivityPause(this);
	        ActivityHandler.inactivateActivity(this);
	    }
	    
		@Override
		protected void onResume() {
			super.onResume();
	        ActivityHandler.activateActivity(this, findViewById(R.id.preferencesView));
		}
	   
	   @Override
	   public void setContentView(int layoutResID) {
	        // Wraps every requested layout in a shell holding the toolbar. The throwaway
	        // LinearLayout parent lets the root's layout params resolve while attachToRoot false
	        // keeps it detached.
	        ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(
	                R.layout.preferences_activity, new LinearLayout(this), false);

	        mActionBar = (Toolbar) contentView.findViewById(R.id.action_bar);
	        // The toolbar's back arrow just closes this screen.
	        mActionBar.setNavigationOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                finish();
	            }
	        });

	        ViewGroup contentWrapper = (ViewGroup) contentView.findViewById(R.id.content_wrapper);
	        // The layout the superclass asked for is inflated into content_wrapper, below the
	        // toolbar.
	        LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);

	        // Set on the window directly, bypassing this override so it doesn't recurse.
	        getWindow().setContentView(contentView);
	        
	   }
	   /**
	    * Starts the intent at once unless Terminator is enabled; then a dialog naming the app asks
	    * first and only OK launches it.
	    */
	   public void confirmedStartActivity(final Intent intent, final String errorMessage) {
			if (!Terminator.isEnabled()) {
				startActivity(intent);

			} else {

				new MaterialDialog.Builder(this).title(getString(R.string.leaving_inbrowser_title, getResources().getString(R.string.app_name)))
				.content(getString(R.string.leaving_inbrowser, getResources().getString(R.string.app_name)))
				.positiveText(R.string.ok)
				.negativeText(R.string.cancel)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
							try {
								// The launched activity is kept out of history and started in a
								// new task, clearing any matching activity above it; a failed
								// launch is silently ignored.
								intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);

								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);

								// If no exception was thrown start activity
								startActivity(intent);
							} catch (Exception e) {
							}
					
					}
				}).show();
				
			}
			
		}
	   
	   /**
	    * Syncs the delay list's enabled state with the background checkbox when the screen opens;
	    * the listener in onCreate keeps them in step afterwards.
	    */
	   public void checkifRibIsActive() {
	    	if (browserVersion != BrowserVersion.Version.POCKETBROWSER) {
	   	        CheckBoxPreference rib = (CheckBoxPreference) findPreference("prefBackground");
	   	        ListPreference ribDelay = (ListPreference) findPreference("prefRibDelay");
	   	        ribDelay.setEnabled(false);
	   	       
	   	        if (rib.isChecked()) {
	   	        	ribDelay.setEnabled(true);
	   	        } else {
	   	        	ribDelay.setEnabled(false);
	   	        }
	    	}
	    }
}
