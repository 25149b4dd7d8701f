package qi

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Deletes a single message.
 *
 * Wraps [MessagesRepository.deleteMessage].
 */
class DeleteMessageUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Deletes the given message.
     *
     * @param message The [Message] to delete, or null.
     * @return Success or failure of the delete operation.
     */
    suspend fun deleteMessage(message: Message?): SalesIQResult<Unit> =
        messagesRepository.deleteMessage(message)
}
