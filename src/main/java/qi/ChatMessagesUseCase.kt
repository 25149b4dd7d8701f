package qi

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.flow.Flow
import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Provides chat-scoped message retrieval and reactive observation.
 *
 * Responsibilities:
 * - Query messages for a given chat.
 * - Observe a single chat's message list reactively.
 * - Observe messages of a specific type within a chat.
 */
class ChatMessagesUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Returns a one-shot snapshot of messages in [chatId].
     *
     * @param chatId    Chat whose messages are requested.
     * @param messageId Message ID passed to the repository.
     */
    suspend fun getMessagesByChat(chatId: String?, messageId: String?): SalesIQResult<List<Message>> =
        messagesRepository.getMessagesByChat(chatId, messageId)

    /**
     * Observes messages of a specific [messageType] within [chatId]
     * as a reactive stream.
     *
     * @param chatId      Chat identifier.
     * @param userId User context for filtering.
     * @param messageType Message type to observe.
     */
    suspend fun observeMessagesByType(chatId: String?, userId: String?, messageType: Message.MessageType?): SalesIQResult<Flow<List<Message>>> =
        messagesRepository.observeMessagesByType(chatId, userId, messageType)

    /**
     * Observes all messages for a single [chatId] as a reactive stream.
     */
    fun observeChatMessages(userId: String?, chatId: String): SalesIQResult<Flow<List<Message>>> =
        messagesRepository.observeChatMessages(userId, chatId)
}
