package nu.draranor.inbrowser.lib.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.widget.Toast;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.util.Utils;

/**
 * This broadcast reciever exits the application from a delay.
 */
public class DelayedExitReciever extends BroadcastReceiver {
    private static Activity killingActivity;
    private static boolean canceled;

    /**
     * Sets the activity that is terminated when the delayed exit fires.
     *
     * @param killingActivity The Activity to terminate.
     */
    public static void setKillingActivity(Activity killingActivity) {
        DelayedExitReciever.killingActivity = killingActivity;
        canceled = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (killingActivity != null) {
            if (!canceled) {
                canceled = false;
                Log.d(DelayedExitReciever.class.getName(), "Exiting browser from delay.");

                Toast.makeText(context, context.getString(R.string.rib_delayed_exited,
                        context.getResources().getString(R.string.app_name)), Toast.LENGTH_LONG).show();

                Terminator.clearCache(killingActivity, true);
            }
        } else {
            if (!canceled) {
                Log.e(DelayedExitReciever.class.getName(), "Failed to pause browser");
            }
        }
    }

    /**
     * Cancels the delayed exit.
     *
     * @param context A Context for the alert to be created in.
     */
    public static void setCancelExit(Context context) {
        if (killingActivity != null) {
            Log.d(DelayedExitReciever.class.getName(), "Delayed exit canceled");

            killingActivity = null;
            Utils.showSnackBar(context.getResources().getString(R.string.rib_delayed_exit_canceled), Snackbar.LENGTH_LONG, null);
            canceled = true;
        }
    }
}
