package qi

import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Deletes all messages for a given chat.
 */
class DeleteChatMessagesUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Removes every message belonging to [chatId].
     */
    suspend fun deleteChatMessages(chatId: String?): SalesIQResult<Unit> =
        messagesRepository.deleteChatMessages(chatId)
}
