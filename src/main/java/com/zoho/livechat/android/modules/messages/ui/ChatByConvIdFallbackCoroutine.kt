package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * Falls back to the fragment's current chat when chatId matches none.
 */
private suspend fun ChatFragment.chatByConvIdFallbackCoroutine(): SalesIQChat? {
    return LiveChatUtil.getChat(chatId) ?: chat
}
