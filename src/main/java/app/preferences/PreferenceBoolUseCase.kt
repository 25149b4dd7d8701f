package app.preferences

import outcome.Outcome
import preferencekey.PreferenceKey
import preferencerepository.PreferencesRepository

class PreferenceBoolUseCase constructor(private val repository: PreferencesRepository) {

    /**
     * No default is applied here, unlike getBoolean.
     */
    fun observeBoolean(preferenceKey: PreferenceKey): Outcome<Boolean> =
        repository.getBoolean(preferenceKey)

    fun getBoolean(preferenceKey: PreferenceKey, defaultValue: Boolean = false): Outcome<Boolean> =
        repository.getBooleanOrDefault(preferenceKey, defaultValue)

    fun getString(preferenceKey: PreferenceKey, defaultValue: String?): Outcome<String> =
        repository.getStringOrDefault(preferenceKey, defaultValue)

    /**
     * Same as getBoolean with its default of false.
     */
    fun getBooleanOrFalse(preferenceKey: PreferenceKey) = getBoolean(preferenceKey)
}
