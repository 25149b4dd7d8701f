package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ThemeUtils
import helpers.TimeUtil
import helpers.UiUtils
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatInputListener
import listeners.ChatStateListener
import listeners.FooterListener
import listeners.MessageActionListener
import network.ConnectionHelper
import network.FileUploadTask
import state.ChatStateHolder
import viewholders.ChatFooterHolder
import viewholders.ChatViewHolder
import viewholders.InputViewHolder

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener,
    MessageActionListener, View.OnTouchListener, ChatActionListener, ChatInputListener,
    ChatStateListener, FooterListener {

    /**
     * Bound to the main looper, so onWaitTimeout runs on the UI thread whichever thread sends the
     * message.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onWaitTimeout(this@ChatFragment)
        }
    }

    private fun transferDepartment(department: Department) {
        val chatFragment = this@ChatFragment
        // A transfer needs both a connection and a current chat. Otherwise only a toast is shown.
        if (UiUtils.isConnected() && chat != null) {
            if (chatViewHolder.msgEditText != null) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }
            chat?.setDeptid(department.getId())
            chat?.setDepartmentName(department.getName())
            // The new department is stored and synced before the transfer message is created from
            // the same chat.
            ChatProvider.syncConversation(chat)
            val time = TimeUtil.currentTime()
            val message = Message.createMessage(
                chat!!.getConvID(),
                chat?.getVisitorid(),
                chat!!.getChid(),
                Message.MessageType.Text,
                Message.MessageStatus.Sending,
                time!!,
                LiveChatUtil.getString(time),
                department.getName(),
                time,
                time,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName()
            )
            // The message is added locally as Sending before upload. Its id is passed to the task
            // so the upload result can be matched to it.
            getChatViewModel().addMessage(message)

            val fileUploadTask = FileUploadTask(chat, LiveChatUtil.getAVUID(), department.getName(), message.getId())
            fileUploadTask.setListener(chatFragment)
            fileUploadTask.start()
        } else {
            Toast.makeText(context, StringIds.departmentTransferUnavailable, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        private fun onDialogShown(
            dialog: AlertDialog,
            fragment: ChatFragment,
            layout: LinearLayout,
            input: EditText,
            dialogInterface: DialogInterface
        ) {
            val buttonColor =
                ThemeUtils.resolveColor(fragment.context, ColorIds.positiveButtonColor)
            // The color is set here because AlertDialog buttons exist only after the dialog is
            // shown.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(buttonColor)

            // Focus and the keyboard are requested 80 ms later so the dialog's layout is in place
            // first.
            layout.postDelayed({
                input.requestFocus()
                input.performClick()
                LiveChatUtil.showKeyboard(input)
            }, 80)
        }
    }
}
