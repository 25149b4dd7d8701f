package config

import android.content.Context
import android.content.SharedPreferences
import com.zoho.livechat.android.provider.MobilistenInitProvider
import preferencerepository.PreferencesRepository

/** The SDK's stored device-level settings. */
object DeviceConfig {

    /** Key of the chat id the chat screen shows (written by LiveChatUtil.setCurrentChatID). */
    internal const val OPENED_CHAT_ID = "current_chat_id"

    @JvmStatic
    fun getPreferences(): SharedPreferences? =
        MobilistenInitProvider.application()?.getSharedPreferences(PreferencesRepository.PREFERENCES_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun getOpenedChatId(): String? = getPreferences()?.getString(OPENED_CHAT_ID, null)
}
