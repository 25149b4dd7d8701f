package settings

import android.content.SharedPreferences
import android.content.res.Configuration
import com.google.gson.reflect.TypeToken
import com.zoho.livechat.android.provider.MobilistenInitProvider
import config.DeviceConfig
import json.GsonProvider
import java.util.Collections

/**
 * The chat settings a host app stores for new conversations (extras, a chosen operator, a queue type) and the
 * conversations joined in this session.
 */
class ChatSettings {

    private val preferences: SharedPreferences?
        get() = DeviceConfig.getPreferences()

    /** The extras sent with a new conversation; stored as a JSON object under [EXTRAS_KEY]. */
    fun getExtras(): Map<String, Any?> {
        val json = preferences?.getString(EXTRAS_KEY, null) ?: return emptyMap()
        return runCatching {
            GsonProvider.getGson().fromJson<Map<String, Any?>>(json, object : TypeToken<Map<String, Any?>>() {}.type)
        }.getOrNull() ?: emptyMap()
    }

    /** The operator a new conversation is routed to, if the host app chose one. */
    fun getAttenderId(): String? = preferences?.getString(ATTENDER_ID_KEY, null)

    fun getQueueType(): String? = preferences?.getString(QUEUE_TYPE_KEY, null)

    /** Ids of the conversations joined since the process started. */
    fun getJoinedConversations(): MutableSet<String> = joinedConversations

    companion object {
        const val EXTRAS_KEY = "chat_extras"
        const val ATTENDER_ID_KEY = "chat_attender_id"
        const val QUEUE_TYPE_KEY = "chat_queue_type"
        const val READ_RECEIPTS_KEY = "chat_read_receipts"

        private val joinedConversations: MutableSet<String> = Collections.synchronizedSet(HashSet())

        fun isDarkMode(): Boolean {
            val uiMode = MobilistenInitProvider.application()?.resources?.configuration?.uiMode ?: return false
            return uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        }

        fun canSendReadReceipts(): Boolean = DeviceConfig.getPreferences()?.getBoolean(READ_RECEIPTS_KEY, true) ?: true
    }
}
