package qi

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Applies a [Message.MessageStatus] to messages.
 *
 * Wraps [MessagesRepository.setMessageStatusByType] and
 * [MessagesRepository.setMessageStatusByUser].
 */
class SetMessageStatusUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Applies a status to messages of the given type.
     *
     * @param messageId The message ID, or null.
     * @param messageType The [Message.MessageType] to match, or null.
     * @param newStatus The [Message.MessageStatus] to apply, or null.
     * @return Success or failure of the update.
     */
    suspend fun setMessageStatusByType(
        messageId: String?,
        messageType: Message.MessageType?,
        newStatus: Message.MessageStatus?
    ): SalesIQResult<Unit> =
        messagesRepository.setMessageStatusByType(messageId, messageType, newStatus)

    /**
     * Applies a status to the specified message.
     *
     * @param messageId The message ID, or null.
     * @param userId The user ID, or null.
     * @param newStatus The [Message.MessageStatus] to apply, or null.
     * @return Success or failure of the update.
     */
    suspend fun setMessageStatusByUser(
        messageId: String?,
        userId: String?,
        newStatus: Message.MessageStatus?
    ): SalesIQResult<Unit> =
        messagesRepository.setMessageStatusByUser(messageId, userId, newStatus)
}
