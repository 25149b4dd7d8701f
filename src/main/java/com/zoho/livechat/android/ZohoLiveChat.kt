package com.zoho.livechat.android

import com.zoho.livechat.android.provider.MobilistenInitProvider
import yi.ApplicationManager

/**
 * The SDK's entry for its own code: the host application it runs in.
 */
object ZohoLiveChat {

    @JvmStatic
    fun getApplicationManager(): ApplicationManager? =
        MobilistenInitProvider.application()?.let { ApplicationManager(it) }
}
