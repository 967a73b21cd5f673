/*
 * Shows a full-screen notice about Orbot, the Tor app, and hides the activity's toolbar while it
 * is up, restoring it in onDestroyView. The error flag from newInstance picks the variant: with it
 * the screen says no proxy is reachable and offers a browser restart; without it, it offers a
 * button that sets the prefTor preference to disabled. Depending on whether Orbot is installed it
 * shows either a start button or an install button, and the install card opens the store page as
 * well. The back key clears the cache and ends the browser through Terminator, and the restart
 * paths relaunch the app and then exit the process.
 */
package nu.draranor.inbrowser.lib.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.util.FragmentUtils;
import nu.draranor.inbrowser.util.Tor;

public class OrbotFragment extends Fragment {

    private Toolbar originalToolbar;
    /**
     * Read from the "error" argument; it stays false when the fragment has no arguments.
     */
    private boolean isError = false;

    public OrbotFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle args = getArguments();
        readBundle(args);

        View view = inflater.inflate(R.layout.fragment_orbot,
                container, false);

        // The host's toolbar is looked up in the container, not in this fragment's view, so it can
        // be hidden here and shown again in onDestroyView.
        originalToolbar = (Toolbar) container.findViewById(R.id.toolbar);

        FragmentUtils.showHideOriginalToolbar(false, originalToolbar,
                ((AppCompatActivity) getActivity()).getSupportActionBar(), true);

        Button btnStartOrbot = (Button) view.findViewById(R.id.orbot_start_orbot);
        btnStartOrbot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent("org.torproject.android");
                intent.setAction("org.torproject.android.START_TOR");
                startActivity(intent);
                // After asking Orbot to start, the browser only goes back when the background
                // preference is on and this is the error screen; in every other case it clears the
                // cache and exits.
                if (PreferencesHandler.getInstance().getprefBackground() && isError) getActivity().onBackPressed();
                else clearCacheAndExit();
            }
        });

        // Error variant: the title and body explain that no proxy is reachable and the restart
        // button is shown. Otherwise only the button that disables the Tor setting appears.
        if (isError) {
            TextView tvBody = (TextView) view.findViewById(R.id.exeptionBody);
            tvBody.setText(
                    getString(R.string.orbot_no_proxy,
                            getResources().getString(R.string.app_name))
            );
            TextView tvTitle = (TextView) view.findViewById(R.id.exeptionTitle);
            tvTitle.setText(getString(R.string.orbot_no_proxy_title));
            Button restartButton = (Button) view.findViewById(R.id.orbot_restart_browser);
            restartButton.setText(
                    getString(R.string.orbot_restart_browser,
                            getResources().getString(R.string.app_name))
            );
            restartButton.setVisibility(View.VISIBLE);
        }
        else {
            Button disableButton = (Button) view.findViewById(R.id.orbot_disable_force);
            disableButton.setVisibility(View.VISIBLE);
        }

        RelativeLayout orbotCard = (RelativeLayout) view.findViewById(R.id.orbotCard);
        // Installed: the install card is hidden and the start button shown. Not installed: the
        // install button is shown next to the card.
        if (Tor.isOrbotInstalled(getContext())) {
            orbotCard.setVisibility(View.GONE);
            Button startButton = (Button) view.findViewById(R.id.orbot_start_orbot);
            startButton.setVisibility(View.VISIBLE);
        }
        else {
            Button installButton = (Button) view.findViewById(R.id.orbot_install_orbot);
            installButton.setVisibility(View.VISIBLE);
        }

        orbotCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installOrbot();
            }
        });
        Button installButton = (Button) view.findViewById(R.id.orbot_install_orbot);
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installOrbot();
            }
        });

        Button restartButton = (Button) view.findViewById(R.id.orbot_restart_browser);
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCacheAndRestart();
            }
        });

        Button disableButton = (Button) view.findViewById(R.id.orbot_disable_force);
        disableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // commit writes synchronously. That matters because clearCacheAndRestart ends the
                // process with System.exit right after, and an apply could still be pending at
                // that point.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putString("prefTor", "disabled");
                editor.commit();
                clearCacheAndRestart();
            }
        });

        // The root view must be focusable and focused to receive key events, so that the back key
        // reaches the listener below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if( event.getAction() == KeyEvent.ACTION_DOWN ) {

                    switch( keyCode ) {

                        case KeyEvent.KEYCODE_BACK:
                            // A back key press clears the cache and exits the browser; returning
                            // false leaves the event unconsumed.
                            clearCacheAndExit();
                    }
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * isError is unboxed by putBoolean, so it must be non-null.
     */
    public static OrbotFragment newInstance(String language, Boolean isError) {
        OrbotFragment fragment = new OrbotFragment();
        Bundle args = new Bundle();
        args.putString("language", language);
        args.putBoolean("error", isError);
        fragment.setArguments(args);
        return fragment;
    }

    private void readBundle(Bundle bundle) {
        if (bundle != null) {
            // Only the error flag is read back; a missing key gives false.
            this.isError = bundle.getBoolean("error");
        }
    }

    private void installOrbot () {
        try {
            // Opens the store listing for Orbot; if starting it throws, the error is logged and a
            // toast is shown.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=org.torproject.android"));
            startActivity(goToMarket);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Unable to complete this request.", Toast.LENGTH_LONG).show();
        }
    }


    private void clearCacheAndExit() {
        Terminator.clearCache(getActivity(), false);
        Terminator.killBrowser(getActivity());
    }

    private void clearCacheAndRestart() {

        Terminator.clearCache(null, false);
        // makeRestartActivityTask starts the launcher activity as the root of a new task that
        // replaces the old one, and System.exit then ends this process so the app starts fresh.
        Intent i = Intent.makeRestartActivityTask(getContext().getPackageManager()
                .getLaunchIntentForPackage(getContext().getPackageName())
                .getComponent());
        getContext().startActivity(i);
        System.exit(0);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // Shows again the toolbar that onCreateView hid.
        FragmentUtils.showHideOriginalToolbar(true, originalToolbar,
                ((AppCompatActivity) getActivity()).getSupportActionBar(), true);
    }
}
