package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface

// Shows the dialog for a file that can't be sent; dismissing it resets the attachment state.
internal suspend fun ChatFragment.fileTooLargeDialogCoroutine() {
    showClickDialog { dialog, _ ->
        dialog?.dismiss()
        // Runs even when dialog is null, so the reset always happens.
        onAttachmentDialogDismissed()
    }
}

// The fragment's size-limit dialog under the name this file uses
private fun ChatFragment.showClickDialog(listener: DialogInterface.OnClickListener) = showSizeLimitDialog(listener)
