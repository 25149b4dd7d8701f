package common

import connection.ConnectionManager
import java.util.Hashtable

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
    }
}
