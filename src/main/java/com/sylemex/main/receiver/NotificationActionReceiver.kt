/*
 * Handles only a broadcast whose action is "CLEAR_BROWSER_ACTION". It first sends a local
 * "notification_nuke_all_action" broadcast to receivers in the same app, then cancels every
 * notification the app has posted.
 */
package com.sylemex.main.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Clear all notifications.
 */
class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // With a null context, neither the local broadcast nor the notification manager can be
        // reached, so the receiver returns at once.
        if (context == null) {
            return
        }

        // The safe call turns a null intent into a null action, which fails the match, so nothing
        // happens.
        if (intent?.action == "CLEAR_BROWSER_ACTION") {
            val broadcastManager = LocalBroadcastManager.getInstance(context)
            val actionIntent = Intent("notification_nuke_all_action")
            broadcastManager.sendBroadcast(actionIntent)

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
            notificationManager.cancelAll()
        }
    }
}
