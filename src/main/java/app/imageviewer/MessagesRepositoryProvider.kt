/*
 * Returns MessagesRepository.getInstance for the application context, which must be non-null,
 * because the !! throws otherwise.
 */
package app.imageviewer

import com.zoho.livechat.android.provider.MobilistenInitProvider
import pi.MessagesRepository

internal object MessagesRepositoryProvider : () -> MessagesRepository {
    override fun invoke(): MessagesRepository {
        val context = MobilistenInitProvider.application()!!
        return MessagesRepository.getInstance(context)
    }
}
