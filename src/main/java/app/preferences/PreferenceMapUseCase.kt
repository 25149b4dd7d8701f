package app.preferences

import common.UnitValue
import java.util.HashMap
import outcome.Outcome
import preferencerepository.PreferencesRepository

class PreferenceMapUseCase constructor(private val repository: PreferencesRepository) {
    /**
     * Writes one key/value pair through the repository.
     */
    fun putEntry(key: String, value: String): Outcome<UnitValue> = repository.putMapEntry(key, value)

    /**
     * The returned map may be null, which callers must handle.
     */
    fun getAll(): Outcome<HashMap<String, String>?> {
        return repository.getMap()
    }

}
