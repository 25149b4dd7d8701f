package requests

import network.ApiClient
import java.util.concurrent.Future

/**
 * Withdraws a conversation that is still waiting for an operator.
 */
class WaitingChatEndRequest {

    fun end(visitorId: String?): Future<*> = ApiClient.async {
        ApiClient.logFailure("End waiting chat", ApiClient.postToConversation(visitorId, "cancel", emptyMap()))
    }
}
