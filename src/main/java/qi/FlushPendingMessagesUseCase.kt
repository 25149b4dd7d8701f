package qi

import gl.UnitValue
import pi.MessagesRepository
import tg.ApiResult

/**
 * Flushes the pending messages.
 *
 * Wraps [MessagesRepository.flushPendingMessages].
 */
class FlushPendingMessagesUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Sends all pending messages.
     *
     * @return Success or failure of the flush operation.
     */
    suspend fun flushPendingMessages(): ApiResult<UnitValue> =
        messagesRepository.flushPendingMessages()
}
