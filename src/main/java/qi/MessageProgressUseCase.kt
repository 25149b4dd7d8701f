package qi

import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import kotlinx.coroutines.flow.Flow
import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Retrieves reactive progress updates for messages in a chat.
 *
 * Wraps [MessagesRepository.getMessageProgress].
 */
class MessageProgressUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Returns a reactive stream that emits a list of [MessageProgress] objects.
     *
     * @param chatId The chat ID to monitor.
     * @return A result holding the stream of progress.
     */
    fun getMessageProgress(chatId: String): SalesIQResult<Flow<List<MessageProgress>>> =
        messagesRepository.getMessageProgress(chatId)
}
