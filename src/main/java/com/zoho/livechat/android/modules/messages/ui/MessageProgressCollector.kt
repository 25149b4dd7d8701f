package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] that refreshes the adapter rows of messages whose
 * upload / download progress was emitted.
 */
class MessageProgressCollector(private val chatFragment: ChatFragment) : FlowCollector<List<MessageProgress>> {

    override suspend fun emit(value: List<MessageProgress>) {
        for (progress in value) {
            // With no adapter, or a message the adapter has no position for, the position is -1
            // and the message is skipped.
            val position = chatFragment.adapter?.getMessagePosition(progress.messageId) ?: -1
            if (position != -1) {
                // Partial update: only the progress part of the row is rebound
                chatFragment.adapter?.notifyItemChanged(
                    position,
                    listOf(MessageAdapter.PayloadType.Progress, progress.messageId, progress.progress)
                )
            }
        }
    }
}
