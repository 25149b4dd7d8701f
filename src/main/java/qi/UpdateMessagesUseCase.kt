package qi

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Batch-updates a list of [Message] entities.
 *
 * Wraps [MessagesRepository.updateMessages].
 */
class UpdateMessagesUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Updates multiple messages in a single call.
     *
     * @param messages List of messages with updated fields, or null.
     * @param checkDuplicates Duplicate-check flag passed to the repository, or null.
     * @return Success or failure of the batch update.
     */
    suspend fun updateMessages(
        messages: List<Message>?,
        checkDuplicates: Boolean?
    ): SalesIQResult<Unit> =
        messagesRepository.updateMessages(messages, checkDuplicates)
}
