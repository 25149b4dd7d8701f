/*
 * Saves visitor settings, which may be null, through the preferences repository; SettingsUseCase
 * reads settings through the same repository type.
 */
package app.preferences

import com.zoho.livechat.android.VisitorSettings
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import preferencerepository.PreferencesRepository

class VisitorPreferenceUseCase constructor(private val repository: PreferencesRepository) {
    fun saveSettings(settings: VisitorSettings?): SalesIQResult<Unit> {
        return repository.saveSettings(settings)
    }
}
