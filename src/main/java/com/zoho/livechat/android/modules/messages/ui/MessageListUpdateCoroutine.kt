package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.modules.messages.domain.entities.Message

/**
 * Top-level function (non-suspend; lightweight UI update) called when
 * the collected message list changes and needs to be pushed to the fragment.
 *
 * Chained calls: [ChatFragment.updateMessages] + [ChatFragment.readMessageInServerIfPossible].
 */
internal fun messageListUpdateCoroutine(
    messages: List<Message>?,
    chatFragment: ChatFragment
) {
    // A null list is ignored: neither the messages nor the chat session are refreshed.
    if (messages != null) {
        chatFragment.updateMessages(messages)
        chatFragment.readMessageInServerIfPossible()
    }
}
