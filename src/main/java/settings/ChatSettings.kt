package settings

import android.content.Context
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.ChatPrefs

/**
 * Chat options from the stored app settings.
 */
class ChatSettings {

    companion object {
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
