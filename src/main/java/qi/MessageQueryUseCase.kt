package qi

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.flow.Flow
import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Provides query and observation access to messages.
 *
 * Responsibilities:
 * - Observe the full message list reactively.
 * - Query the complete message list as a snapshot.
 * - Load a single message by chat and message ID.
 */
class MessageQueryUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Returns a snapshot of all stored messages.
     */
    suspend fun getAllMessages(): SalesIQResult<List<Message>> =
        messagesRepository.getAllMessages()

    /**
     * Loads a single message.
     *
     * @param chatId    Owning chat identifier.
     * @param messageId Message identifier.
     * @param remoteFetch Flag passed to the repository; false by default.
     */
    suspend fun loadMessage(chatId: String?, messageId: String?, remoteFetch: Boolean = false): SalesIQResult<Message> =
        messagesRepository.loadMessage(chatId, messageId, remoteFetch)

    /**
     * Returns a reactive stream that emits the full message list.
     */
    suspend fun observeMessages(): SalesIQResult<Flow<List<Message>>> =
        messagesRepository.observeMessages()
}
