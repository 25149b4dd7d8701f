package qi

import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Marks a specific message as seen.
 *
 * Wraps [MessagesRepository.markMessageSeen].
 */
class MarkMessageSeenUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Marks the given message as seen.
     *
     * @param messageId The message ID to mark as seen, or null.
     * @return Success or failure of the operation.
     */
    suspend fun markMessageSeen(messageId: String?): SalesIQResult<Unit> =
        messagesRepository.markMessageSeen(messageId)
}
