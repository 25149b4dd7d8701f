package sf

import network.ApiClient
import java.util.concurrent.Future

/**
 * Tells the backend that the waiting time of the conversation [visitorId] is over; with
 * [isMissed] a conversation no operator took becomes missed.
 */
class ConversationStatusTask(private val visitorId: String?, private val isMissed: Boolean) {

    fun execute(): Future<*> = ApiClient.async {
        ApiClient.logFailure("Conversation status", ApiClient.postToConversation(visitorId, "status", mapOf("missed" to isMissed)))
    }
}
