package com.zoho.livechat.android.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.provider.MobilistenInitProvider
import config.DeviceConfig
import forms.ChatSettings
import forms.VisitorInfo
import json.GsonProvider
import sf.AppConfigSyncThread

/**
 * The chat's session state (the acknowledgement key of a conversation being opened: a second open waits for it to end)
 * and its stored app settings (written as JSON by the settings sync): the visitor form, the chat form, the
 * visitor-information form, the departments, and whether the chat is offline or available.
 */
object ChatPrefs {

    @Volatile
    private var openingAcknowledgementKey: String? = null

    /** The acknowledgement key of the conversation being opened, null when none is. */
    fun getSessionId(): String? = openingAcknowledgementKey

    fun setAcknowledgementKey(acknowledgementKey: String?) {
        openingAcknowledgementKey = acknowledgementKey
    }

    fun clear() {
        openingAcknowledgementKey = null
    }

    /** The visitor form (stored as JSON under "visitor_form"): the visitor detail its field asks for. */
    fun getVisitorForm(): VisitorForm? = DeviceConfig.getPreferences()?.getString("visitor_form", null)?.let {
        runCatching { GsonProvider.getGson().fromJson(it, VisitorForm::class.java) }.getOrNull()
    }

    data class VisitorForm(val field: Field?) {
        data class Field(val meta: Meta?)
        data class Meta(val name: String?)
    }


    const val PREFERENCES = "siq_chat_settings"
    const val CHAT_SETTINGS = "chat_settings"
    const val VISITOR_INFO = "visitor_info"
    const val CONVERSATION_SETTINGS = "conversation_settings"
    const val DEPARTMENTS = "departments"
    const val FORM_PROPERTIES = "form_properties"
    const val IS_OFFLINE = "is_offline"
    const val IS_CHAT_AVAILABLE = "is_chat_available"
    const val INVALID_OPERATION = "invalid_operation"
    const val FORM_DEPARTMENTS = "form_departments"
    const val USE_DEFAULT_DEPARTMENT = "use_default_department"
    const val WAITING_FOR_AGENT = "waiting_for_agent"

    /** The app settings' form properties. */
    class Config(private val formProperties: String?) {
        fun getFormProperties(): String? = formProperties
    }

    @JvmStatic
    fun getChatSettings(): ChatSettings? = read(CHAT_SETTINGS, ChatSettings::class.java)

    @JvmStatic
    fun getVisitorInfo(): VisitorInfo? = read(VISITOR_INFO, VisitorInfo::class.java)

    @JvmStatic
    fun getConversationSettings(): String? = preferences()?.getString(CONVERSATION_SETTINGS, null)

    @JvmStatic
    fun getConfig(): Config = Config(preferences()?.getString(FORM_PROPERTIES, null))

    @JvmStatic
    fun getDepartments(): List<Department>? {
        val json = preferences()?.getString(DEPARTMENTS, null) ?: return null
        return GsonProvider.getGson().fromJson(json, object : TypeToken<List<Department>>() {}.type)
    }

    @JvmStatic
    fun isOffline(): Boolean = preferences()?.getBoolean(IS_OFFLINE, false) == true

    @JvmStatic
    fun isChatAvailable(): Boolean = preferences()?.getBoolean(IS_CHAT_AVAILABLE, true) != false

    /** The departments of the app configuration the config sync stores ("departments"), null when it lists none. */
    @JvmStatic
    fun getAppDepartments(): List<Department>? {
        val json = DeviceConfig.getPreferences()?.getString(AppConfigSyncThread.APP_CONFIG_KEY, null) ?: return null
        val departments = runCatching { JsonParser.parseString(json).asJsonObject.get("departments") }.getOrNull() ?: return null
        if (!departments.isJsonArray) return null
        return GsonProvider.getGson().fromJson(departments, object : TypeToken<List<Department>>() {}.type)
    }

    /** The departments the chat form offers (stored as JSON under "form_departments"). */
    @JvmStatic
    fun getFormDepartments(): List<Department>? {
        val json = preferences()?.getString(FORM_DEPARTMENTS, null) ?: return null
        return GsonProvider.getGson().fromJson(json, object : TypeToken<List<Department>>() {}.type)
    }

    /** Whether the app is active in its configuration ("app_active"; on until the config says otherwise). */
    @JvmStatic
    fun isAppActive(): Boolean {
        val json = DeviceConfig.getPreferences()?.getString(AppConfigSyncThread.APP_CONFIG_KEY, null) ?: return true
        return runCatching { JsonParser.parseString(json).asJsonObject.get("app_active")?.asBoolean }.getOrNull() ?: true
    }

    /** True while a triggered chat waits to be opened. */
    @JvmStatic
    fun hasPendingTrigger(): Boolean = LiveChatUtil.isTriggerChatAvailable()

    /** Whether the next chat goes to the first department without asking. */
    @JvmStatic
    fun shouldUseDefaultDepartment(): Boolean = preferences()?.getBoolean(USE_DEFAULT_DEPARTMENT, false) == true

    @JvmStatic
    fun setUseDefaultDepartment(useDefault: Boolean) {
        preferences()?.edit()?.putBoolean(USE_DEFAULT_DEPARTMENT, useDefault)?.apply()
    }

    /** Whether the visitor waits for an operator to pick the chat up. */
    @JvmStatic
    fun setWaitingForAgent(waiting: Boolean) {
        preferences()?.edit()?.putBoolean(WAITING_FOR_AGENT, waiting)?.apply()
    }

    @JvmStatic
    fun clearInvalidOperation() {
        preferences()?.edit()?.remove(INVALID_OPERATION)?.apply()
    }

    private fun <T> read(key: String, type: Class<T>): T? =
        preferences()?.getString(key, null)?.let { GsonProvider.getGson().fromJson(it, type) }

    private fun preferences(): SharedPreferences? =
        MobilistenInitProvider.application()?.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
