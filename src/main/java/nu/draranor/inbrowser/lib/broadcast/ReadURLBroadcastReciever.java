package nu.draranor.inbrowser.lib.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.UUID;

import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.util.Strings;

/**
 * This broadcast reciever answers a request for the current URL and registers a LastPass
 * reciever for the reply.
 */
public class ReadURLBroadcastReciever extends BroadcastReceiver {

    private static ArrayList<LastpassBroadcastReciever> registeredRecievers = new ArrayList<>();

    private String intentNamePrefix;
    private TabController tabController;

    /**
     * Sets up a new broadcast.
     *
     * @param tabController       A reference to the TabController with the current tab to load the
     *                            data into.
     * @param broadcastNamePrefix A prefix for the name of the broadcast
     */
    public ReadURLBroadcastReciever(TabController tabController, String broadcastNamePrefix) {
        this.tabController = tabController;
        this.intentNamePrefix = broadcastNamePrefix;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long generatedLong = System.nanoTime() & new Random().nextLong();

        String replyAction = intentNamePrefix + "." + generatedLong + UUID.randomUUID();
        Bundle resultExtras = getResultExtras(true);

        String path = "";
        if (tabController != null) {
            path = tabController.getCurrentURL();
        }

        if (!Strings.isNullOrEmpty(path)) {
            resultExtras.putString("url", path);
            intent.putExtra("url", path);

            resultExtras.putBoolean("autofill", true);
            intent.putExtra("autofill", true);

            resultExtras.putString("i", replyAction);
            intent.putExtra("i", replyAction);

            LastpassBroadcastReciever lpbr = new LastpassBroadcastReciever(tabController);
            context.registerReceiver(lpbr, new IntentFilter(replyAction));
            registeredRecievers.add(lpbr);
        } else {
            resultExtras.putString("url", "error");
            intent.putExtra("url", "error");
        }
    }

    /**
     * Removes all registered LastPass broadcast recievers.
     *
     * @param context A Context for where the receivers have been registered.
     */
    public static void clearRecivers(Context context) {
        Iterator<LastpassBroadcastReciever> itr = registeredRecievers.iterator();
        while (itr.hasNext()) {
            LastpassBroadcastReciever lpbr = itr.next();
            try {
                context.unregisterReceiver(lpbr);
            } catch (IllegalArgumentException e) {
                Log.e(ReadURLBroadcastReciever.class.getName(), "Error unregister LastPass reciever ", e);
            }
            itr.remove();
        }
    }
}
