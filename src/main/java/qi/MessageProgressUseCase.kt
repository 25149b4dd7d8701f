package qi

import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import hm.c_2
import pi.MessagesRepository
import tg.ApiResult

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
    fun getMessageProgress(chatId: String): ApiResult<c_2<List<MessageProgress>>> =
        messagesRepository.getMessageProgress(chatId)
}
