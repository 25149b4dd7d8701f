package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import checks.NullChecks
import dialogs.LogDialogBuilder

/**
 * Shows the log-selection dialog with the provided [logs].
 *
 * When the user confirms (POSITIVE button), the logs are forwarded
 * to [ChatViewModel.sendLogs] via the [ChatFragment.getChatViewModel].
 *
 * Chained calls:
 * - [LogDialogBuilder] - constructs the dialog.
 * - [NullChecks.isNotNullOrEmpty] - validates `visitorid` / `chid`.
 * - [ChatFragment.getChatViewModel] / `.sendLogs()` - submits the logs.
 */
internal fun requestLogDialogCoroutine(
    chatFragment: ChatFragment,
    logs: ArrayList<String>
) {
    val dialog = LogDialogBuilder(chatFragment.activity, object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    val chat = chatFragment.chat
                    // Logs are sent only when both visitorid and chid pass the check; the !! below
                    // rely on it.
                    if (NullChecks.isNotNullOrEmpty(chat?.visitorid) && NullChecks.isNotNullOrEmpty(chat?.chid)) {
                        chatFragment.getChatViewModel().sendLogs(
                            chat!!.visitorid!!,
                            chat.convID,
                            chat.chid!!,
                            logs
                        )
                    }
                    // The dialog closes after a positive click whether or not the logs were sent.
                    dialog.dismiss()
                }
                // Any other button leaves the dialog open.
                DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
            }
        }
    })
    // The logs are set before the dialog is shown.
    dialog.setLogs(logs)
    dialog.show()
}
