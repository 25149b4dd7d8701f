package preferences

import preferencekey.PreferenceKey

/**
 * The key under which the SDK's preferences store [key]'s value.
 */
fun preferenceKeyOf(key: PreferenceKey): String = key.name
