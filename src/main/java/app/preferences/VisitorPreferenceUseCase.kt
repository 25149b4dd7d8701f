package app.preferences

import com.zoho.livechat.android.v_2
import common.UnitValue
import outcome.Outcome
import preferencerepository.PreferencesRepository

class VisitorPreferenceUseCase constructor(private val repository: PreferencesRepository) {
    /**
     * Passes the value to saveSettings unchanged, including null.
     */
    fun getVisitor(visitor: v_2?): Outcome<UnitValue> {
        return repository.saveSettings(visitor)
    }
}
