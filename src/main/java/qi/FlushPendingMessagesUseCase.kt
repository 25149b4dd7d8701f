package qi

import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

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
    suspend fun flushPendingMessages(): SalesIQResult<Unit> =
        messagesRepository.flushPendingMessages()
}
