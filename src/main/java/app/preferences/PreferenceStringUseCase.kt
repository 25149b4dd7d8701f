package app.preferences

import common.UnitValue
import outcome.Outcome
import preferencerepository.PreferencesRepository

class PreferenceStringUseCase constructor(private val repository: PreferencesRepository) {
    /**
     * Passes the key unchanged to applyString, including a null key.
     */
    fun get(key: String?): Outcome<UnitValue> {
        return repository.applyString(key)
    }

}
