package common

import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Typeface
import com.zoho.livechat.android.provider.MobilistenInitProvider
import config.DeviceConfig
import connection.ConnectionManager

/** Sizes and fonts of the SDK's views, and the chat screen's stored state (open, foreground, notifications). */
object UiUtils {

    /** [dp] density-independent pixels in screen pixels. */
    @JvmStatic
    fun dpToPx(dp: Float): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)

    @JvmStatic
    fun getRegularTypeface(): Typeface? = Typeface.create("sans-serif", Typeface.NORMAL)

    @JvmStatic
    fun getMediumTypeface(): Typeface? = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    @JvmStatic
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    private const val CHAT_OPEN = "chat_open"
    private const val OPEN_CHAT_ID = "open_chat_id"
    private const val CHAT_FOREGROUND = "chat_foreground"
    private const val NOTIFICATIONS_PAUSED = "notifications_paused"
    private const val UNREAD_VISIBLE = "unread_visible"

    /** The SDK's stored preferences. */
    @JvmStatic
    fun getPreferences(): SharedPreferences? = DeviceConfig.getPreferences()

    /** True when the device has a network that reaches the internet (read afresh). */
    @JvmStatic
    fun isConnected(): Boolean {
        ConnectionManager.refresh()
        return ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED
    }

    /** Whether the chat screen shows a chat (set by [setChatOpen]). */
    @JvmStatic
    fun isChatOpen(): Boolean = getPreferences()?.getBoolean(CHAT_OPEN, false) ?: false

    /** Records whether the chat screen shows a chat, and which one ([chatId]). */
    @JvmStatic
    fun setChatOpen(open: Boolean, chatId: String?) {
        getPreferences()?.edit()?.putBoolean(CHAT_OPEN, open)?.putString(OPEN_CHAT_ID, chatId)?.apply()
    }

    @JvmStatic
    fun setChatForeground(foreground: Boolean) {
        getPreferences()?.edit()?.putBoolean(CHAT_FOREGROUND, foreground)?.apply()
    }

    @JvmStatic
    fun setNotificationsPaused(paused: Boolean) {
        getPreferences()?.edit()?.putBoolean(NOTIFICATIONS_PAUSED, paused)?.apply()
    }

    /** The launcher state helper; null before the SDK's application is known. */
    @JvmStatic
    fun getHelper(): LauncherHelper? = if (MobilistenInitProvider.application() != null) LauncherHelper else null

    /** State of the SDK's launcher. */
    object LauncherHelper {
        /** Whether the launcher shows the unread-message count. */
        fun setUnreadVisible(visible: Boolean) {
            getPreferences()?.edit()?.putBoolean(UNREAD_VISIBLE, visible)?.apply()
        }
    }
}
