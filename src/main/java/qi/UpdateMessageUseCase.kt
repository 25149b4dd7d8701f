package qi

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Persists an updated [Message].
 *
 * Wraps [MessagesRepository.updateMessage].
 */
class UpdateMessageUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Updates a single message.
     *
     * @param message The [Message] with updated fields, or null.
     * @param checkDuplicates Duplicate-check flag passed to the repository; false by default.
     * @return Success or failure of the update operation.
     */
    suspend fun updateMessage(
        message: Message?,
        checkDuplicates: Boolean = false
    ): SalesIQResult<Unit> =
        messagesRepository.updateMessage(message, checkDuplicates)
}
