package com.zoho.livechat.android.modules.messages.ui

/**
 * Reacts to a synced-message event from the [ChatViewModel]:
 * 1. Fetches the current message list from the ViewModel.
 * 2. Pushes the list into the adapter via [ChatFragment.updateMessages] (force-refresh).
 * 3. Refreshes the chat session.
 *
 * The incoming [data] ([ChatViewModel.SyncedMessageData]) is accepted as a
 * parameter to match the observer contract; the actual list is re-read
 * from the ViewModel.
 *
 * Chained calls:
 * - [ChatViewModel.getSyncedMessages] - re-reads the current list.
 * - [ChatFragment.updateMessages] - force-refresh the adapter.
 * - [ChatFragment.readMessageInServerIfPossible] - refresh the chat session.
 */
internal fun syncedMessagesCoroutine(
    data: ChatViewModel.SyncedMessageData,
    chatFragment: ChatFragment
) {
    // The incoming data is ignored; when the view model holds no list, only the session refresh
    // below runs.
    chatFragment.getChatViewModel().getSyncedMessages().value?.let { messages ->
        chatFragment.updateMessages(messages, true)
    }
    // This runs even when no messages were available to set.
    chatFragment.readMessageInServerIfPossible()
}
