/*
 * Stands in for the push socket client library the SDK receives live chat events with, which can't be had here.
 * It connects to a push endpoint on this machine (the backend stand-in's, see PushServer), reads one event per line
 * ({"type": ..., "payload": {...}}) and hands each to one listener as (type, Hashtable payload): nested objects
 * become Hashtables, arrays ArrayLists, whole numbers Longs; null values are left out (a Hashtable holds none).
 */
package stubs.push

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Hashtable

class PushClient(private val host: String, private val port: Int, private val listener: Listener) {

    fun interface Listener {
        fun onEvent(type: String, payload: Hashtable<String, Any?>)
    }

    @Volatile private var socket: Socket? = null
    @Volatile private var closed = false

    /** Connects and reads on a thread of its own until [disconnect] or the server closes. */
    fun connect(): PushClient {
        Thread({ read() }, "push-client").apply { isDaemon = true }.start()
        return this
    }

    fun disconnect() {
        closed = true
        socket?.close()
    }

    private fun read() {
        runCatching {
            Socket().use { s ->
                socket = s
                if (closed) return
                s.connect(InetSocketAddress(host, port), 5_000)
                s.getInputStream().bufferedReader(Charsets.UTF_8).forEachLine { line ->
                    val event = JsonParser.parseString(line).asJsonObject
                    @Suppress("UNCHECKED_CAST")
                    listener.onEvent(event.get("type").asString, toValue(event.get("payload")) as Hashtable<String, Any?>)
                }
            }
        }
    }

    private fun toValue(element: JsonElement?): Any? = when {
        element == null || element.isJsonNull -> null
        element.isJsonObject -> Hashtable<String, Any?>().also { table ->
            element.asJsonObject.entrySet().forEach { (key, value) -> toValue(value)?.let { table[key] = it } }
        }
        element.isJsonArray -> element.asJsonArray.mapTo(ArrayList()) { toValue(it) }
        element.asJsonPrimitive.isBoolean -> element.asBoolean
        element.asJsonPrimitive.isNumber -> element.asBigDecimal.let { if (it.scale() <= 0 || it.stripTrailingZeros().scale() <= 0) it.toLong() else it.toDouble() }
        else -> element.asString
    }
}
