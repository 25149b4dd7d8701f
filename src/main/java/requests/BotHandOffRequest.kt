package requests

import network.ApiClient
import java.util.concurrent.Future

/**
 * Hands the bot's conversation [visitorId] over to an operator of [deptId]; [callback] gets the
 * reply's data (or error message) and the HTTP status (-1 without a reply).
 */
class BotHandOffRequest(
    private val visitorId: String?,
    private val deptId: String?,
    private val chid: String?,
    private val callback: (Any?, Int) -> Unit
) {

    fun execute(): Future<*> = ApiClient.async {
        val reply = ApiClient.postToConversation(visitorId, "handoff", mapOf("department_id" to deptId, "chat_id" to chid))
        callback(if (reply.isSuccess) reply.data else reply.errorMessage, reply.code)
    }
}
