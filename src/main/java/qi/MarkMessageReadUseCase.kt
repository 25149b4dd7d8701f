package qi

import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Marks a message as read.
 *
 * Wraps [MessagesRepository.markMessageAsRead].
 */
class MarkMessageReadUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Marks read for [chatId] up to [messageId].
     *
     * @param chatId Chat whose messages are being marked as read.
     * @param messageId Message ID to mark as read.
     * @param unreadCount Optional count passed to the repository.
     */
    fun markMessageAsRead(chatId: String, messageId: String, unreadCount: Int?): SalesIQResult<Unit> =
        messagesRepository.markMessageAsRead(chatId, messageId, unreadCount)
}
