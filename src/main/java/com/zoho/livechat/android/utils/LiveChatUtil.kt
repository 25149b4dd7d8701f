package com.zoho.livechat.android.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import common.TimeUtil
import config.DeviceConfig
import java.util.Locale

/** The SDK's shared helpers. */
object LiveChatUtil {

    // region — chats (stored in ChatProvider's conversations table)

    private const val TRIGGER_CHAT_ID = "trigger_temp_chid"
    private const val CURRENT_CHAT_PKID = "current_chat_pkid"
    private const val MULTIPLE_CHATS_DISABLED = "is_multiple_chats_disabled"

    /** Local broadcast sent for [triggerChatListener]: extras "event" and "chid". */
    const val CHAT_EVENT_ACTION = "siq_chat_event"

    /** Local broadcast sent for [updateBadgeListener]: extra "count". */
    const val BADGE_ACTION = "siq_badge_count"

    @JvmStatic
    fun getChat(chatId: String?): SalesIQChat? =
        chatId?.let { ChatProvider.findChat("CHATID=?", arrayOf(it)) }

    @JvmStatic
    fun getChatFromConvID(convId: String?): SalesIQChat? =
        convId?.let { ChatProvider.findChat("CONVID=?", arrayOf(it)) }

    /** The local chat id of the chat whose chat id or server (WMS) chat id is [id], or null. */
    @JvmStatic
    fun getChatid(id: String?): String? =
        id?.let { ChatProvider.findChat("CHATID=? OR RCHATID=?", arrayOf(it, it))?.chid }

    @JvmStatic
    fun setCurrentChatID(chatId: String?) {
        DeviceConfig.getPreferences()?.edit()?.putString(DeviceConfig.OPENED_CHAT_ID, chatId)?.apply()
    }

    @JvmStatic
    fun setCurrentChatPKID(pkid: Any?) {
        DeviceConfig.getPreferences()?.edit()?.putString(CURRENT_CHAT_PKID, pkid?.toString())?.apply()
    }

    @JvmStatic
    fun removeCurrentChatPKID() {
        DeviceConfig.getPreferences()?.edit()?.remove(CURRENT_CHAT_PKID)?.apply()
    }

    /** Tells the host app about a chat event (e.g. "CHAT_OPEN", "CHATVIEW_CLOSE"). */
    @JvmStatic
    fun triggerChatListener(event: String, chat: SalesIQChat?) {
        val application = MobilistenInitProvider.application() ?: return
        val intent = Intent(CHAT_EVENT_ACTION).putExtra("event", event).putExtra("chid", chat?.chid)
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
    }

    /** Tells the host app the new unread-message count. */
    @JvmStatic
    fun updateBadgeListener(count: Int) {
        val application = MobilistenInitProvider.application() ?: return
        LocalBroadcastManager.getInstance(application).sendBroadcast(Intent(BADGE_ACTION).putExtra("count", count))
    }

    @JvmStatic
    fun isMultipleChatsDisabled(): Boolean = DeviceConfig.getPreferences()?.getBoolean(MULTIPLE_CHATS_DISABLED, false) ?: false

    @JvmStatic
    fun isTriggerChatAvailable(): Boolean = getChat(TRIGGER_CHAT_ID) != null

    @JvmStatic
    fun deleteTriggerChat() {
        ChatProvider.delete(
            MobilistenInitProvider.application()?.contentResolver,
            ChatContract.Conversations.CONTENT_URI,
            "CHATID=?",
            arrayOf(TRIGGER_CHAT_ID)
        )
    }

    // endregion


    // ---- members the message list's holders call (chat/ui) ----

    /** The visitor's screen name (the app's key on the chat backend), as stored with the visitor's details. */
    @JvmStatic
    fun getScreenName(): String? = DeviceConfig.getPreferences()?.getString("screen_name", null)

