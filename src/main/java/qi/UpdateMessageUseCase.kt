package qi

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import gl.UnitValue
import pi.MessagesRepository
import tg.ApiResult

/**
 * Persists an updated [Message].
 *
 * Wraps [MessagesRepository.updateMessage].
 */
class UpdateMessageUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Updates a single message.
     *
     * @param message The [Message] with updated fields, or null.
     * @param checkDuplicates Duplicate-check flag passed to the repository; false by default.
     * @return Success or failure of the update operation.
     */
    suspend fun updateMessage(
        message: Message?,
        checkDuplicates: Boolean = false
    ): ApiResult<UnitValue> =
        messagesRepository.updateMessage(message, checkDuplicates)
}
