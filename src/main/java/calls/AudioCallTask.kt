package calls

import com.zoho.livechat.android.models.SalesIQChat
import listeners.MessageSendListener
import network.ApiClient

/**
 * Asks the operator of the chat's conversation for an audio call with [departmentName]. The request
 * is sent as a message whose client id is its start time; a refusal is reported as for a message.
 */
class AudioCallTask(
    private val chat: SalesIQChat?,
    private val avuid: String?,
    private val departmentName: String?,
    private val visitorId: String?
) : Thread("siq-audio-call") {

    private var listener: MessageSendListener? = null

    fun setListener(listener: MessageSendListener) {
        this.listener = listener
    }

    override fun run() {
        val requestId = System.currentTimeMillis().toString()
        val body = mapOf("avuid" to avuid, "department" to departmentName, "visitor_id" to visitorId, "message_id" to requestId)
        val reply = ApiClient.postToConversation(chat?.visitorid, "calls", body)
        ApiClient.reportSendFailure(reply, listener, chat?.chid.orEmpty(), requestId)
    }
}
