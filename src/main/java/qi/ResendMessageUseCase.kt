package qi

import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Re-sends a message.
 *
 * Delegates to [MessagesRepository.resendMessage].
 */
class ResendMessageUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Re-sends the message identified by [messageId] in [chatId].
     *
     * @param messageId Message to resend.
     * @param chatId    Chat that owns the message.
     * @return Success or failure of the resend operation.
     */
    suspend fun resendMessage(messageId: String?, chatId: String?): SalesIQResult<Unit> =
        messagesRepository.resendMessage(messageId, chatId)
}
