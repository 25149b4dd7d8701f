package qi

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Encapsulates message mutation operations:
 * - Editing message text
 * - Changing message type
 * - Deleting message attachments
 *
 * Wraps [MessagesRepository.editMessageText], [MessagesRepository.changeMessageType],
 * and [MessagesRepository.deleteMessageAttachment].
 */
class MessageEditUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Replaces the text content of a message.
     *
     * @param messageId The message ID to edit, or null.
     * @param newText The new text content, or null.
     * @return Success or failure of the text update.
     */
    suspend fun editMessageText(
        messageId: String?,
        newText: String?
    ): SalesIQResult<Unit> =
        messagesRepository.editMessageText(messageId, newText)

    /**
     * Changes the type of a message.
     *
     * @param messageId The message ID to update, or null.
     * @param newType The new [Message.MessageType] to assign, or null.
     * @return Success or failure of the type change.
     */
    suspend fun changeMessageType(
        messageId: String?,
        newType: Message.MessageType?
    ): SalesIQResult<Unit> =
        messagesRepository.changeMessageType(messageId, newType)

    /**
     * Removes a specific attachment from a message.
     *
     * @param messageId The parent message ID, or null.
     * @param attachmentId The attachment ID to delete, or null.
     * @return Success or failure of the attachment deletion.
     */
    suspend fun deleteMessageAttachment(
        messageId: String?,
        attachmentId: String?
    ): SalesIQResult<Unit> =
        messagesRepository.deleteMessageAttachment(messageId, attachmentId)
}
