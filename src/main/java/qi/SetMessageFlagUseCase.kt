package qi

import gl.UnitValue
import pi.MessagesRepository
import tg.ApiResult

/**
 * Sets or clears a flag on a message.
 *
 * Wraps [MessagesRepository.setMessageFlag].
 */
class SetMessageFlagUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Sets a boolean flag on the specified message.
     *
     * @param messageId The message ID to update, or null.
     * @param markUnread The flag value to set.
     * @return Success or failure of the flag update.
     */
    suspend fun setMessageFlag(
        messageId: String?,
        markUnread: Boolean
    ): ApiResult<UnitValue> =
        messagesRepository.setMessageFlag(messageId, markUnread)
}
