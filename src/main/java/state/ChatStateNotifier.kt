package state

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.provider.MobilistenInitProvider

/**
 * Tells the rest of the SDK that the chat screen's state changed (local broadcast "chatstatechanged").
 */
object ChatStateNotifier {

    const val ACTION = "chatstatechanged"

    @JvmStatic
    fun notifyChange() {
        val application = MobilistenInitProvider.application() ?: return
        LocalBroadcastManager.getInstance(application).sendBroadcast(Intent(ACTION))
    }
}
