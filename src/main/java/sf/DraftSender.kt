package sf

import network.ApiClient
import java.util.concurrent.Future

/**
 * Sends what the visitor is typing ([text]) in the conversation [visitorId].
 */
class DraftSender(private val visitorId: String?, private val text: String, private val sid: String?, private val chid: String?) {

    fun send(): Future<*> = ApiClient.async {
        ApiClient.logFailure("Draft", ApiClient.postToConversation(visitorId, "draft", mapOf("text" to text, "sid" to sid, "chat_id" to chid)))
    }
}
