package com.zoho.livechat.android.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zoho.livechat.android.R
import fragments.FeedbackFragment
import preferencekey.PreferenceKey
import sf.AppConfigSyncThread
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

    // ---- members the chat screen calls ----

    private const val FORM_CONTEXT_STARTED = "form_context_started"
    private const val PROACTIVE_FORM_CONTEXT_STARTED = "proactive_form_context_started"
    private val CARD_NUMBER = Regex("(?<!\\d)(?:\\d[ -]?){12,18}\\d(?!\\d)")

    /** The app configuration the config sync stores (JSON under "app_config"); null before the first sync. */
    private fun appConfig(): JsonObject? = DeviceConfig.getPreferences()?.getString(AppConfigSyncThread.APP_CONFIG_KEY, null)
        ?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }

    private fun configFlag(key: String, default: Boolean): Boolean =
        appConfig()?.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: default

    private fun configInt(key: String): Int = appConfig()?.get(key)?.takeIf { it.isJsonPrimitive }?.asInt ?: 0

    private fun configString(key: String): String? = appConfig()?.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun preference(key: String): String? = DeviceConfig.getPreferences()?.getString(key, null)

    @JvmStatic
    fun getAnnonID(): String? = preference("annon_id")

    @JvmStatic
    fun getVisitorName(): String? = preference(PreferenceKey.VisitorName.name)

    @JvmStatic
    fun getAVUID(): String? = preference("avuid")

    @JvmStatic
    fun getSID(): String? = preference("session_id")

    @JvmStatic
    fun getAppID(): String? = preference("app_id")

    /** The language the app chose for the SDK ("language"); null keeps the device's. */
    @JvmStatic
    fun getLanguage(): String? = preference("language")

    @JvmStatic
    fun isConversationEnabled(): Boolean = configFlag("conversations_enabled", true)

    @JvmStatic
    fun isArticlesEnabled(): Boolean = configFlag("articles_enabled", false)

    /** Whether the app's chat (embed) is online. */
    @JvmStatic
    fun getEmbedStatus(): Boolean = configFlag("embed_online", true)

    @JvmStatic
    fun isReopenEnabled(): Boolean = configFlag("reopen_enabled", true)

    /** True when a visitor may not start a chat while another is open. */
    @JvmStatic
    fun checkMultipleChatRestriction(): Boolean = configFlag("multiple_chat_restriction", false)

    @JvmStatic
    fun canShowAdvertiseBadge(): Boolean = configFlag("show_advertise_badge", false)

    @JvmStatic
    fun isFileSharingEnabled(): Boolean = configFlag("file_sharing_enabled", true)

    @JvmStatic
    fun isVoiceMessageEnabled(): Boolean = configFlag("voice_message_enabled", true)

    @JvmStatic
    fun canShowScreenshotOption(): Boolean = configFlag("screenshot_enabled", true)

    /** Whether the attach options offer a file from the device (besides the camera). */
    @JvmStatic
    fun showFileShare(): Boolean = configFlag("file_share_enabled", true)

    @JvmStatic
    fun isEmailTranscriptOptionEnabled(): Boolean = configFlag("email_transcript_enabled", true)

    /** Whether the visitor may ask for the transcript (needs a visitor e-mail field to be allowed). */
    @JvmStatic
    fun showEmailTranscript(): Boolean = configFlag("show_email_transcript", true)

    @JvmStatic
    fun creditCardMaskEnabled(): Boolean = configFlag("credit_card_mask_enabled", false)

    /**
     * Whether a chat still needs the visitor's consent first: any chat consent setting but 0 (none), while the
     * visitor has not given it ("chat_gdpr_consent", stored when a consent dialog is accepted).
     */
    @JvmStatic
    fun requireChatGDPRConsent(): Boolean =
        getChatConsentConfig() != 0 && DeviceConfig.getPreferences()?.getBoolean("chat_gdpr_consent", false) != true

    // region — forms

    /** True when the chat starts with a form (the stored chat form is not a plain "conversation"). */
    @JvmStatic
    fun isFormEnabled(): Boolean =
        ChatPrefs.getChatSettings()?.type?.let { !it.equals("conversation", ignoreCase = true) } ?: false

    @JvmStatic
    fun isFormContextStarted(): Boolean = DeviceConfig.getPreferences()?.getBoolean(FORM_CONTEXT_STARTED, false) ?: false

    @JvmStatic
    fun setFormContextStarted() {
        DeviceConfig.getPreferences()?.edit()?.putBoolean(FORM_CONTEXT_STARTED, true)?.apply()
    }

    /** Ends the form (visitor's and proactive). */
    @JvmStatic
    fun setFormContextCompleted() {
        DeviceConfig.getPreferences()?.edit()?.remove(FORM_CONTEXT_STARTED)?.remove(PROACTIVE_FORM_CONTEXT_STARTED)?.apply()
    }

    @JvmStatic
    fun isProActiveFormContextStarted(): Boolean =
        DeviceConfig.getPreferences()?.getBoolean(PROACTIVE_FORM_CONTEXT_STARTED, false) ?: false

    @JvmStatic
    fun setProActiveFormContextStarted() {
        DeviceConfig.getPreferences()?.edit()?.putBoolean(PROACTIVE_FORM_CONTEXT_STARTED, true)?.apply()
    }

    /** Fetches the app configuration again, then runs [onDone] on the main thread. */
    @JvmStatic
    fun syncFormConfiguration(onDone: () -> Unit) {
        val sync = AppConfigSyncThread(getAppID())
        Thread {
            sync.run()
            Handler(Looper.getMainLooper()).post(onDone)
        }.start()
    }

    // endregion

    /**
     * True when the value leaves a single department to pick: a department list of one, a form or
     * conversation settings whose departments (else the stored ones) number one; false for null.
     */
    @JvmStatic
    fun hasOnlySingleDepartment(value: Any?): Boolean = when (value) {
        null -> false
        is List<*> -> value.size == 1
        is String -> runCatching { JsonParser.parseString(value).asJsonObject.getAsJsonArray("departments")?.size() }
            .getOrNull()?.let { it == 1 } ?: (ChatPrefs.getDepartments()?.size == 1)
        else -> ChatPrefs.getDepartments()?.size == 1
    }

    /** The notice shown while the chat is offline. */
    @JvmStatic
    fun getOfflineMessage(context: Context): String? =
        configString("offline_message")?.takeIf { it.isNotBlank() } ?: context.getString(R.string.livechat_offline_message)

    // region — consent

    /** 0: no consent asked; 1: asked before each chat; 2: asked once. */
    @JvmStatic
    fun getChatConsentConfig(): Int = configInt("chat_consent_config")

    @JvmStatic
    fun getChatConsentContent(): String? = configString("chat_consent_content")

    @JvmStatic
    fun getChatConsentPolicyUrl(): String = configString("chat_consent_policy_url") ?: ""

    @JvmStatic
    fun getChatConsentPositiveButtonContent(): CharSequence? = configString("chat_consent_positive_button")

    @JvmStatic
    fun getChatConsentNegativeButttonContent(): CharSequence? = configString("chat_consent_negative_button")

    @JvmStatic
    fun getGoogleTranslateConsentConfig(): Int = configInt("google_translate_consent_config")

    @JvmStatic
    fun getGoogleTranslateConsentPolicyUrl(): String? = configString("google_translate_consent_policy_url")

    // endregion

    // region — card-number masking

    /** True when [text] holds a run of 13 to 19 digits (spaces or dashes between) that passes the Luhn check. */
    @JvmStatic
    fun hasCreditCardNumberOccurence(text: String): Boolean = CARD_NUMBER.findAll(text).any { isCardNumber(it.value) }

    /** [text] with every card number's digits but the last four replaced by 'X'. */
    @JvmStatic
    fun getMaskedMessage(text: String): String = CARD_NUMBER.replace(text) { match ->
        if (!isCardNumber(match.value)) return@replace match.value
        var digitsLeft = match.value.count { it.isDigit() }
        buildString {
            for (c in match.value) {
                if (c.isDigit()) {
                    append(if (digitsLeft > 4) 'X' else c)
                    digitsLeft--
                } else append(c)
            }
        }
    }

    private fun isCardNumber(candidate: String): Boolean {
        val digits = candidate.filter { it.isDigit() }
        if (digits.length !in 13..19) return false
        var sum = 0
        digits.reversed().forEachIndexed { i, c ->
            var d = c - '0'
            if (i % 2 == 1) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
        }
        return sum % 10 == 0
    }

    // endregion

    @JvmStatic
    fun hideKeyboard(view: View?) {
        if (view == null) return
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun showKeyboard(view: View?) {
        if (view == null) return
        view.requestFocus()
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Puts [text] on the clipboard. */
    @JvmStatic
    fun copyText(text: String?) {
        val application = MobilistenInitProvider.application() ?: return
        val clipboard = application.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("message", text ?: ""))
    }

    /** Opens the feedback screen of [chat], its rating preset to [rating]. */
    @JvmStatic
    fun showFeedbackDialog(context: Context?, chat: SalesIQChat?, rating: Int) {
        val activity = context as? FragmentActivity ?: return
        val fragment = FeedbackFragment()
        fragment.arguments = Bundle().apply {
            putString("chid", chat?.chid)
            putInt("rating", rating)
        }
        activity.supportFragmentManager.beginTransaction()
            .add(R.id.mainContainer, fragment, FeedbackFragment::class.java.name)
            .addToBackStack(FeedbackFragment::class.java.name).commit()
    }
}
