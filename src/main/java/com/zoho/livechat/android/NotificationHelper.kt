package com.zoho.livechat.android

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import java.util.Hashtable

/**
 * The system notifications of incoming chat messages, one per chat (tagged with its chat id).
 */
object NotificationHelper {

    const val CHANNEL_ID = "siq_chat_messages"
    private const val NOTIFICATION_ID = 1

    /**
     * Shows [message] from [title] for the chat; [data] (the event's payload) travels as extras of the intent that
     * opens the app; with [alert] the notification sounds, otherwise it is silent.
     */
    fun showNotification(
        application: Application?, chatId: String?, acknowledgementKey: String?, title: String, message: String,
        data: Hashtable<String, Any?>, alert: Boolean
    ) {
        val app = application ?: return
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Chat messages", NotificationManager.IMPORTANCE_HIGH))
        }
        val builder = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSilent(!alert)
        app.packageManager.getLaunchIntentForPackage(app.packageName)?.let { intent ->
            data.forEach { (key, value) -> if (value != null) intent.putExtra(key, value.toString()) }
            acknowledgementKey?.let { intent.putExtra("acknowledgement_key", it) }
            builder.setContentIntent(
                PendingIntent.getActivity(app, (chatId ?: acknowledgementKey).hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
        }
        manager.notify(chatId ?: acknowledgementKey, NOTIFICATION_ID, builder.build())
    }

    /** Removes the notification of the chat [chatId]. */
    fun clearNotification(context: Context?, chatId: String?) {
        val manager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        manager.cancel(chatId, NOTIFICATION_ID)
    }
}
