package app.preferences

import com.zoho.livechat.android.v_2
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import preferencerepository.PreferencesRepository

class VisitorPreferenceUseCase constructor(private val repository: PreferencesRepository) {
    /**
     * Passes the value to saveSettings unchanged, including null.
     */
    fun getVisitor(visitor: v_2?): SalesIQResult<Unit> {
        return repository.saveSettings(visitor)
    }
}
