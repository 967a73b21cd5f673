/*
 * Shows a screen that asks the user to install or start the Tor proxy app, or to recover when the
 * browser found no proxy. onCreate picks a locale, inflates the layout and chooses which buttons
 * to show from the "fromError" extra and from whether Tor.isOrbotInstalled reports the app as
 * present. onResume then attaches click handlers to all four buttons, whether or not they are
 * visible. Both restart paths clear the cache through Terminator, launch Inbrowser again and end
 * the process. The handlers depend on onCreate having already called setContentView, so that
 * findViewById can find the buttons.
 */
package nu.draranor.inbrowser.lib.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.util.Tor;

public class OrbotActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isError = false;

        // The error layout is used only when the extra is exactly "1". Any other value gets the
        // variant with the disable-force button.
        if (getIntent().getStringExtra("fromError").equals("1")) {
            isError = true;
        }

        // Apply the default locale to this activity's resources by hand
        String languageToLoad  = Locale.getDefault().toString();
        Locale locale;
        Log.d("InBrowserOrbot", "setting lang: " + languageToLoad);

        // For example, "zh_TW" maps to Traditional Chinese, "zh_CN" or "zh_HK" map to
        // Locale.CHINA, and "en_US" keeps only "en", so the country part is dropped.
        if (languageToLoad.equals("zh_TW")) {
            locale = Locale.TRADITIONAL_CHINESE;
        }
        else if (languageToLoad.startsWith("zh")) {
            locale = Locale.CHINA;
        } else {
            locale = new Locale(languageToLoad.substring(0, 2));
        }

        Log.d("InBrowserOrbot", "loading lang: " + locale.toString());

        // The default locale and the base context configuration are changed before setContentView,
        // so the inflated layout and later getString calls resolve strings in this locale.
        Locale.setDefault(locale);
        Configuration config = getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        setContentView(R.layout.orbot_layout);

        // The error variant replaces the title and body text and shows the restart button, passing
        // app_name as the format argument.
        if (isError) {
            TextView exceptionBody = (TextView) findViewById(R.id.exeptionBody);
            exceptionBody.setText(getString(R.string.orbot_no_proxy, getResources().getString(R.string.app_name)));
            TextView exceptionTitle = (TextView) findViewById(R.id.exeptionTitle);
            exceptionTitle.setText(getString(R.string.orbot_no_proxy_title));
            Button restartBrowserButton = (Button) findViewById(R.id.orbot_restart_browser);
            restartBrowserButton.setText(getString(R.string.orbot_restart_browser, getResources().getString(R.string.app_name)));
            restartBrowserButton.setVisibility(View.VISIBLE);
        } else {
            Button disableForceButton =(Button) findViewById(R.id.orbot_disable_force);
            disableForceButton.setVisibility(View.VISIBLE);
        }

        RelativeLayout orbotCard = (RelativeLayout) findViewById(R.id.orbotCard);
        // Only one of the start and install buttons is made visible here. The card is hidden once
        // the app is installed, so its install click only works while the app is missing.
        if (Tor.isOrbotInstalled(getApplicationContext())) {
            // don't show the orbot prompt if it's installed
            orbotCard.setVisibility(RelativeLayout.GONE);
            Button startOrbotButton = (Button) findViewById(R.id.orbot_start_orbot);
            startOrbotButton.setVisibility(View.VISIBLE);
        } else {
            Button installOrbotButton = (Button) findViewById(R.id.orbot_install_orbot);
            installOrbotButton.setVisibility(View.VISIBLE);
        }

        orbotCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installOrbot();
            }
        });
    }

    /**
     * Opens the store listing through a market: URI. If no activity handles it, startActivity
     * throws, and the exception is caught here and reported with a toast.
     */
    private void installOrbot() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=org.torproject.android"));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(getBaseContext(), "Unable to complete this request.", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * System.exit ends the whole process after the launch request has been handed to the system,
     * so the relaunched Inbrowser does not share state with this one.
     */
    private void clearCacheAndRestart() {
        Terminator.clearCache(this, false);
        //start inbrowser again.
        Intent intent = new Intent(this, Inbrowser.class);
        startActivity(intent);
        System.exit(0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These listeners are set again on every resume and replace the earlier ones. Hidden
        // buttons are wired too but can't be clicked.
        Button startOrbotButton = (Button) findViewById(R.id.orbot_start_orbot);
        startOrbotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent requestOrbotStart = new Intent("org.torproject.android");
                // setAction overwrites the action that was passed to the constructor, so the
                // request carries only START_TOR. finish() removes this screen from the back
                // stack.
                requestOrbotStart.setAction("org.torproject.android.START_TOR");
                finish();
                startActivity(requestOrbotStart);
            }
        });

        Button installOrbotButton = (Button) findViewById(R.id.orbot_install_orbot);
        installOrbotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installOrbot();
            }
        });

        Button restartBrowser = (Button) findViewById(R.id.orbot_restart_browser);
        restartBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCacheAndRestart();
            }
        });

        Button disableForceButton = (Button) findViewById(R.id.orbot_disable_force);
        disableForceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disable Orbot
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor edit = sharedPref.edit();
                edit.putString("prefTor", "disabled");
                // commit writes the preference synchronously, so "disabled" is saved before
                // clearCacheAndRestart calls System.exit.
                edit.commit();
                clearCacheAndRestart();
            }
        });
    }

}
