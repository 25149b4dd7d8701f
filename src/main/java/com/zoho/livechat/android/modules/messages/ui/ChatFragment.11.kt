package com.zoho.livechat.android.modules.messages.ui

import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import messaging.MessageFactory
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.LayoutIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.ChatDrawables
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageStatus
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageType
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.ChatPrefs
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import holders.ChatInputHolder
import holders.ChatViewHolder
import base.BaseFragment
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatListener
import listeners.ChatMenuListener
import listeners.ChatViewListener
import listeners.ConsentListener
import core.TimeUtil
import core.UiUtils
import dialogs.ThemeUtil
import checks.DarkModeChecker

internal class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener,
    ChatListener, View.OnTouchListener,
    ChatActionListener, ChatViewListener, ConsentListener, ChatMenuListener {

    private fun prefillOnDialogClose(text: String?, dialog: DialogInterface?) {
        prefillInputText(chatViewHolder.msgEditText, text)
    }

    private fun prefillOnDialogClick(text: String?, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        prefillInputText(chatViewHolder.msgEditText, text)
    }

    private fun applyDialogButtonColors(dialog: AlertDialog, dialogInterface: DialogInterface?) {
        val button: Button = dialog.getButton(-2)
        val buttonContext: Context? = context
        val color = ColorIds.dialog_button_text
        button.setTextColor(ThemeUtils.resolveColor(buttonContext, color))
        dialog.getButton(-1).setTextColor(ThemeUtils.resolveColor(context, color))
    }

    /**
     * Bound to the main looper, so handleRefresh runs on the UI thread. Every message triggers it,
     * whatever its contents.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleRefresh()
        }
    }

}
