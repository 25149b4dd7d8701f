package qi

import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Marks a message unread, or read again.
 *
 * Wraps [MessagesRepository.setMessageUnread].
 */
class SetMessageUnreadUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Marks the specified message unread, or read when [markUnread] is false.
     *
     * @param messageId The message ID to update, or null.
     * @param markUnread Whether the message becomes unread.
     * @return Success or failure of the update.
     */
    suspend fun setMessageUnread(
        messageId: String?,
        markUnread: Boolean
    ): SalesIQResult<Unit> =
        messagesRepository.setMessageUnread(messageId, markUnread)
}
