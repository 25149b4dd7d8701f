@file:JvmName("JsonExtensions")

package extensions

import com.google.gson.Gson
import com.google.gson.JsonElement

/** [json] read as [cls], or null when it is absent or not of that shape. */
fun <T> fromJsonOrNull(gson: Gson, json: JsonElement?, cls: Class<T>): T? =
    if (json == null) null else runCatching { gson.fromJson(json, cls) }.getOrNull()
