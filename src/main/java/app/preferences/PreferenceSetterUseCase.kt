package app.preferences

import common.UnitValue
import outcome.Outcome
import preferencekey.PreferenceKey
import preferencerepository.PreferencesRepository

class PreferenceSetterUseCase constructor(private val repository: PreferencesRepository) {
    /**
     * Each setter calls the repository setter of the same type and returns its Outcome unchanged.
     */
    fun setBoolean(preferenceKey: PreferenceKey, value: Boolean): Outcome<UnitValue> =
        repository.setBoolean(preferenceKey, value)

    fun setInt(preferenceKey: PreferenceKey, value: Int): Outcome<UnitValue> =
        repository.setInt(preferenceKey, value)

    fun setLong(preferenceKey: PreferenceKey, value: Long): Outcome<UnitValue> =
        repository.setLong(preferenceKey, value)

    /**
     * The value must be non-null here, unlike the getString default.
     */
    fun setString(preferenceKey: PreferenceKey, value: String): Outcome<UnitValue> =
        repository.setString(preferenceKey, value)
}
