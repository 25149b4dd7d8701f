package com.zoho.livechat.android.modules.messages.ui

// Shows the dialog for a file that can't be sent; dismissing it resets the attachment state.
internal suspend fun ChatFragment.fileTooLargeDialogCoroutine() {
    showSizeLimitDialog { dialog, _ ->
        dialog?.dismiss()
        // Runs even when dialog is null, so the reset always happens.
        onAttachmentDialogDismissed()
    }
}
