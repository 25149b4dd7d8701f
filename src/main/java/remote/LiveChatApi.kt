/*
 * Wraps three backend conversation calls as suspend functions that move to the IO dispatcher,
 * build a request body map and post it through ApiClient. Each call builds its endpoint path from
 * screenname, and join also from conversationId, inside a lambda handed to ApiClient.post. Each
 * call converts the reply with toResponse into a SalesIQResponse: ConversationResponse for open
 * and leaveMessage, and Unit for join. Arguments go into the body unchecked; only the path parts
 * are required.
 */
package remote

import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.conversations.data.remote.entities.ConversationResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.ApiClient
import network.ApiEndpoints

/**
 * The backend's conversation calls: open a conversation, leave a message on a missed one, join one.
 */
class LiveChatApi {

    suspend fun open(
        screenname: String?, appKey: String?, visid: String?, questionText: String?, ack: String?, questionId: String?,
        department: String?, isLoggerEnabled: Boolean, ignoreChatTriggerAction: Boolean,
        sendMessageOnVisitorValidation: Boolean, sessionId: String?, osVersion: String?, deviceName: String?,
        name: String?, email: String?, phone: String?, attenderId: String?, attenderEmail: String?,
        visitorDepartment: String?, visitorExtras: String?, prefilledData: String?, extrasJson: String?, queueType: String?
    ): SalesIQResponse<ConversationResponse?> = withContext(Dispatchers.IO) {
        // Maps each argument to its request field name. screenname is left out because it only
        // forms the path, and extrasJson goes under "extras". Null arguments stay in the map as
        // null values.
        val body = mapOf(
            "app_key" to appKey, "visitor_id" to visid, "question" to questionText, "acknowledgement_key" to ack,
            "question_id" to questionId, "department" to department, "logger_enabled" to isLoggerEnabled,
            "ignore_chat_trigger_action" to ignoreChatTriggerAction,
            "send_message_on_visitor_validation" to sendMessageOnVisitorValidation, "session_id" to sessionId,
            "os_version" to osVersion, "device_name" to deviceName, "name" to name, "email" to email, "phone" to phone,
            "attender_id" to attenderId, "attender_email" to attenderEmail, "visitor_department" to visitorDepartment,
            "visitor_extras" to visitorExtras, "prefilled_data" to prefilledData, "extras" to extrasJson, "queue_type" to queueType
        )
        // A null screenname makes requireNotNull throw IllegalArgumentException with "No screen
        // name" when the endpoint lambda runs.
        ApiClient.post({ ApiEndpoints.open(requireNotNull(screenname) { "No screen name" }) }, body)
            .toResponse(ConversationResponse::class.java)
    }

    suspend fun leaveMessage(
        screenname: String?, messageId: String?, visid: String?, name: String?, email: String?, phone: String?,
        osVersion: String?, deviceName: String?, prefilledData: String?, extrasJson: String?, visitorMessage: String?,
        department: String?, ack: String?
    ): SalesIQResponse<ConversationResponse?> = withContext(Dispatchers.IO) {
        // Unlike open, this body carries message_id and visitor_message and has no app key,
        // session id or logger flags.
        val body = mapOf(
            "message_id" to messageId, "visitor_id" to visid, "name" to name, "email" to email, "phone" to phone,
            "os_version" to osVersion, "device_name" to deviceName, "prefilled_data" to prefilledData,
            "extras" to extrasJson, "visitor_message" to visitorMessage, "department" to department,
            "acknowledgement_key" to ack
        )
        ApiClient.post({ ApiEndpoints.leaveMessage(requireNotNull(screenname) { "No screen name" }) }, body)
            .toResponse(ConversationResponse::class.java)
    }

    suspend fun join(screenname: String?, conversationId: String?, sessionId: String?, visid: String?): SalesIQResponse<Unit?> =
        withContext(Dispatchers.IO) {
            // Both path parts are required, so a null conversationId throws with "No conversation
            // id". The body holds only the session and visitor ids.
            ApiClient.post(
                { ApiEndpoints.join(requireNotNull(screenname) { "No screen name" }, requireNotNull(conversationId) { "No conversation id" }) },
                mapOf("session_id" to sessionId, "visitor_id" to visid)
            ).toResponse(Unit::class.java)
        }
}
