package com.zoho.livechat.android.modules.messages.ui

import android.content.Intent

/**
 * Launches an OS file-picker chooser for the supplied [pickerIntent].
 *
 * Chained calls:
 * - [ChatFragment.getActivity] - resolves the host activity.
 * - [Intent.createChooser] - wraps the picker intent in a titled chooser.
 * - `startActivityForResult` - delivers the result to `onActivityResult`.
 */
internal fun filePickerCoroutine(
    chatFragment: ChatFragment,
    pickerIntent: Intent
) {
    // With no attached activity nothing is launched; the result arrives under request code 0.
    chatFragment.activity?.startActivityForResult(
        Intent.createChooser(pickerIntent, "Select a File to Upload"),
        0
    )
}
