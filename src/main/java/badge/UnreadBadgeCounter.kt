package badge

import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.ChatProvider

/**
 * The count the SDK's unread badge shows: the unread messages of all stored conversations.
 */
object UnreadBadgeCounter {

    fun getUnreadCount(): Int =
        ChatProvider.executeRawQuery("SELECT SUM(UNREAD_COUNT) FROM ${ChatContract.Conversations.TABLE}").use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }
}
