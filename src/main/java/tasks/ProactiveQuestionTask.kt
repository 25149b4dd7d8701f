package tasks

import network.ApiClient
import network.ApiEndpoints

/**
 * Sends the question of the proactive chat [chid] (acknowledgement key [convId]), asked at [time].
 */
class ProactiveQuestionTask(
    private val question: String?,
    private val time: String?,
    private val chid: String?,
    private val convId: String?
) : Thread("siq-proactive-question") {

    override fun run() {
        val chatId = chid ?: return
        val body = mapOf("question" to question, "time" to time, "acknowledgement_key" to convId)
        ApiClient.logFailure("Proactive question", ApiClient.post({ ApiEndpoints.proactiveQuestion(chatId) }, body))
    }
}
