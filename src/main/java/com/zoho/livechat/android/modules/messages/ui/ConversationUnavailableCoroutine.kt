/*
 * Checks on the IO dispatcher whether the fragment's conversation can be found; if not, it hides
 * the keyboard and shows an alert that ends the screen.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface

import com.zoho.livechat.android.R
import com.zoho.livechat.android.utils.LiveChatUtil

import extensions.isNotNull
import extensions.isNull

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatFragment.conversationUnavailableCoroutine() {
    val chat = withContext(Dispatchers.IO) { conversationChatLookupCoroutine() }
    // Nothing is shown when either lookup in conversationChatLookupCoroutine finds a chat.
    if (chat.isNull()) {
        val msg = getString(R.string.mobilisten_conversation_unavailable)
        val btn = getString(R.string.mobilisten_common_okay)
        if (view.isNotNull()) {
            LiveChatUtil.hideKeyboard(view)
        }
        // Tapping the button and dismissing the dialog both finish the activity.
        showAlertDialog(
            msg,
            btn,
            { _: DialogInterface?, _: Int -> activity?.finish() },
            { _: DialogInterface? -> activity?.finish() }
        )
    }
}
