/*
 * Lets the user pick a user agent for one tab from a dialog and turns the picked value into a user
 * agent string. openAgentMenu lists the agentOptions labels, plus the stored custom agent when it
 * is not empty, in a MaterialDialog. On a click it rebuilds that list and reads the matching entry
 * of agentValues. The chosen string is applied to the live WebView and stored on the tab when that
 * tab has focus; otherwise it is only stored on the matching Tab.
 */
package nu.draranor.inbrowser.lib.handler;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.adapter.ButtonItemAdapter;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.util.Utils;

public class UserAgentHandler {

    public static void openAgentMenu(final UUID tabId, final Activity activity, final TabController tabController) {
        // The list is copied into an ArrayList because the list from Arrays.asList has a fixed
        // size and add would throw.
        final List<String> agentLabels = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(R.array.agentOptions)));
        final String customAgent = PreferencesHandler.getInstance().getPrefCustomAgent();
        Log.d("Inbrowser", "customAgent = " + customAgent);
        if (!TextUtils.isEmpty(customAgent)) {
            agentLabels.add(customAgent);
        }
        CharSequence[] array = new CharSequence[agentLabels.size()];
        final ButtonItemAdapter buttonItemAdapter = new ButtonItemAdapter(activity, agentLabels.toArray(array));

        MaterialDialog.Builder agentMenu = new MaterialDialog.Builder(activity);
        agentMenu.title(R.string.useragent_pref_title);
        agentMenu.adapter(buttonItemAdapter, null);
        final MaterialDialog agentDialog = agentMenu.show();
        final Context context = activity.getBaseContext();
        buttonItemAdapter.setCallback(new ButtonItemAdapter.Callback() {
            @Override
            public void onItemClicked(final int i) {
                // The labels are rebuilt the same way, so index i points to the label the user
                // saw, as long as the custom agent preference has not changed.
                final List<String> agentLabels = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.agentOptions)));
                String prefCustomAgent=PreferencesHandler.getInstance().getPrefCustomAgent();
                if (!TextUtils.isEmpty(prefCustomAgent)) {
                    agentLabels.add(prefCustomAgent);
                }
                String agentPrefValue = prefCustomAgent;
                final String[] agentPrefValues = context.getResources().getStringArray(R.array.agentValues);
                // An index at or beyond the end of agentValues can only be the appended custom
                // label. For example, with n values, i == n leaves agentPrefValue as the custom
                // agent string itself.
                if (i < agentPrefValues.length) {
                    agentPrefValue = agentPrefValues[i];
                }

                Utils.showSnackBar(context.getText(R.string.active_agent) + ": " + agentLabels.get(i), Snackbar.LENGTH_SHORT, null);
                // Only the focused tab has its WebView changed right away. Other tabs get only the
                // stored agent.
                if (tabController.getFocusedTab().getTabId() == tabId) {
                    tabController.setUserAgent(getUserAgentString(agentPrefValue), tabController.getCurrentFocusedTabInbrowserWebview());
                    tabController.getFocusedTab().setTabAgent(getUserAgentString(agentPrefValue));
                } else {
                    for (Tab tab : tabController.getTabs()) {
                        if (tab.getTabId() == tabId) {
                            tab.setTabAgent(getUserAgentString(agentPrefValue));
                        }
                    }
                }

                Utils.setCustomLogEvent("UserAgent", new HashMap() {{
                    put("Agent", agentLabels.get(i));
                }});
                agentDialog.dismiss();
            }
        });
    }

    /**
     * "default" maps to null. The five named keys map to fixed desktop or iOS strings. Any other
     * value, including a custom agent string passed through, returns the stored custom agent
     * preference. A null argument throws NullPointerException.
     */
    public static String getUserAgentString(String agentPrefValue) {
        if (agentPrefValue.equals("default")) {
            return null;
        } else if (agentPrefValue.equals("chrome")) {
            return "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.99 Safari/537.36";
        } else if (agentPrefValue.equals("firefox")) {
            return "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:50.0) Gecko/20100101 Firefox/50.0";
        } else if (agentPrefValue.equals("ie")) {
            return "Mozilla/5.0 (Windows NT 6.3; Trident/7.0; rv:11.0) like Gecko";
        } else if (agentPrefValue.equals("safariipad")) {
            return "Mozilla/5.0 (iPad; CPU OS 10_1 like Mac OS X) AppleWebKit/602.2.14 (KHTML, like Gecko) Version/10.0 Mobile/14B71 Safari/602.1";
        } else if (agentPrefValue.equals("safariiphone")) {
            return "Mozilla/5.0 (iPhone; CPU iPhone OS 10_1_1 like Mac OS X) AppleWebKit/602.2.14 (KHTML, like Gecko) Version/10.0 Mobile/14B150 Safari/602.1";
        }else {
            return PreferencesHandler.getInstance().getPrefCustomAgent();
        }
    }

}
