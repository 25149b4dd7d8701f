package com.zoho.livechat.android.modules.messages.data.local.entities

/**
 * One row of the local message table. [messageType] holds [com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageType.stringValue],
 * [status] the ordinal of its MessageStatus; attachment, meta, responded message and extras are JSON.
 */
data class MessageEntity(
    val acknowledgementKey: String?,
    val visitorId: String?,
    val chatId: String,
    val rChatId: String?,
    val conversationId: String?,
    val messageType: String,
    val status: Int,
    val messageId: String?,
    val uniqueId: String?,
    val message: String?,
    val sender: String?,
    val displayName: String?,
    val attachment: String?,
    val meta: String?,
    val respondedMessage: String?,
    val isBot: Boolean,
    val extras: String?,
    val readStatus: Boolean?,
    val comment: String?,
    val time: Time,
) {
    data class Time(val serverTime: Long, val clientTime: Long, val sequenceId: Long)
}
