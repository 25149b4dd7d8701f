package qi

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Provides content-query helpers that inspect a message's text body or type.
 *
 * Responsibilities:
 * - Retrieve the raw text content of a message.
 * - Check whether a message carries a specific [Message.MessageType].
 */
class MessageTextUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Returns the raw text body of the specified message.
     *
     * @param messageId The message ID to retrieve text from, or null.
     * @return Success with the message text.
     */
    suspend fun getMessageText(messageId: String?): SalesIQResult<String?> =
        messagesRepository.getMessageText(messageId)

    /**
     * Checks whether the specified message has the given [messageType].
     *
     * @param messageId The message ID to check, or null.
     * @param messageType The message type to check for, or null.
     * @return Success with true if the message has the given type. False otherwise.
     */
    suspend fun hasMessageType(messageId: String?, messageType: Message.MessageType?): SalesIQResult<Boolean> =
        messagesRepository.hasMessageType(messageId, messageType)
}
