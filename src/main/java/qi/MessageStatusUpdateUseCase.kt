package qi

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Updates the status of a message.
 *
 * Wraps [MessagesRepository.updateMessageStatus].
 */
class MessageStatusUpdateUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Updates the status of the given message.
     *
     * @param messageId The message ID to update, or null.
     * @param chatId The chat ID containing the message, or null.
     * @param messageStatus The new [Message.MessageActionStatus] to set, or null.
     * @return Success with the message or failure of the status update.
     */
    suspend fun updateMessageStatus(
        messageId: String?,
        chatId: String?,
        messageStatus: Message.MessageActionStatus?
    ): SalesIQResult<Message> =
        messagesRepository.updateMessageStatus(messageId, chatId, messageStatus)
}
