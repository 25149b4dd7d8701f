/*
 * Applies a string key, which may be null, through the preferences repository and returns its
 * SalesIQResult unchanged.
 */
package app.preferences

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import preferencerepository.PreferencesRepository

class PreferenceStringUseCase constructor(private val repository: PreferencesRepository) {
    fun applyString(key: String?): SalesIQResult<Unit> {
        return repository.applyString(key)
    }

}
