/*
 * Function object that hides the soft keyboard for the edit field and then dismisses the dialog;
 * calling invoke and calling hideKeyboardAndDismiss run the same two steps in the same order.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * Hides the keyboard for [editText] and dismisses [dialog].
 */
internal class HideKeyboardDismissAction(
    private val editText: EditText,
    private val dialog: AlertDialog
) : () -> Unit {

    override fun invoke() {
        hideKeyboardAndDismiss()
    }

    fun hideKeyboardAndDismiss() {
        LiveChatUtil.hideKeyboard(editText)
        dialog.dismiss()
    }
}
