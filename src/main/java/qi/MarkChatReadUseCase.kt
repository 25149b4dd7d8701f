package qi

import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Marks messages in a chat as read.
 *
 * Wraps [MessagesRepository.markChatRead].
 */
class MarkChatReadUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Marks messages in a chat as read.
     *
     * @param chatId    Chat whose messages should be marked.
     * @param messageId Message ID passed to the repository, or null.
     * @param isOpened  Optional flag; null by default.
     * @return Success or failure of the operation.
     */
    suspend fun markChatRead(chatId: String?, messageId: String?, isOpened: Boolean? = null): SalesIQResult<Unit> =
        messagesRepository.markChatRead(chatId, messageId, isOpened)
}
