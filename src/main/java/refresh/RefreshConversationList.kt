package refresh

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.provider.MobilistenInitProvider

/**
 * Asks a shown conversation list to read its rows again, after a socket event changed them.
 */
fun refreshConversationList() {
    val application = MobilistenInitProvider.application() ?: return
    LocalBroadcastManager.getInstance(application).sendBroadcast(Intent("refreshconversations"))
}
