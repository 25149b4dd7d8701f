package com.zoho.livechat.android.utils

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import config.DeviceConfig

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
}
