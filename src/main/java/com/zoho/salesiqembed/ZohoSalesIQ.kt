package com.zoho.salesiqembed

import android.app.Activity

/**
 * The SDK's public surface for the host app.
 */
object ZohoSalesIQ {

    object Chat {
        @Volatile
        private var title: String? = null

        /** The host app's title for the chat screen; the default title is used while it is unset. */
        @JvmStatic
        fun setTitle(title: String?) {
            this.title = title
        }

        @JvmStatic
        fun getTitle(): String? = title
    }

    object SessionData {
        /** The session data sent when a chat is joined: the screen the visitor is on. */
        @JvmStatic
        fun get(activity: Activity?): Any? = activity?.javaClass?.name
    }
}
