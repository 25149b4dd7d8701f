package translation

import network.ApiClient
import java.util.concurrent.Future

/**
 * Records whether the visitor [accepted] translation of the conversation [visitorId] into [language].
 */
class TranslationConsentTask(private val visitorId: String?, private val language: String?, private val accepted: Boolean) {

    fun execute(): Future<*> = ApiClient.async {
        val body = mapOf("language" to language, "accepted" to accepted)
        ApiClient.logFailure("Translation consent", ApiClient.postToConversation(visitorId, "translationconsent", body))
    }
}
