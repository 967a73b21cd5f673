package nu.draranor.inbrowser.lib.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.util.Strings;

/**
 * This broadcast reciever is a LastPass broadcast reciever and receives a script from the
 * application, which it loads into the currently focused tab.
 */
public class LastpassBroadcastReciever extends BroadcastReceiver {

    private TabController tabController;

    public LastpassBroadcastReciever(TabController tabController) {
        this.tabController = tabController;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ReadURLBroadcastReciever.clearRecivers(context);
        String script = "";
        if (intent.getExtras() != null) {
            script = intent.getExtras().getString("script");
        }
        if (Strings.isNullOrEmpty(script)) {
            script = getResultExtras(true).getString("script");
        }
        if (tabController != null && !Strings.isNullOrEmpty(script)
                && tabController.getCurrentFocusedTabWebview() != null) {
            tabController.getCurrentFocusedTabWebview().loadUrl(script);
        }
    }

}
