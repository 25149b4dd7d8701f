package app.preferences

import com.zoho.livechat.android.VisitorSettings
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import preferencerepository.PreferencesRepository

class SettingsUseCase constructor(private val repository: PreferencesRepository) {
    /**
     * The SalesIQResult may carry null settings, which callers must handle.
     */
    fun getSettings(): SalesIQResult<VisitorSettings?> {
        return repository.getSettings()
    }

}
