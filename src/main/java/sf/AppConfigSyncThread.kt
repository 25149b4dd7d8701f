package sf

import android.content.Context
import network.ApiClient
import network.ApiEndpoints

/**
 * Fetches the configuration of the app [appId] and keeps it, as JSON, in the SDK's preferences
 * under [APP_CONFIG_KEY].
 */
class AppConfigSyncThread(private val appId: String?) : Thread("siq-app-config") {

    override fun run() {
        val id = appId ?: return
        val reply = ApiClient.get { ApiEndpoints.appConfig(id) }
        ApiClient.logFailure("App config", reply)
        val config = reply.data ?: return
        ApiEndpoints.applicationContext()?.getSharedPreferences(ApiEndpoints.PREFERENCES_NAME, Context.MODE_PRIVATE)
            ?.edit()?.putString(APP_CONFIG_KEY, config.toString())?.apply()
    }

    companion object {
        const val APP_CONFIG_KEY = "app_config"
    }
}
