package com.zoho.livechat.android.modules.messages.ui

import adapters.DepartmentAdapter
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import checks.DarkModeChecker
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import core.UiUtils
import fragments.BaseFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.AttachmentListener
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatStateListener
import listeners.InputListener
import listeners.MessageActionListener
import themes.ThemeUtil
import viewholders.ChatFooterHolder
import viewholders.ChatViewHolder
import viewholders.InputViewHolder

class ChatFragment : BaseFragment(), View.OnClickListener,
    TextWatcher, CardClickListener, ChatActionListener,
    View.OnTouchListener, ChatStateListener, InputListener, AttachmentListener, MessageActionListener {

    companion object

    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onWaitTimeout()
        }
    }

    /**
     * Picks a chat, syncs it, and then either sends the question or asks for a department. With no
     * departments at all, it resets or deletes the chat.
     */
    private fun startChat(chat: SalesIQChat?, question: String?, pickedMessage: Message.RespondedMessage?) {
        var mchat = chat
        // Falls back to the "temp_chid" chat, then to "trigger_temp_chid" when neither a chat was
        // passed nor the first lookup found one.
        mchat = mchat ?: LiveChatUtil.getChat("temp_chid")
        this.chat = mchat
        if (this.chat == null) {
            this.chat = LiveChatUtil.getChat("trigger_temp_chid")
        }
        if (DarkModeChecker.hasValue(this.chat)) {
            this.chat?.question = question
            val requireConsent = LiveChatUtil.requireChatGDPRConsent()
            if (!requireConsent) {
                ChatProvider.syncConversation(this.chat)
            }
            // Status 5 or 6 is passed to getDepartments as dropTempChat.
            val dropTempChat = this.chat?.status == 6 ||
                    this.chat?.status == 5
            val departments = DepartmentUtil.getDepartments(dropTempChat, null)
            if (DarkModeChecker.hasValue(this.chat?.deptid) &&
                this.chat?.deptid?.isNotEmpty() == true
            ) {
                // A status 6 chat is moved to status 5 and synced before the message goes out.
                if (this.chat?.status == 6) {
                    this.chat?.status = 5
                    ChatProvider.syncConversation(this.chat)
                }
                val departmentid: Department = DepartmentUtil.getDepartment(this.chat?.deptid)
                sendChatMessage(
                    this.chat, this.chat?.question,
                    LiveChatUtil.getChatConsentConfig(), departmentid.isAvailable, pickedMessage
                )
            } else if (departments.size == 1) {
                // A single department is chosen automatically, with no picker shown.
                this.chat?.deptid = departments.first().id
                this.chat?.departmentName = departments.first().name
                // Status 6 is synced even when consent is still required, so the change to status
                // 5 is stored.
                if (!requireConsent || this.chat?.status == 6) {
                    if (this.chat?.status == 6) {
                        this.chat?.status = 5
                    }
                    ChatProvider.syncConversation(this.chat)
                }
                val departmentid: Department = DepartmentUtil.getDepartment(departments.first().id)
                sendChatMessage(
                    this.chat, this.chat?.question,
                    LiveChatUtil.getChatConsentConfig(), departmentid.isAvailable, pickedMessage
                )
            } else if (departments.isNotEmpty()) {
                val adapter = DepartmentAdapter(activity, departments)
                // With no activity the builder is null, so the safe calls below skip creating and
                // showing the dialog.
                val aletDialogBuilder =
                    if (activity == null) null else ThemeUtil.createDialogBuilder(activity!!)
                val dialog: AlertDialog?
                val layout = RelativeLayout(activity)
                layout.setPadding(0, 0, 0, UiUtils.dpToPx(10f))
                val params = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                val listView = ListView(activity)
                listView.layoutParams = params
                listView.adapter = adapter
                listView.divider = null
                layout.addView(listView)
                val textView = TextView(activity)
                textView.setText(StringIds.departmentPickerTitle)
                textView.setPadding(
                    UiUtils.dpToPx(10f),
                    UiUtils.dpToPx(20f),
                    UiUtils.dpToPx(10f),
                    0
                )
                textView.gravity = Gravity.CENTER
                textView.setTextSize(20f)
                aletDialogBuilder?.setCustomTitle(textView)
                aletDialogBuilder?.setView(layout)
                dialog = aletDialogBuilder?.create()
                // Set after create() because the handler needs the dialog instance passed through
                // to it.
                listView.onItemClickListener =
                    AdapterView.OnItemClickListener { parent, itemView, position, id ->
                        onDepartmentSelected(
                            listView,
                            requireConsent,
                            pickedMessage,
                            dialog,
                            parent,
                            itemView,
                            position,
                            id
                        )
                    }
                // Cancelling the picker is handled separately from picking a department.
                dialog?.setOnCancelListener { onQuestionDialogDismissed(it) }
                dialog?.show()
            } else {
                // With no departments, a status 5 or 6 chat is kept but returned to status 6 with
                // an empty question and its Question messages removed. Any other chat row is
                // deleted and the active chat cleared.
                if (this.chat?.status == 5 ||
                    this.chat?.status == 6
                ) {
                    this.chat?.question = ""
                    this.chat?.status = 6
                    ChatProvider.syncConversation(this.chat)
                    this.chat?.chid?.let {
                        chatViewModel.deleteMessagesOfType(
                            it,
                            Message.MessageType.Question
                        )
                    }
                } else {
                    ChatProvider.delete(
                        activity?.contentResolver,
                        ChatContract.Chats.CONTENT_URI,
                        "CHATID=?", arrayOf(this.chat?.chid)
                    )
                    this.chat = null
                    LiveChatUtil.removeActiveChatPKID()
                }
                // Rebuilt after chat may have been reset or set to null.
                setupViews()
            }
        }
    }

}
