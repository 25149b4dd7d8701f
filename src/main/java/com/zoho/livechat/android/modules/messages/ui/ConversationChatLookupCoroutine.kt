package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * Tries attenderName as a conversation id, then getChat with chatId.
 */
internal suspend fun ChatFragment.conversationChatLookupCoroutine(): SalesIQChat? {
    return LiveChatUtil.getChatFromConvID(attenderName) ?: LiveChatUtil.getChat(chatId)
}

// The conversation id under the name this file uses
private val ChatFragment.attenderName get() = convId
