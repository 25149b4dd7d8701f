package com.zoho.livechat.android.modules.messages.ui

import badge.UnreadBadgeCounter
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.NotificationHelper
import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * Resume-lifecycle helper that resets the unread state after the chat comes back
 * to the foreground.
 *
 * Chained calls:
 * - [ZohoLiveChat.getApplicationManager] / `getApplication` - resolves
 *   the application used for ContentResolver access.
 * - [ChatProvider.delete] - deletes the chat's rows under [ChatContract.PushNotifications.CONTENT_URI].
 * - [NotificationHelper.clearNotification] - clears the notification for the
 *   resumed conversation.
 * - `unreadCount` on [ChatFragment.chat] - zeroes the chat's count.
 * - [ChatViewModel.updateUnreadCount] - stores the reset count.
 * - [LiveChatUtil.updateBadgeListener] - passes on the new badge count.
 */
internal suspend fun resumeUnreadCoroutine(
    chatFragment: ChatFragment
) {
    // Only this chat's stored notifications are deleted; this is skipped when the application or
    // resolver is null.
    ZohoLiveChat.getApplicationManager()?.getApplication()?.contentResolver?.let { cr ->
        ChatProvider.delete(cr, ChatContract.PushNotifications.CONTENT_URI, "CHATID=?", arrayOf(chatFragment.chat?.chid))
    }
    // getChat() and its chid must be non-null here, or the !! calls throw.
    NotificationHelper.clearNotification(chatFragment.context, chatFragment.chat!!.chid)
    // The count is zeroed on the chat and in the view model before the badge count is read.
    chatFragment.chat?.unreadCount = 0
    chatFragment.getChatViewModel().updateUnreadCount(chatFragment.chat!!.chid!!, 0)
    LiveChatUtil.updateBadgeListener(UnreadBadgeCounter.getUnreadCount())
}
