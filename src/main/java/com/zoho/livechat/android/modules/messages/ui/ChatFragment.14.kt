package com.zoho.livechat.android.modules.messages.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.LayoutIds
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import fonts.UiUtils
import helpers.DarkModeChecker
import holders.ChatFooterHolder
import holders.ChatViewHolder
import holders.InputViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatDialogListener
import listeners.ChatLinkListener
import listeners.ChatMenuListener
import listeners.ChatReplyListener
import themes.ThemeUtil

internal class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    CardClickListener, ChatMenuListener, View.OnTouchListener, ChatActionListener,
    ChatReplyListener, ChatLinkListener, ChatDialogListener {

    /**
     * Every message posted to this handler, whatever its what code, ends the wait on the main
     * thread.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onWaitTimeout()
        }
    }

    private fun showAlertDialog(
        message: String?,
        buttonText: String?,
        optionSelectedListener: DialogInterface.OnClickListener,
        onDismissListener: DialogInterface.OnDismissListener
    ) {
        val context = context?.let { ContextThemeWrapper(it, ThemeUtil.getDialogTheme()) }
        // With no attached context the builder stays null and no dialog is shown.
        val builder: AlertDialog.Builder? = context?.let { ThemeUtil.createDialogBuilder(context) }
        val businessScheduleView: View = layoutInflater.inflate(LayoutIds.dialog_message, null)
        builder?.setView(businessScheduleView)
        val driverMsgText = businessScheduleView.findViewById<TextView>(ViewIds.dialog_message_text)
        driverMsgText.movementMethod = LinkMovementMethod.getInstance()
        driverMsgText.typeface = UiUtils.getTypeface()
        driverMsgText.text = message
        driverMsgText.setTextColor(ThemeUtils.getThemeColor(context, ColorIds.dialog_text_color))
        builder?.setPositiveButton(buttonText, optionSelectedListener)
        val alertDialog = builder?.create()
        if (alertDialog != null) {
            // Dialog buttons are styled only once the dialog is showing, so the styling is done in
            // the show listener.
            alertDialog.setOnShowListener {
                applyButtonStyle(alertDialog, context, it)
            }
            alertDialog.setOnDismissListener(onDismissListener)
            alertDialog.show()
        }
    }

    private fun applyButtonStyle(
        alertDialog: AlertDialog,
        context: Context?,
        dialogInterface: DialogInterface
    ) {
        // Style for negative button
        val negativeBtn: Button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        negativeBtn.setTextColor(ThemeUtils.getThemeColor(context, ColorIds.dialog_button_color))

        // Style for positive button
        val positiveBtn: Button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveBtn.setTextColor(ThemeUtils.getThemeColor(context, ColorIds.dialog_button_color))
        // Keeps the button label in its given casing instead of the theme's all-caps default.
        positiveBtn.isAllCaps = false
    }

    // END OF ALL FUNCTION FOR UTILITY AND HELPER
}
