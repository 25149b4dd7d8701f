package qi

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Updates the extras metadata on a message.
 *
 * Wraps [MessagesRepository.updateMessageExtras].
 */
class MessageExtrasUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Sets the extras of a message.
     *
     * @param messageId The message ID to update, or null.
     * @param chatId The chat ID containing the message, or null.
     * @param extras The [Message.Extras] to apply, or null.
     * @return Success or failure of the extras update.
     */
    suspend fun updateMessageExtras(
        messageId: String?,
        chatId: String?,
        extras: Message.Extras?
    ): SalesIQResult<Unit> =
        messagesRepository.updateMessageExtras(messageId, chatId, extras)
}
