@file:JvmName("JsonExtensions")

package extensions

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

/** [json] read as [cls], or null when it is absent or not of that shape. */
fun <T> fromJsonOrNull(gson: Gson, json: String?, cls: Class<T>): T? =
    try {
        json?.let { gson.fromJson(it, cls) }
    } catch (e: JsonParseException) {
        null
    }

fun <T> fromJsonOrNull(gson: Gson, json: JsonElement?, cls: Class<T>): T? =
    try {
        json?.let { gson.fromJson(it, cls) }
    } catch (e: JsonParseException) {
        null
    }