    /** Opens [url] in the app that views it; nothing when no app can. */
    @JvmStatic
    fun openUrl(url: String) {
        val application = MobilistenInitProvider.application() ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivity(application.packageManager) != null) application.startActivity(intent)
    }

    /** The value as text; "" for null. */
    @JvmStatic
    fun getString(value: Any?): String = value?.toString() ?: ""

    /** The value as an Int (a number or numeric text); 0 when it is neither. */
    @JvmStatic
    fun getInteger(value: Any?): Int = when (value) {
        is Number -> value.toInt()
        null -> 0
        else -> value.toString().trim().toDoubleOrNull()?.toInt() ?: 0
    }

    /** The value as a Long (a number or numeric text); 0 when it is neither. */
    @JvmStatic
    fun getLong(value: Any?): Long = when (value) {
        is Number -> value.toLong()
        null -> 0L
        else -> value.toString().trim().let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() ?: 0L }
    }

    /** Text with its HTML entities (&amp;amp; &amp;#39; ...) decoded; "" for null. */
    @JvmStatic
    fun unescapeHtml(text: String?): String {
        if (text == null) return ""
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString()
    }

    /** A byte count (as text) for display: "512 B", "2.0 KB", "1.5 MB", "1.2 GB". */
    @JvmStatic
    fun getDisplayFileSize(context: Context, size: String): String {
        val bytes = size.trim().toDoubleOrNull() ?: return size
        val units = arrayOf("B", "KB", "MB", "GB")
        var value = bytes
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "${value.toLong()} ${units[0]}" else String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    @JvmStatic
    fun log(throwable: Throwable) {
        Log.e("ChatSdk", throwable.message, throwable)
    }

    @JvmStatic
    fun log(message: String) {
        Log.d("ChatSdk", message)
    }

    /** A copy of the drawable [drawableRes] tinted with [color]; null without a context. */
    @JvmStatic
    fun changeDrawableColor(context: Context?, drawableRes: Int, color: Int): Drawable? {
        if (context == null) return null
        val drawable = ContextCompat.getDrawable(context, drawableRes)?.mutate() ?: return null
        drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        return drawable
    }

    /** Gives [view] the theme's touch feedback (selectableItemBackground) as its foreground. */
    @JvmStatic
    fun applySelectableItemBackground(view: View) {
        val value = TypedValue()
        if (view.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true) && value.resourceId != 0) {
            view.foreground = ContextCompat.getDrawable(view.context, value.resourceId)
        }
    }

    /** True while [activity] is neither finishing nor destroyed. */
    @JvmStatic
    fun isActivityLive(activity: Activity): Boolean = !activity.isFinishing && !activity.isDestroyed

    // ---- members the conversations repository, the waiting timer and the socket events call ----

    /** Seconds a new chat waits for an operator before it counts as missed; 0 when not set. */
    @JvmStatic
    fun getEmbedWaitingTime(): Long = DeviceConfig.getPreferences()?.getLong("embed_waiting_time", 0L) ?: 0L

    /** Seconds left of [duration] seconds counted from [startTime] (server time, ms); never below 0. */
    @JvmStatic
    fun getTimeRemaining(startTime: Long, duration: Int): Long =
        (duration - (TimeUtil.getServerTime() - startTime) / 1000).coerceAtLeast(0L)

    /** True for the name of a visitor who gave none: empty, or the anonymous id the SDK made. */
    @JvmStatic
    fun isAnnonVisitorbyName(name: String?): Boolean =
        name.isNullOrBlank() || name == DeviceConfig.getPreferences()?.getString("annon_id", null)

    /** Whether incoming messages may be notified while the app runs (setting "in_app_notification", default on). */
    @JvmStatic
    fun canShowInAppNotification(): Boolean = DeviceConfig.getPreferences()?.getBoolean("in_app_notification", true) ?: true

    /** True when a notification of the chat's message sent at [time] was already recorded. */
    @JvmStatic
    fun isNotificationShown(chatId: String?, time: Long): Boolean {
        val resolver = MobilistenInitProvider.application()?.contentResolver ?: return false
        return resolver.query(ChatContract.PushNotifications.CONTENT_URI, arrayOf("_id"), "CHATID=? AND TIME=?", arrayOf(chatId, time.toString()), null)
            ?.use { it.count > 0 } ?: false
    }
}
