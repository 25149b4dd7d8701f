package connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.zoho.livechat.android.provider.MobilistenInitProvider

/**
 * The SDK's connection to the chat server as far as the device can tell: connected while the device has a network.
 */
object ConnectionManager {

    enum class ConnectionState { CONNECTED, CONNECTING, DISCONNECTED }

    @Volatile
    private var state = ConnectionState.DISCONNECTED

    @JvmStatic
    fun getConnectionState(): ConnectionState {
        if (state != ConnectionState.CONNECTED) refresh()
        return state
    }

    /** Reads the device's network state again. */
    @JvmStatic
    fun refresh() {
        state = if (hasNetwork()) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
    }

    private fun hasNetwork(): Boolean {
        val application = MobilistenInitProvider.application() ?: return false
        val manager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.getNetworkCapabilities(manager.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } else {
            @Suppress("DEPRECATION")
            manager.activeNetworkInfo?.isConnected == true
        }
    }
}
