package qi

import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Removes messages with optional extras metadata.
 *
 * Wraps [MessagesRepository.removeMessages].
 */
class RemoveMessagesUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Removes messages.
     *
     * @param chatId The chat ID containing the messages, or null.
     * @param messageIds Message IDs to remove, or null.
     * @param extras Optional extras metadata; null by default.
     * @return Success or failure of the removal.
     */
    suspend fun removeMessages(
        chatId: String?,
        messageIds: String?,
        extras: String? = null
    ): SalesIQResult<Unit> =
        messagesRepository.removeMessages(chatId, messageIds, extras)
}
