/*
 * Stores the SDK's preference values, a string map and the visitor settings in one private
 * SharedPreferences file, and wraps every result in SalesIQResult. Plain values are kept under the
 * enum names of PreferenceKey. The map and the settings are kept as Gson JSON strings under their
 * own keys. Every write goes through write, which commits synchronously and turns a failed commit
 * into a failure result.
 */
package preferencerepository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.VisitorSettings
import preferencekey.PreferenceKey

/**
 * Reads and writes the SDK's SharedPreferences.
 */
class PreferencesRepository(context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Checks contains first, so a missing key gives a failure instead of the false default, while
     * a stored false gives success(false).
     */
    fun getBoolean(key: PreferenceKey): SalesIQResult<Boolean> =
        if (preferences.contains(key.name)) SalesIQResult.success(preferences.getBoolean(key.name, false))
        else SalesIQResult.failure(NoSuchElementException("${key.name} is not set"))

    fun getBooleanOrDefault(key: PreferenceKey, default: Boolean): SalesIQResult<Boolean> =
        SalesIQResult.success(preferences.getBoolean(key.name, default))

    fun getStringOrDefault(key: PreferenceKey, default: String?): SalesIQResult<String> =
        SalesIQResult.success(preferences.getString(key.name, default))

    fun setBoolean(key: PreferenceKey, value: Boolean): SalesIQResult<Unit> = write { putBoolean(key.name, value) }

    fun setInt(key: PreferenceKey, value: Int): SalesIQResult<Unit> = write { putInt(key.name, value) }

    fun setLong(key: PreferenceKey, value: Long): SalesIQResult<Unit> = write { putLong(key.name, value) }

    fun setString(key: PreferenceKey, value: String): SalesIQResult<Unit> = write { putString(key.name, value) }

    /**
     * Adds one entry to the stored map of strings.
     */
    fun putMapEntry(key: String, value: String): SalesIQResult<Unit> {
        // Rewrites the whole JSON map for each entry. With nothing stored it starts from an empty
        // map, and an existing key is overwritten: putting a→2 over {a=1} stores {a=2}.
        val map = getMap().data ?: HashMap()
        map[key] = value
        return write { putString(MAP_KEY, gson.toJson(map)) }
    }

    fun getMap(): SalesIQResult<HashMap<String, String>?> {
        val json = preferences.getString(MAP_KEY, null)
        // The TypeToken keeps the generic HashMap type, which a plain class literal would lose to
        // erasure. When no JSON is stored, the data is null.
        return SalesIQResult.success(json?.let { gson.fromJson<HashMap<String, String>>(it, object : TypeToken<HashMap<String, String>>() {}.type) })
    }

    /**
     * Commits the value stored under the key again; a key that is not stored is left absent.
     */
    fun applyString(key: String?): SalesIQResult<Unit> = write {
        if (key != null && preferences.contains(key)) putString(key, preferences.getString(key, null))
    }

    fun getSettings(): SalesIQResult<VisitorSettings?> =
        SalesIQResult.success(preferences.getString(SETTINGS_KEY, null)?.let { gson.fromJson(it, VisitorSettings::class.java) })

    fun saveSettings(settings: VisitorSettings?): SalesIQResult<Unit> = write {
        // A null settings removes the key, so getSettings then yields null.
        if (settings == null) remove(SETTINGS_KEY) else putString(SETTINGS_KEY, gson.toJson(settings))
    }

    /**
     * Runs the edit block on a fresh editor, then commits. commit writes synchronously and returns
     * false when the write fails, which becomes the IllegalStateException failure.
     */
    private fun write(edit: SharedPreferences.Editor.() -> Unit): SalesIQResult<Unit> =
        if (preferences.edit().apply(edit).commit()) SalesIQResult.success()
        else SalesIQResult.failure(IllegalStateException("The preferences were not written"))

    companion object {
        const val PREFERENCES_NAME = "siq_preferences"
        private const val MAP_KEY = "siq_preference_map"
        private const val SETTINGS_KEY = "siq_settings"
    }
}
