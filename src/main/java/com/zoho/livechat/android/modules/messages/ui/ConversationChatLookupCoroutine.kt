package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * Tries convId as a conversation id, then getChat with chatId.
 */
internal suspend fun ChatFragment.conversationChatLookupCoroutine(): SalesIQChat? {
    return LiveChatUtil.getChatFromConvID(convId) ?: LiveChatUtil.getChat(chatId)
}
