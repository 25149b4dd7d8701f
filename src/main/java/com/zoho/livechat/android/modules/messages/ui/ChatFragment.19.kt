package com.zoho.livechat.android.modules.messages.ui

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.content.DialogInterface
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.imageviewer.ImageViewerFragment
import bj.ChatFooterHolder
import bj.ChatViewHolder
import chat.images.OptionsDialogAdapter
import com.zoho.livechat.android.ChatDrawables
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.LayoutIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.ChatPrefs
import com.zoho.livechat.android.utils.CustomTypefaceSpan
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import gj.BaseFragment
import hg.OptionItem
import hj.CardClickListener
import hj.ChatActionListener
import hj.MessageListener
import hj.MessageActionsListener
import hj.ChatListener
import hj.ChatEventListener
import jj.DarkModeChecker
import qh.ChatStateHolder
import uf.UiUtils
import vf.ScreenshotSettings
import vg.ThemeUtil
import wf.AppCoroutineScope
import zi.TextFormatter

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener, MessageListener, View.OnTouchListener, ChatActionListener, MessageActionsListener, ChatListener, ChatEventListener {

    /**
     * Handler is bound to the main looper, so onWaitTimeout always runs on the UI thread, for any
     * message posted here.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onWaitTimeout()
        }
    }

    fun initChatView() {
        lifecycleScope.launch {
            if(chatId == null){
                throw Exception("Chat id is empty")
            }
            // The stored chat is looked up only when convId or chat is missing. convId is
            // overwritten only if the lookup found a chat.
            if (DarkModeChecker.isNull(convId) || DarkModeChecker.isNull(chat)) {
                // The lookup runs on the IO dispatcher to keep it off the main thread.
                chat = withContext(Dispatchers.IO) {
                    LiveChatUtil.getChat(chatId)
                }
                if(DarkModeChecker.isNotNull(chat)){
                    convId = chat?.convID
                }
            }
            // Both steps run after the lookup, so they see the loaded chat.
            initializeChatView()
            onChatViewInitialized()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result handling runs in lifecycleScope and stops if the fragment is destroyed.
        lifecycleScope.launch(block = ActivityResultCoroutine(requestCode, resultCode, this@ChatFragment, data))
    }

    override fun onClick(v: View) {
        when (v) {
            chatViewHolder.getAttachButton() -> {
                if (LiveChatUtil.isFileSharingEnabled()) {
                    val builder = activity?.let { ThemeUtil.createDialogBuilder(it) }
                    val optionsAdapter = OptionsDialogAdapter()

                    if (LiveChatUtil.canShowScreenshotOption() && !ScreenshotSettings.isDisabled) {
                        optionsAdapter.addOption(
                            OptionItem(
                                getString(StringIds.T0),
                                ChatDrawables.n3
                            )
                        )
                    }
                    optionsAdapter.addOption(OptionItem(getString(StringIds.S0), ChatDrawables.U2))
                    if (LiveChatUtil.showFileShare()) {
                        optionsAdapter.addOption(OptionItem(getString(StringIds.R0), ChatDrawables.Q2))
                    }

                    val recyclerView = RecyclerView(requireContext())
                    recyclerView.layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    recyclerView.layoutManager = LinearLayoutManager(context)
                    recyclerView.adapter = optionsAdapter
                    builder?.t(recyclerView)
                    // The index depends on which options were added. The screenshot option comes
                    // first only when allowed, so the remaining options shift down by one when it
                    // is absent.
                    optionsAdapter.setOnOptionClickListener { i: Int -> onOptionSelected(optionsAdapter, i) }
                    dialog = builder?.a()
                    dialog?.show()
                }
            }

            chatViewHolder.getSendButton() -> {
                // The state is cleared on every send tap, even when the text turns out empty.
                ChatStateHolder.setState(null)
                // The trim predicate drops spaces and control characters at both ends, so
                // whitespace-only input is never sent.
                val message = chatViewHolder.getMessageEditText().text.toString().trim { it <= ' ' }
                if (message.isNotEmpty()) {
                    val currentSettings = ChatPrefs.getChatSettings()
                    val visitorInfo = ChatPrefs.getVisitorInfo()
                    // True only when at least one of the two sources exists and neither reports a
                    // single department. For example, no visitor info but settings listing several
                    // departments gives true.
                    val hasMultipleDepartments = (visitorInfo != null || currentSettings != null) && !LiveChatUtil.hasOnlySingleDepartment(visitorInfo) && !LiveChatUtil.hasOnlySingleDepartment(currentSettings)
                    if (LiveChatUtil.isFormEnabled() && hasMultipleDepartments) {
                        if (LiveChatUtil.requireChatGDPRConsent()) {
                            // With consent required, nothing is sent here. The message is sent
                            // from the dialog's confirm callback.
                            showGdprConsentDialog(message, DialogInterface.OnClickListener { dialogInterface, i -> onConsentDialogConfirmed(message, dialogInterface, i) })
                        } else {
                            sendTextMessage(message)
                        }
                    } else {
                        sendQuestion(message)
                    }

                }
            }

        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared first so repeated calls do not pile up duplicate items.
        menu.clear()
        try {

            // Item 2 is shown only outside statuses 7, 6, 4 and 3, and only with a visitor id.
            // Item 1 is shown only for status 4 with an attender, a visitor id and both transcript
            // checks passing.
            if (DarkModeChecker.isNotNull(chat) && chat?.status != 7 && chat?.status != 6 && chat?.status != 4 && chat?.status != 3) {
                if (DarkModeChecker.isNotNull(chat?.visitorid)) {
                    val CustomTypeface = UiUtils.getTypeface()
                    val CustomTypefaceSpan = CustomTypefaceSpan(CustomTypeface)
                    val String = SpannableString(context?.getString(StringIds.x2))
                    // The span covers the whole title, from 0 to its length.
                    String.setSpan(CustomTypefaceSpan, 0, String.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                    menu.add(
                        0, 2, 0,
                        String
                    )
                }
            } else if(DarkModeChecker.isNotNull(chat) && chat?.status == 4 && LiveChatUtil.getString(chat?.attenderid).isNotEmpty() && !chat?.visitorid.isNullOrEmpty() && LiveChatUtil.isEmailTranscriptOptionEnabled() && LiveChatUtil.showEmailTranscript()) {
                menu.add(0, 1,0, StringIds.B0)
            }

            if (activity != null) {
                activity?.window?.statusBarColor = ThemeUtils.getThemeColor(activity, ColorIds.u2)
            }

            if(DarkModeChecker.isNotNull(context)){
                actionBar?.s(ColorDrawable(ThemeUtils.getThemeColor(context, ColorIds.B2)))
            }
            refreshOptionsMenu()
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

}
