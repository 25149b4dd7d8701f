package common

import connection.ConnectionManager
import java.util.Hashtable

/**
 * Clock of the chat: device time, and server time (device time corrected by the offset the server last reported).
 */
object TimeUtil {

    @Volatile
    private var serverTimeOffset = 0L

    @JvmStatic
    fun getCurrentTime(): Long = System.currentTimeMillis()

    @JvmStatic
    fun getServerTime(): Long = System.currentTimeMillis() + serverTimeOffset

    /** Records the server's clock reading [serverTime] taken now. */
    @JvmStatic
    fun setServerTime(serverTime: Long) {
        serverTimeOffset = serverTime - System.currentTimeMillis()
    }

    fun getInstance(): TimeUtil = this

    /** Takes the server time ("time", ms) of a socket event as the server's clock now. */
    suspend fun save(data: Hashtable<String, Any?>) {
        data["time"]?.toString()?.toLongOrNull()?.let { setServerTime(it) }
    }

    /** Asks for the connection again (re-reads the device's network state). */
    @JvmStatic
    fun reconnect() {
        ConnectionManager.refresh()
    }
}
