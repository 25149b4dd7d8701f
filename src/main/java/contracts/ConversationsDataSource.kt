/*
 * Declares the conversation operations a data source must provide. Each returns a SalesIQResult
 * that carries either its value or its failure. Suspend members must be called from a coroutine,
 * while the rest are plain calls.
 */
package contracts

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.conversations.domain.entities.LeaveMessageResponse
import usecases.GetStatusMessage

/**
 * The conversation jobs of the SDK: start, leave a message, join, clear and the stored details of a conversation.
 */
interface ConversationsDataSource {

    fun getStatusMessage(chatId: String, type: GetStatusMessage.ChatMessageType): SalesIQResult<String>

    /**
     * Only the two booleans are required; every string may be null and so may be left out by a
     * caller.
     */
    suspend fun startConversation(
        acknowledgementKey: String?,
        department: String?,
        ignoreChatTriggerAction: Boolean,
        sendMessageOnVisitorValidation: Boolean,
        prefilledData: String?,
        attenderId: String?,
        attenderEmail: String?
    ): SalesIQResult<Unit>

    /**
     * exceptIds names the conversations that are kept; the Boolean result reports the clearing.
     */
    suspend fun clearConversationsExcept(exceptIds: List<String>): SalesIQResult<Boolean>

    fun getChatTimestamp(chatId: String): SalesIQResult<Long>

    /**
     * chatId may be null, so a message can be left without a known chat.
     */
    suspend fun leaveAsMissedConversation(
        chatId: String?,
        acknowledgementKey: String?,
        department: String?,
        visitorMessage: String?,
        prefilledData: String?
    ): SalesIQResult<LeaveMessageResponse>

    fun clearJoinedConversations(): SalesIQResult<Unit>

    suspend fun updateUnreadCount(chatId: String?, unreadCount: Int?): SalesIQResult<Unit>

    /**
     * conversationId is required, while chatId may be null.
     */
    suspend fun joinConversation(chatId: String?, conversationId: String): SalesIQResult<Unit>

    fun updateLastActivity(chatId: String, timestamp: Long): SalesIQResult<Unit>

    fun updateVisitorForm(chatId: String): SalesIQResult<Unit>
}
