package qi

import gl.UnitValue
import pi.MessagesRepository
import tg.ApiResult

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
     * @param count Optional count passed to the repository.
     */
    fun markMessageAsRead(chatId: String, messageId: String, count: Int?): ApiResult<UnitValue> =
        messagesRepository.markMessageAsRead(chatId, messageId, count)
}
