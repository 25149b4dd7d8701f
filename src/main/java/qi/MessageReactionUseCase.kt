package qi

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Applies a [Message.MessageStatus] to messages.
 *
 * Wraps [MessagesRepository.addMessageReaction] and
 * [MessagesRepository.removeMessageReaction].
 */
class MessageReactionUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Applies a status to messages of the given type.
     *
     * @param messageId The message ID, or null.
     * @param messageType The [Message.MessageType] to match, or null.
     * @param reaction The [Message.MessageStatus] to apply, or null.
     * @return Success or failure of the update.
     */
    suspend fun addMessageReaction(
        messageId: String?,
        messageType: Message.MessageType?,
        reaction: Message.MessageStatus?
    ): SalesIQResult<Unit> =
        messagesRepository.addMessageReaction(messageId, messageType, reaction)

    /**
     * Applies a status to the specified message.
     *
     * @param messageId The message ID, or null.
     * @param userId The user ID, or null.
     * @param reaction The [Message.MessageStatus] to apply, or null.
     * @return Success or failure of the update.
     */
    suspend fun removeMessageReaction(
        messageId: String?,
        userId: String?,
        reaction: Message.MessageStatus?
    ): SalesIQResult<Unit> =
        messagesRepository.removeMessageReaction(messageId, userId, reaction)
}
