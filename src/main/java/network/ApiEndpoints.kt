package network

import android.content.Context
import android.content.pm.PackageManager
import com.zoho.livechat.android.provider.MobilistenInitProvider
import preferencerepository.PreferencesRepository
import java.net.URLEncoder

/**
 * The backend's address and every request path of the SDK, in one place.
 *
 * The base URL is a setting, never built in: the value stored under [BASE_URL_KEY] in the SDK's
 * preferences ([PREFERENCES_NAME]) wins; else the application's manifest meta-data of the same
 * name. Without either, requests fail with [IllegalStateException].
 */
object ApiEndpoints {

    const val PREFERENCES_NAME = PreferencesRepository.PREFERENCES_NAME
    const val BASE_URL_KEY = "com.zoho.livechat.android.server_base_url"

    private const val VISITOR = "/visitor/v2"

    @JvmStatic
    fun getBaseUrl(): String {
        val context = applicationContext() ?: throw IllegalStateException("No application to read the server base URL from")
        val url = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(BASE_URL_KEY, null)
            ?: metaData(context)
            ?: throw IllegalStateException("The server base URL is not set ($BASE_URL_KEY)")
        return url.trimEnd('/')
    }

    /**
     * The avatar image of an operator, or of a bot when [isBot] is true.
     */
    @JvmStatic
    fun getAvatarUrl(id: String, isBot: Boolean): String =
        getBaseUrl() + "$VISITOR/${if (isBot) "bots" else "operators"}/${encode(id)}/avatar"

    internal fun open(screenName: String) = getBaseUrl() + "$VISITOR/${encode(screenName)}/conversations"
    internal fun leaveMessage(screenName: String) = getBaseUrl() + "$VISITOR/${encode(screenName)}/leavemessage"
    internal fun join(screenName: String, conversationId: String) =
        open(screenName) + "/${encode(conversationId)}/join"

    /** Takes the raw bytes of a visitor's file for the conversation; the reply's `url` is its download key. */
    internal fun upload(screenName: String, conversationId: String, fileName: String) =
        open(screenName) + "/${encode(conversationId)}/upload?file_name=${URLEncoder.encode(fileName, "UTF-8")}"

    internal fun errorLogs(screenName: String) = getBaseUrl() + "$VISITOR/${encode(screenName)}/errorlogs"

    /**
     * An action on the conversation whose server id ([SalesIQChat.getVisitorid]) is [conversationId].
     */
    internal fun conversation(conversationId: String, action: String) =
        getBaseUrl() + "$VISITOR/conversations/${encode(conversationId)}/$action"

    /** The conversation's messages older than [before], the newest [limit] of them. */
    internal fun conversationMessages(conversationId: String, before: Long, limit: Int) =
        conversation(conversationId, "messages") + "?before=$before&limit=$limit"

    internal fun proactiveQuestion(chatId: String) = getBaseUrl() + "$VISITOR/chats/${encode(chatId)}/proactivequestion"
    internal fun appConfig(appId: String) = getBaseUrl() + "$VISITOR/apps/${encode(appId)}/config"

    /** The knowledge base's categories, its articles (of [categoryId] and matching [search] when given), one article. */
    internal fun articleCategories(screenName: String) = getBaseUrl() + "$VISITOR/${encode(screenName)}/resources/categories"
    internal fun articles(screenName: String, categoryId: String?, search: String?) =
        getBaseUrl() + "$VISITOR/${encode(screenName)}/resources/articles" +
            listOfNotNull(categoryId?.let { "category_id=" + URLEncoder.encode(it, "UTF-8") }, search?.let { "search=" + URLEncoder.encode(it, "UTF-8") })
                .joinToString("&").let { if (it.isEmpty()) "" else "?$it" }
    internal fun article(screenName: String, id: String) = getBaseUrl() + "$VISITOR/${encode(screenName)}/resources/articles/${encode(id)}"

    private fun encode(segment: String): String = URLEncoder.encode(segment, "UTF-8").replace("+", "%20")

    private fun metaData(context: Context): String? = try {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(BASE_URL_KEY)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    internal fun applicationContext(): Context? = MobilistenInitProvider.application()
}
