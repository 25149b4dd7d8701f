/*
 * Resolves a chat by conversation id through LiveChatUtil.getChatFromConvID, returning its result
 * unchanged.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

private suspend fun chatFromConvIdCoroutine(convId: String): SalesIQChat? {
    return LiveChatUtil.getChatFromConvID(convId)
}
