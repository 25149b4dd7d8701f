/*
 * Reads boolean and string preferences by key through the preferences repository and returns each
 * repository result unchanged.
 */
package app.preferences

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import preferencekey.PreferenceKey
import preferencerepository.PreferencesRepository

class PreferenceBoolUseCase constructor(private val repository: PreferencesRepository) {

    /**
     * Calls the repository's getBoolean, which takes no default, unlike getBoolean below.
     */
    fun getBooleanIfSet(preferenceKey: PreferenceKey): SalesIQResult<Boolean> =
        repository.getBoolean(preferenceKey)

    fun getBoolean(preferenceKey: PreferenceKey, defaultValue: Boolean = false): SalesIQResult<Boolean> =
        repository.getBooleanOrDefault(preferenceKey, defaultValue)

    fun getString(preferenceKey: PreferenceKey, defaultValue: String?): SalesIQResult<String> =
        repository.getStringOrDefault(preferenceKey, defaultValue)

    /**
     * Same as getBoolean with its default of false.
     */
    fun getBooleanOrFalse(preferenceKey: PreferenceKey) = getBoolean(preferenceKey)
}
