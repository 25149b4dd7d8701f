package com.zoho.livechat.android.provider

import android.net.Uri

/** The URIs and tables that [ChatProvider] serves. */
object ChatContract {

    const val AUTHORITY = "com.zoho.livechat.android.provider.chat"

    private val BASE_URI: Uri = Uri.parse("content://$AUTHORITY")

    /** The visitor's chats: rows of [Conversations.TABLE]. */
    object Chats {
        @JvmField
        val CONTENT_URI: Uri = Uri.withAppendedPath(BASE_URI, "chats")
    }

    /** The conversations table, with the columns the code queries (CHATID, VISITORID, STATUS, CONVID, ...). */
    object Conversations {
        const val TABLE = "SIQ_CONVERSATIONS"

        @JvmField
        val CONTENT_URI: Uri = Uri.withAppendedPath(BASE_URI, "conversations")
    }

    /** The stored messages of all chats. */
    object Messages {
        const val TABLE = "SIQ_MESSAGES"

        @JvmField
        val CONTENT_URI: Uri = Uri.withAppendedPath(BASE_URI, "messages")
    }

    /** The notifications shown for incoming messages. */
    object PushNotifications {
        const val TABLE = "SIQ_PUSH_NOTIFICATIONS"

        @JvmField
        val CONTENT_URI: Uri = Uri.withAppendedPath(BASE_URI, "push_notifications")
    }

    /** Where a notified message came from. */
    enum class PushNotificationSource { WMS }
}
