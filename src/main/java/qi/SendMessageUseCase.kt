package qi

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import java.io.File

/**
 * Sends a new message to a chat.
 *
 * Wraps [MessagesRepository.sendMessage].
 */
class SendMessageUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Sends a message to the specified chat.
     *
     * @param chatId        Target chat identifier.
     * @param userId        Sender identifier.
     * @param messageText  Plain text body.
     * @param messageId       Local id the message is stored under; a new one when null.
     * @param sessionId       Session id sent with the message, or null.
     * @param messageType  [Message.MessageType]; text by default.
     * @param attachment    Attachment metadata, or null.
     * @param extras        Message extras, or null.
     * @param replyTo       Responded message reference if this is a reply.
     * @param files     Files for upload, or null.
     * @return Success or failure of the send operation.
     */
    suspend fun sendMessage(
        chatId: String?,
        userId: String?,
        messageText: String?,
        messageId: String?,
        sessionId: String? = null,
        messageType: Message.MessageType? = Message.MessageType.Text,
        attachment: Message.Attachment? = null,
        extras: Message.Extras? = null,
        replyTo: Message.RespondedMessage? = null,
        files: List<File?>? = null
    ): SalesIQResult<Unit> =
        messagesRepository.sendMessage(
            chatId, userId, messageText, messageId, sessionId,
            messageType, attachment, extras, replyTo, files
        )
}
