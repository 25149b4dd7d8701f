package settings

import android.content.Context
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.google.gson.reflect.TypeToken
import com.zoho.livechat.android.utils.ChatPrefs
import json.GsonProvider
import java.util.Collections

/**
 * Chat options from the stored app settings, and the conversations joined in this session.
 */
class ChatSettings {

    /** The extras sent with a new conversation; stored as a JSON object under [EXTRAS]. */
    fun getExtras(): Map<String, Any?> {
        val json = preferences()?.getString(EXTRAS, null) ?: return emptyMap()
        return runCatching {
            GsonProvider.getGson().fromJson<Map<String, Any?>>(json, object : TypeToken<Map<String, Any?>>() {}.type)
        }.getOrNull() ?: emptyMap()
    }

    /** The operator a new conversation is routed to, if the host app chose one. */
    fun getAttenderId(): String? = preferences()?.getString(ATTENDER_ID, null)

    fun getQueueType(): String? = preferences()?.getString(QUEUE_TYPE, null)

    /** Ids of the conversations joined since the process started. */
    fun getJoinedConversations(): MutableSet<String> = joinedConversations

    companion object {
        const val EXTRAS = "chat_extras"
        const val ATTENDER_ID = "chat_attender_id"
        const val QUEUE_TYPE = "chat_queue_type"

        private val joinedConversations: MutableSet<String> = Collections.synchronizedSet(HashSet())

        const val DARK_MODE = "is_dark_mode"
        const val READ_RECEIPTS = "can_send_read_receipts"

        @JvmStatic
        fun isDarkMode(): Boolean = preferences()?.getBoolean(DARK_MODE, false) == true

        /** Read receipts are sent unless the settings turn them off. */
        @JvmStatic
        fun canSendReadReceipts(): Boolean = preferences()?.getBoolean(READ_RECEIPTS, true) != false

        private fun preferences() =
            MobilistenInitProvider.application()?.getSharedPreferences(ChatPrefs.PREFERENCES, Context.MODE_PRIVATE)
    }
}
