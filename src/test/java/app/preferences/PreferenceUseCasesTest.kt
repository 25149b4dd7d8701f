/*
 * Tests the preference use cases over one PreferencesRepository and its SharedPreferences file. It
 * covers typed setters and readers, defaults for unset keys, accumulated map entries, saved and
 * cleared visitor settings, and CommonDataUseCase writing a payload as JSON under the name of its
 * kind. stored reads the same file directly to check what was written.
 */
package app.preferences

import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.payload.DataPayload
import com.zoho.livechat.android.VisitorSettings
import commonrepository.CommonRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import preferencekey.PreferenceKey
import preferencerepository.PreferencesRepository

@RunWith(RobolectricTestRunner::class)
class PreferenceUseCasesTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val repository = PreferencesRepository(context)
    private val stored = context.getSharedPreferences(PreferencesRepository.PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Test
    fun valuesOfEachTypeAreSetAndReadBack() {
        val setter = PreferenceSetterUseCase(repository)
        val reader = PreferenceBoolUseCase(repository)
        assertTrue(setter.setBoolean(PreferenceKey.IsLoggerEnabled, true).isSuccess)
        assertTrue(setter.setString(PreferenceKey.VisitorName, "Ann").isSuccess)
        assertTrue(reader.getBoolean(PreferenceKey.IsLoggerEnabled).data!!)
        assertTrue(reader.getBooleanIfSet(PreferenceKey.IsLoggerEnabled).data!!)
        assertEquals("Ann", reader.getString(PreferenceKey.VisitorName, "none").data)

        // setInt and setLong write under the key's enum name whatever type the key otherwise
        // holds, as the raw reads confirm.
        setter.setInt(PreferenceKey.IsLoggerEnabled, 7)
        assertEquals(7, stored.getInt(PreferenceKey.IsLoggerEnabled.name, 0))
        setter.setLong(PreferenceKey.VisitorName, 8L)
        assertEquals(8L, stored.getLong(PreferenceKey.VisitorName.name, 0L))
    }

    @Test
    fun keysNeverSetGiveTheirDefaultOrNoValue() {
        val reader = PreferenceBoolUseCase(repository)
        assertFalse(reader.getBooleanOrFalse(PreferenceKey.IsLoggerEnabled).data!!)
        assertEquals("none", reader.getString(PreferenceKey.VisitorName, "none").data)
        // For an unset key, getBooleanIfSet gives a failed result, while getBooleanOrFalse
        // succeeds with false.
        assertFalse(reader.getBooleanIfSet(PreferenceKey.IsLoggerEnabled).isSuccess)
        // With nothing stored, both the map and the settings read as null data.
        assertNull(PreferenceMapUseCase(repository).getAll().data)
        assertNull(SettingsUseCase(repository).getSettings().data)
    }

    @Test
    fun mapEntriesAccumulate() {
        val map = PreferenceMapUseCase(repository)
        map.putEntry("a", "1")
        map.putEntry("b", "2")
        // Each putEntry adds to the stored map rather than replacing it.
        assertEquals(hashMapOf("a" to "1", "b" to "2"), map.getAll().data)
    }

    @Test
    fun settingsAreSavedReadBackAndCleared() {
        val settings = VisitorSettings(mapOf("theme" to "dark"))
        assertTrue(VisitorPreferenceUseCase(repository).saveSettings(settings).isSuccess)
        assertEquals(settings, SettingsUseCase(repository).getSettings().data)
        // Saving null clears the settings, so reading them back gives null.
        VisitorPreferenceUseCase(repository).saveSettings(null)
        assertNull(SettingsUseCase(repository).getSettings().data)
    }

    @Test
    fun commonDataIsKeptUnderThePayloadKindAndANullPayloadFails() = runBlocking {
        val useCase = CommonDataUseCase(CommonRepository(stored))
        assertTrue(useCase.fetch(DataPayload.MapPayload(mapOf("k" to "v"))).isSuccess)
        // The MapPayload is written as JSON under the key MapPayload, the payload's kind.
        assertEquals("{\"k\":\"v\"}", stored.getString("MapPayload", null))
        // A null payload gives a failed result.
        assertFalse(useCase.fetch(null).isSuccess)
    }
}
