package com.zoho.livechat.android

/**
 * The visitor's settings, stored as one JSON value by the preferences repository.
 */
data class v_2(val values: Map<String, String?> = emptyMap())
