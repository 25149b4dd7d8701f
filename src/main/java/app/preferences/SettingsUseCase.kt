package app.preferences

import com.zoho.livechat.android.v_2
import outcome.Outcome
import preferencerepository.PreferencesRepository

class SettingsUseCase constructor(private val repository: PreferencesRepository) {
    /**
     * The Outcome may carry null settings, which callers must handle.
     */
    fun getSettings(): Outcome<v_2?> {
        return repository.getSettings()
    }

}
