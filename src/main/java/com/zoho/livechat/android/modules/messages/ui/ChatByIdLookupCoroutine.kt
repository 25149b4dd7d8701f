/*
 * Passes id straight to LiveChatUtil.getChat and returns its result, possibly null.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

private suspend fun chatByIdLookupCoroutine(id: String): SalesIQChat? {
    return LiveChatUtil.getChat(id)
}
