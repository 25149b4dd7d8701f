package com.zoho.livechat.android

/**
 * The visitor's settings, stored as one JSON value by the preferences repository.
 */
data class VisitorSettings(val values: Map<String, String?> = emptyMap())
