package requests

import network.ApiClient
import java.util.concurrent.Future

/**
 * Ends the conversation whose server id is [visitorId]; [isTimeout] marks an end by the end-chat
 * timer rather than by the visitor.
 */
class ChatEndRequest(private val visitorId: String?, private val isTimeout: Boolean) {

    fun execute(): Future<*> = ApiClient.async {
        ApiClient.logFailure("End chat", ApiClient.postToConversation(visitorId, "end", mapOf("timeout" to isTimeout)))
    }
}
