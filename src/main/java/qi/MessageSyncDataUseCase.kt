package qi

import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import pi.MessagesRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Fetches message synchronization data.
 *
 * Wraps [MessagesRepository.fetchMessageSyncData].
 */
class MessageSyncDataUseCase(
    private val messagesRepository: MessagesRepository
) {
    /**
     * Fetches sync data for the given chat.
     *
     * @param chatId Chat identifier.
     * @param userId User identifier, or null.
     * @param convId Identifier passed to the repository.
     * @param rchatId Identifier passed to the repository.
     * @param currentTime Optional timestamp; null by default.
     * @param currentTimeID Optional time identifier; null by default.
     * @param isTrigger Flag passed to the repository; false by default.
     * @param allMsgs Flag passed to the repository; false by default.
     * @return Success containing [MessageSyncData] or failure.
     */
    suspend fun fetchMessageSyncData(
        chatId: String?,
        userId: String?,
        convId: String?,
        rchatId: String?,
        currentTime: Long? = null,
        currentTimeID: Long? = null,
        isTrigger: Boolean = false,
        allMsgs: Boolean = false
    ): SalesIQResult<MessageSyncData> =
        messagesRepository.fetchMessageSyncData(
            chatId, userId, convId, rchatId,
            currentTime, currentTimeID, isTrigger, allMsgs
        )
}
