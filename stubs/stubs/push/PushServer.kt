/*
 * Stands in for the chat backend's push socket (the live events it sends to the SDK), which can't be had here.
 * For tests and the start only: bound to 127.0.0.1 on a free port, it writes each event as one JSON line
 * ({"type": ..., "payload": {...}}) to every connected client (PushClient). Attached to the backend stand-in
 * (stubs.backend.ChatBackend), it turns the backend's operator-side changes into the SDK's events: an operator's
 * message ("message"), an operator taking the chat ("session", task "updatechatparticipant"), a hand-off
 * ("transchat"), a missed chat ("missed") and a reopened chat ("reopen"). [push] sends any other event, as the
 * backend would for bots, history batches or reads on another device.
 */
package stubs.push

import com.google.gson.Gson
import stubs.backend.ChatBackend
import java.io.Writer
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

class PushServer {

    private val gson = Gson()
    private val clients = CopyOnWriteArrayList<Writer>()
    private var server: ServerSocket? = null

    /** "127.0.0.1:port", the address the SDK's push setting names. */
    val address: String
        get() = "127.0.0.1:${server!!.localPort}"

    val clientCount: Int
        get() = clients.size

    fun start(): PushServer {
        val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        server = socket
        Thread({
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                clients.add(client.getOutputStream().bufferedWriter(Charsets.UTF_8))
            }
        }, "push-server").apply { isDaemon = true }.start()
        return this
    }

    fun stop() {
        server?.close()
        clients.forEach { runCatching { it.close() } }
        clients.clear()
    }

    /** Forwards the backend's operator-side events to the connected clients. */
    fun attach(backend: ChatBackend): PushServer {
        backend.addEventListener { type, payload -> translate(type, payload)?.let { (event, table) -> push(event, table) } }
        return this
    }

    fun push(type: String, payload: Map<String, Any?>) {
        val line = gson.toJson(mapOf("type" to type, "payload" to payload)) + "\n"
        clients.forEach { writer ->
            runCatching { synchronized(writer) { writer.write(line); writer.flush() } }.onFailure { clients.remove(writer) }
        }
    }

    private fun translate(type: String, p: Map<String, Any?>): Pair<String, Map<String, Any?>>? {
        val chat = mapOf("chid" to p["chat_id"], "acknowledgement_key" to p["acknowledgement_key"])
        fun session(task: String, body: Map<String, Any?>) =
            "session" to chat + mapOf("task" to task, "time" to System.currentTimeMillis(), "msg" to body)
        return when (type) {
            "operator_message" -> "message" to chat + mapOf(
                "msgid" to p["message_id"], "msg" to p["message"], "msg_type" to p["type"], "sender" to p["sender"],
                "dname" to p["display_name"], "time" to p["time"],
                "attachment" to p["file_url"]?.let { mapOf("url" to it, "file_name" to p["message"]) }
            )
            "chat_accepted" -> session(
                "updatechatparticipant", mapOf("operation_user" to mapOf("id" to p["operator_id"], "name" to p["operator_name"]))
            )
            "chat_handed_off" -> session("transchat", mapOf("department" to p["department_id"]))
            "chat_missed" -> session("missed", mapOf("mode" to "MISSED_CHAT"))
            "chat_reopened" -> session("reopen", mapOf("text" to p["question"]))
            else -> null
        }
    }
}
