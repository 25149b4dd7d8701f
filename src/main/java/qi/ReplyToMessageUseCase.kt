package qi

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Attaches a reference to the message being replied to.
 *
 * Wraps [MessagesRepository.replyToMessage]
 */
class ReplyToMessageUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Links [respondedMessage] as the reply target for [messageId].
     *
     * @param chatId           Chat containing the message.
     * @param messageId           The reply message.
     * @param respondedMessage The responded message.
     */
    suspend fun replyToMessage(chatId: String?, messageId: String?, respondedMessage: Message.RespondedMessage?): SalesIQResult<Unit> =
        messagesRepository.replyToMessage(chatId, messageId, respondedMessage)
}
