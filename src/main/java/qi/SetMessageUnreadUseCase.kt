package qi

import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Sets or clears a flag on a message.
 *
 * Wraps [MessagesRepository.setMessageUnread].
 */
class SetMessageUnreadUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Sets a boolean flag on the specified message.
     *
     * @param messageId The message ID to update, or null.
     * @param markUnread The flag value to set.
     * @return Success or failure of the flag update.
     */
    suspend fun setMessageUnread(
        messageId: String?,
        markUnread: Boolean
    ): SalesIQResult<Unit> =
        messagesRepository.setMessageUnread(messageId, markUnread)
}
