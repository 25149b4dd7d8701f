package com.zoho.livechat.android.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.reflect.TypeToken
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.provider.MobilistenInitProvider
import forms.ChatSettings
import forms.VisitorInfo
import json.GsonProvider

/**
 * The chat's stored app settings (written as JSON by the settings sync): the chat form, the visitor-information form,
 * the departments, the visitor form, and whether the chat is offline or available; and the acknowledgement key of a
 * conversation being opened.
 */
object ChatPrefs {

    const val PREFERENCES = "siq_chat_settings"
    const val CHAT_SETTINGS = "chat_settings"
    const val VISITOR_INFO = "visitor_info"
    const val CONVERSATION_SETTINGS = "conversation_settings"
    const val DEPARTMENTS = "departments"
    const val FORM_PROPERTIES = "form_properties"
    const val IS_OFFLINE = "is_offline"
    const val IS_CHAT_AVAILABLE = "is_chat_available"
    const val INVALID_OPERATION = "invalid_operation"
    const val VISITOR_FORM = "visitor_form"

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

    @JvmStatic
    fun clearInvalidOperation() {
        preferences()?.edit()?.remove(INVALID_OPERATION)?.apply()
    }

    @Volatile
    private var openingAcknowledgementKey: String? = null

    /** The acknowledgement key of the conversation being opened (a second open waits for it to end), null when none is. */
    @JvmStatic
    fun getSessionId(): String? = openingAcknowledgementKey

    @JvmStatic
    fun setAcknowledgementKey(acknowledgementKey: String?) {
        openingAcknowledgementKey = acknowledgementKey
    }

    @JvmStatic
    fun clear() {
        openingAcknowledgementKey = null
    }

    /** The visitor form of the chat: the visitor detail its field asks for. */
    @JvmStatic
    fun getVisitorForm(): VisitorForm? = read(VISITOR_FORM, VisitorForm::class.java)

    data class VisitorForm(val field: Field?) {
        data class Field(val meta: Meta?)
        data class Meta(val name: String?)
    }

    private fun <T> read(key: String, type: Class<T>): T? =
        preferences()?.getString(key, null)?.let { GsonProvider.getGson().fromJson(it, type) }

    private fun preferences(): SharedPreferences? =
        MobilistenInitProvider.application()?.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
