package requests

import network.ApiClient
import java.util.concurrent.Future

/**
 * Sends the visitor's answer ([accepted]) to a request made in the conversation [visitorId].
 */
class VisitorRequest(private val visitorId: String?, private val accepted: Boolean) {

    fun send(): Future<*> = ApiClient.async {
        ApiClient.logFailure("Visitor request", ApiClient.postToConversation(visitorId, "visitorrequest", mapOf("accepted" to accepted)))
    }
}
