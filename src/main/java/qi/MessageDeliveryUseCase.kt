package qi

import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Checks whether a message has been delivered.
 *
 * Wraps [MessagesRepository.isMessageDelivered].
 */
class MessageDeliveryUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Returns whether the message has been delivered.
     *
     * @param messageId The message ID to check, or null.
     * @param chatId The chat ID containing the message, or null.
     * @return Success with true if delivered. False otherwise.
     */
    suspend fun isMessageDelivered(messageId: String?, chatId: String?): SalesIQResult<Boolean> =
        messagesRepository.isMessageDelivered(messageId, chatId)
}
