/*
 * Writes single string entries to, and reads the whole string map from, the preferences
 * repository; getAll's result may hold a null map.
 */
package app.preferences

import java.util.HashMap
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import preferencerepository.PreferencesRepository

class PreferenceMapUseCase constructor(private val repository: PreferencesRepository) {
    fun putEntry(key: String, value: String): SalesIQResult<Unit> = repository.putMapEntry(key, value)

    fun getAll(): SalesIQResult<HashMap<String, String>?> {
        return repository.getMap()
    }

}
