package qi

import gl.UnitValue
import pi.MessagesRepository
import tg.ApiResult

/**
 * Deletes all messages for a given chat.
 */
class DeleteChatMessagesUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Removes every message belonging to [chatId].
     */
    suspend fun deleteChatMessages(chatId: String?): ApiResult<UnitValue> =
        messagesRepository.deleteChatMessages(chatId)
}
