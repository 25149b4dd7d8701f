package common

import com.zoho.livechat.android.utils.ChatPrefs
import connection.ConnectionManager
import tasks.ProactiveQuestionTask
import java.util.Hashtable
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The server's clock as the SDK knows it: the device clock moved by the offset of the last server time received.
 */
object TimeUtil {

    @Volatile
    private var offset = 0L

    fun getInstance(): TimeUtil = this

    fun getServerTime(): Long = System.currentTimeMillis() + offset

    /** Takes the server time ("time", ms) of a socket event as the current server time. */
    suspend fun save(data: Hashtable<String, Any?>) {
        val time = data["time"]?.toString()?.toLongOrNull() ?: return
        offset = time - System.currentTimeMillis()
    }

    @JvmStatic
    fun getCurrentTime(): Long = System.currentTimeMillis()

    /** Asks for the connection again (re-reads the device's network state). */
    @JvmStatic
    fun reconnect() {
        ConnectionManager.refresh()
        if (ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED) {
            while (true) pending.poll()?.start() ?: break
        }
    }

    /** Proactive questions waiting for the connection; [reconnect] starts them once connected. */
    private val pending = ConcurrentLinkedQueue<ProactiveQuestionTask>()

    @JvmStatic
    fun enqueue(task: ProactiveQuestionTask) {
        pending.add(task)
    }

    /** Drops the queued proactive questions. */
    @JvmStatic
    fun reset() {
        pending.clear()
    }

    /** The acknowledgement key of the conversation being opened, null when none is. */
    @JvmStatic
    fun getActiveSession(): Any? = ChatPrefs.getSessionId()
}
