package stubs.backend

import network.ApiEndpoints
import org.robolectric.RuntimeEnvironment

/**
 * Starts this backend stand-in for a test and points the SDK at it: the base-URL setting in the SDK's
 * preferences, and [screenName] as the app's screen when one is given.
 */
fun ChatBackend.startForSdk(screenName: String? = null): ChatBackend = start().also { backend ->
    RuntimeEnvironment.getApplication().getSharedPreferences(ApiEndpoints.PREFERENCES_NAME, 0).edit()
        .putString(ApiEndpoints.BASE_URL_KEY, backend.baseUrl).putString("screen_name", screenName).commit()
}
