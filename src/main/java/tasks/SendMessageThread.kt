package tasks

import com.zoho.livechat.android.models.SalesIQChat
import listeners.MessageSendListener
import network.ApiClient
import java.util.Hashtable

/**
 * Sends the visitor's [text] (client id [messageId]) to the chat's conversation. A refusal because
 * the conversation is closed goes to [MessageSendListener.onChatStatusCheck]; any other failure
 * marks the message failed.
 */
class SendMessageThread(
    private val chat: SalesIQChat?,
    private val avuid: String?,
    private val text: String?,
    private val messageId: String
) : Thread("siq-send-message") {

    private var listener: MessageSendListener? = null
    private var params: Hashtable<String, String>? = null

    fun setListener(listener: MessageSendListener) {
        this.listener = listener
    }

    fun setParams(params: Hashtable<String, String>) {
        this.params = params
    }

    override fun run() {
        val body = mapOf("avuid" to avuid, "chat_id" to chat?.chid, "message" to text, "message_id" to messageId, "params" to params)
        val reply = ApiClient.postToConversation(chat?.visitorid, "messages", body)
        ApiClient.reportSendFailure(reply, listener, chat?.chid.orEmpty(), messageId)
    }
}
