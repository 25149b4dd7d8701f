/*
 * Writes boolean, int, long and string values under a PreferenceKey through the preferences
 * repository, with one setter for each type.
 */
package app.preferences

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import preferencekey.PreferenceKey
import preferencerepository.PreferencesRepository

class PreferenceSetterUseCase constructor(private val repository: PreferencesRepository) {
    /**
     * Each setter calls the repository setter of the same type and returns its SalesIQResult unchanged.
     */
    fun setBoolean(preferenceKey: PreferenceKey, value: Boolean): SalesIQResult<Unit> =
        repository.setBoolean(preferenceKey, value)

    fun setInt(preferenceKey: PreferenceKey, value: Int): SalesIQResult<Unit> =
        repository.setInt(preferenceKey, value)

    fun setLong(preferenceKey: PreferenceKey, value: Long): SalesIQResult<Unit> =
        repository.setLong(preferenceKey, value)

    /**
     * value is non-null here, whereas getString in PreferenceBoolUseCase accepts a nullable
     * default.
     */
    fun setString(preferenceKey: PreferenceKey, value: String): SalesIQResult<Unit> =
        repository.setString(preferenceKey, value)
}
