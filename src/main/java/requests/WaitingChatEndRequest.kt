package requests

import network.ApiClient
import java.util.concurrent.Future

/**
 * Withdraws a conversation that is still waiting for an operator.
 */
class WaitingChatEndRequest {

    fun end(visitorId: String?): Future<*> = ApiClient.async {
        val reply = ApiClient.postToConversation(visitorId, "cancel", emptyMap())
        ApiClient.logFailure("End waiting chat", reply)
        if (reply.isSuccess) onChatEnded(visitorId)
    }
}
