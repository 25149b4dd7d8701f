package qi

import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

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
    suspend fun getMessageSyncState(): SalesIQResult<Triple<Boolean, String, Boolean>> =
        messagesRepository.getMessageSyncState()
}
