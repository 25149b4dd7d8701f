package common

import connection.ConnectionManager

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

    /** Asks for the connection again (re-reads the device's network state). */
    @JvmStatic
    fun reconnect() {
        ConnectionManager.refresh()
    }
}
