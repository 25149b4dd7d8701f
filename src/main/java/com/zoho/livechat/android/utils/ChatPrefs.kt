package com.zoho.livechat.android.utils

import config.DeviceConfig
import json.GsonProvider

/**
 * The chat's session state: the acknowledgement key of a conversation being opened (a second open waits for it to
 * end) and the visitor form the chat's settings hold.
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
}
