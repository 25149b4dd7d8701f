package qi

import pi.MessagesRepository
import tg.ApiResult
import tl.p_2

/**
 * Retrieves the current message synchronization state.
 *
 * Wraps [MessagesRepository.getMessageSyncState].
 */
class MessageSyncStateUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Gets the sync state triple.
     *
     * @return The sync state triple.
     */
    suspend fun getMessageSyncState(): ApiResult<p_2<Boolean, String, Boolean>> =
        messagesRepository.getMessageSyncState()
}
