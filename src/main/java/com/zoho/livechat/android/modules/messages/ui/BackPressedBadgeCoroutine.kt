package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Responds to back-press by computing the badge count on a background thread
 * and then passing it to [LiveChatUtil.updateBadgeListener].
 */
internal suspend fun ChatFragment.backPressedBadgeCoroutine() {
    // The count is computed on the IO dispatcher; the listener is then called back on the caller's
    // dispatcher.
    val count = withContext(Dispatchers.IO) {
        backPressedCountCoroutine()
    }
    LiveChatUtil.updateBadgeListener(count)
}
