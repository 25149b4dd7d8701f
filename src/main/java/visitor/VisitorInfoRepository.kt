package visitor

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import preferencekey.PreferenceKey
import preferencerepository.PreferencesRepository

/** The visitor's stored details, read from the SDK's preferences. */
class VisitorInfoRepository private constructor(application: Application) {

    private val preferences: SharedPreferences =
        application.getSharedPreferences(PreferencesRepository.PREFERENCES_NAME, Context.MODE_PRIVATE)

    private fun get(key: String): String? = preferences.getString(key, null)

    fun getScreenName(): String? = get("screen_name")

    fun getName(): String? = get(PreferenceKey.VisitorName.name)

    fun getEmail(): String? = get("visitor_email")

    fun getPhone(): String? = get("visitor_phone")

    fun getWaitingMessage(): String? = get("waiting_message")

    fun getVisitorWmsId(): String? = get("visitor_wms_id")

    fun getVisitorId(): String? = get("visitor_id")

    fun getAppId(): String? = get("app_id")

    fun getSessionId(): String? = get("session_id")

    fun getOsVersion(): String? = Build.VERSION.RELEASE

    fun getDeviceName(): String? = Build.MODEL

    fun getDepartment(): String? = get("visitor_department")

    fun getExtras(): String? = get("visitor_extras")

    fun getPreference(key: String, default: Boolean): SalesIQResult<Boolean> =
        SalesIQResult.success(preferences.getBoolean(key, default))

    companion object {
        @JvmStatic
        fun create(application: Application): VisitorInfoRepository = VisitorInfoRepository(application)
    }
}
