package com.zoho.livechat.android

import com.zoho.livechat.android.provider.MobilistenInitProvider
import config.DeviceConfig
import yi.ApplicationManager

/**
 * The SDK's entry for its own code: the host application it runs in.
 */
object ZohoLiveChat {

    @JvmStatic
    fun getApplicationManager(): ApplicationManager? =
        MobilistenInitProvider.application()?.let { ApplicationManager(it) }

    /** The visitor's contact details, kept where the visitor's stored details are read. */
    object Visitor {
        @JvmStatic
        fun setEmail(email: String) {
            DeviceConfig.getPreferences()?.edit()?.putString("visitor_email", email)?.apply()
        }

        @JvmStatic
        fun setContactNumber(number: String) {
            DeviceConfig.getPreferences()?.edit()?.putString("visitor_phone", number)?.apply()
        }
    }

    object Config {
        /** The question the app set to open new chats with ("default_question"), null when none. */
        @JvmStatic
        fun defaultQuestion(): String? = DeviceConfig.getPreferences()?.getString("default_question", null)
    }

    object Drafts {
        /** The text the app set to prefill the chat input with ("draft"), null when none. */
        @JvmStatic
        fun getDraft(): String? = DeviceConfig.getPreferences()?.getString("draft", null)
    }
}
