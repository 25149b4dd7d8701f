/*
 * Checks that LiveChatUtil and DepartmentUtil read chat settings, departments and form state from
 * stored preferences. Before each test the init provider is set up, so that DeviceConfig and the
 * application are available. storeAppConfig commits the config JSON under the app-config key, and
 * the assertions that follow read it straight back with no sync step in between.
 */
package com.zoho.livechat.android.utils

import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.provider.MobilistenInitProvider
import config.DeviceConfig
import json.GsonProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sf.AppConfigSyncThread

@RunWith(RobolectricTestRunner::class)
class ChatScreenSettingsTest {

    @Before
    fun startInitProvider() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
    }

    private fun storeAppConfig(json: String) {
        DeviceConfig.getPreferences()!!.edit().putString(AppConfigSyncThread.APP_CONFIG_KEY, json).commit()
    }

    @Test
    fun flagsFollowTheStoredAppConfig() {
        // With no stored config, conversations are enabled and consent is not required.
        assertTrue(LiveChatUtil.isConversationEnabled())
        assertFalse(LiveChatUtil.requireChatGDPRConsent())
        storeAppConfig("""{"conversations_enabled": false, "chat_consent_config": 1, "departments": [{"id": "d1", "name": "Sales", "available": true}]}""")
        assertFalse(LiveChatUtil.isConversationEnabled())
        assertTrue(LiveChatUtil.requireChatGDPRConsent())
        // The config has no policy URL, so the result is an empty string.
        assertEquals("", LiveChatUtil.getChatConsentPolicyUrl())
        // The stored config lists exactly one department.
        assertTrue(LiveChatUtil.hasOnlySingleDepartment(ChatPrefs.getAppDepartments()))
    }

    @Test
    fun onlyLuhnValidCardNumbersAreMasked() {
        // 4111 1111 1111 1111 passes the Luhn check: doubling every second digit from the right
        // gives 22, the other digits give 8, and the total of 30 is a multiple of 10.
        // 1234567890123 totals 55 and fails.
        val text = "card 4111 1111 1111 1111, order 1234567890123"
        assertTrue(LiveChatUtil.hasCreditCardNumberOccurence(text))
        // Only the valid number is masked, keeping its last group of four, and the order number is
        // left as it was.
        assertEquals("card XXXX XXXX XXXX 1111, order 1234567890123", LiveChatUtil.getMaskedMessage(text))
        assertFalse(LiveChatUtil.hasCreditCardNumberOccurence("order 1234567890123"))
    }

    @Test
    fun completingTheFormEndsBothFormContexts() {
        LiveChatUtil.setFormContextStarted()
        LiveChatUtil.setProActiveFormContextStarted()
        assertTrue(LiveChatUtil.isFormContextStarted() && LiveChatUtil.isProActiveFormContextStarted())
        // A single completion call clears both the form context and the proactive form context.
        LiveChatUtil.setFormContextCompleted()
        assertFalse(LiveChatUtil.isFormContextStarted() || LiveChatUtil.isProActiveFormContextStarted())
    }

    @Test
    fun departmentsWithoutIdAreKeptOnlyOnRequest() {
        // The second department has an empty id.
        val stored = listOf(Department("d1", "Sales", true), Department("", "Temp", false))
        MobilistenInitProvider.application()!!.getSharedPreferences(ChatPrefs.PREFERENCES, 0).edit()
            .putString(ChatPrefs.DEPARTMENTS, GsonProvider.getGson().toJson(stored)).commit()
        // With false, the empty-id department is dropped; with true, both are kept.
        assertEquals(listOf("d1"), DepartmentUtil.getDepartments(false, null).map { it.id })
        assertEquals(2, DepartmentUtil.getDepartments(true, null).size)
        // An unknown id returns a department that is not available rather than null.
        assertFalse(DepartmentUtil.getDepartment("unknown").isAvailable)
    }
}
