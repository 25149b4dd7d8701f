/*
 * Routes local broadcast intents for the open chat screen, using the "message" extra as the
 * action, onto the state and views of a ChatFragment. It reads and writes the fragment's shared
 * fields: salesIQChat, chatId, convId, the waiting, queue and end-chat timers, the adapter and
 * chatViewModel. Chat records are reread through LiveChatUtil, mostly inside
 * withContext(Dispatchers.IO), and view updates follow once the coroutine resumes on the caller's
 * dispatcher. The refresh, chat list, app status, triggered chat and deletion-check actions are
 * handled first for any chat. All other actions are dropped while the current chat's status is 4.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import checks.NullChecks
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import common.UiUtils
import dialogs.ThemeUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import state.ChatStateHolder
import translation.TranslationConsentTask
import utils.ToolbarUtils

internal suspend fun ChatFragment.handleChatReceiverIntent(intent: Intent) {
    // The action can be null; Kotlin's nullable equals then matches none of the branches, so a
    // null action does nothing.
    val action = intent.getStringExtra("message")

    if (action.equals("refreshchat", true)) {
        val chid = intent.getStringExtra("chid")
        val conversationId = intent.getStringExtra("conversation_id")
        // The status is captured before any reload so that a change after reloading can trigger a
        // full redraw further down.
        val chatStatus = salesIQChat?.status
        // The refresh stops only when NullChecks reports that neither id is present.
        if (!NullChecks.isNotNull(chid) && !NullChecks.isNotNull(conversationId)) {
            return
        }
        // The open chat, or a temporary chat that has no id yet, is reloaded by its chat id
        if (
            (
                (NullChecks.isNotNull(chatId) && chatId == chid) ||
                    (
                        chatId == null &&
                            (
                                salesIQChat?.chid?.equals("temp_chid", true) == true ||
                                    salesIQChat?.chid?.equals("trigger_temp_chid", true) == true
                                ) &&
                            !LiveChatUtil.isFormContextStarted()
                        )
                ) &&
            !intent.hasExtra("sentmail")
        ) {
            // The lookup runs on the IO dispatcher; a null result keeps the chat already held
            // instead of clearing it.
            val chatById = withContext(Dispatchers.IO) {
                LiveChatUtil.getChat(chid)
            }
            if (chatById != null) {
                salesIQChat = chatById
            }
            // The broadcast chat id becomes the current chat id, even when the lookup found
            // nothing.
            LiveChatUtil.setCurrentChatID(chid)
            if (NullChecks.isNotNull(salesIQChat) && NullChecks.isNotNull(salesIQChat?.chid)) {
                setEmail(salesIQChat?.chid)
            }
        }
        // This second path matches by conversation id, against either the fragment's convId or the
        // loaded chat's convID, ignoring case.
        if (
            !conversationId.isNullOrEmpty() &&
            (
                (NullChecks.isNotNull(convId) && convId == conversationId) ||
                    (NullChecks.isNotNull(salesIQChat) && salesIQChat?.convID.equals(conversationId, true))
                )
        ) {
            val chatFromConvId = withContext(Dispatchers.IO) {
                LiveChatUtil.getChatFromConvID(conversationId)
            }
            if (chatFromConvId != null) {
                salesIQChat = chatFromConvId
            }
            if (NullChecks.isNotNull(salesIQChat) && NullChecks.isNotNull(salesIQChat?.chid)) {
                setEmail(salesIQChat?.chid)
            }
        }
        // This path runs after the two above whenever the loaded chat now has the broadcast chid,
        // so the record can be read again before the title is refreshed.
        if (NullChecks.isNotNull(salesIQChat) && chid.equals(salesIQChat?.chid, true)) {
            val refreshedChat = withContext(Dispatchers.IO) {
                LiveChatUtil.getChat(chid)
            }
            if (refreshedChat != null) {
                salesIQChat = refreshedChat
            }
            setActionBarTitle()
        }
        if (NullChecks.isNotNull(salesIQChat)) {
            // The view model and adapter always receive the chat that survived the lookups. The
            // list is redrawn in full only when the status differs from the one captured on entry.
            chatViewModel.setConversation(salesIQChat!!.convID, salesIQChat!!.chid)
            adapter?.setChat(salesIQChat)
            if (chatStatus != salesIQChat?.status) {
                adapter?.notifyDataSetChanged()
            }
        }
        // Only one sub-case runs, picked by extras in this order: endchat, sentmail,
        // StartWaitingTimer, a plain refresh, then EndWaitingTimer or the banner. For example, an
        // intent carrying both endchat and sentmail takes only the endchat path, so no mail toast
        // appears.
        if (NullChecks.isNotNull(salesIQChat) && chid.equals(salesIQChat?.chid, true)) {
            if (intent.hasExtra("endchat")) {
                // Ending the chat hides the end-chat timer and cancels all three timers before the
                // views are rebuilt, so no timer callback fires against the ended chat.
                chatViewHolder.endChatTimerLayout.visibility = View.GONE
                waitingTimer?.cancel()
                endChatTimer?.cancel()
                queueTimer?.cancel()
                LiveChatUtil.hideKeyboard(chatViewHolder.messageEditText)
                setupViews()
                adapter?.notifyDataSetChanged()
                if (NullChecks.isNotNull(adapter)) {
                    layoutManager?.scrollToPosition(0)
                }
            } else if (intent.hasExtra("sentmail")) {
                if (intent.getBooleanExtra("sentmail", false)) {
                    Toast.makeText(context, R.string.livechat_mail_sent, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, R.string.livechat_mail_not_sent, Toast.LENGTH_SHORT).show()
                }
                resetInputState()
            } else if (intent.hasExtra("StartWaitingTimer")) {
                salesIQChat?.let { currentChat ->
                    if (currentChat.waitingTimerStartTime > 0L && LiveChatUtil.getEmbedWaitingTime() > 0L) {
                        startWaitingTimer(currentChat.waitingTimerStartTime, LiveChatUtil.getEmbedWaitingTime())
                    } else if (!currentChat.canShowQueue()) {
                        chatViewHolder.queueLayout.visibility = View.GONE
                        queueTimer?.cancel()
                    }
                }
                setupViews()
            } else if (!intent.hasExtra("EndWaitingTimer") && !intent.hasExtra("show_connected_to_banner")) {
                setupViews()
            } else {
                if (intent.hasExtra("EndWaitingTimer")) {
                    waitingTimer?.cancel()
                }
                setupViews()
                if (
                    intent.hasExtra("show_connected_to_banner") &&
                    NullChecks.isNotNull(intent.getStringExtra("attender_name"))
                ) {
                    // The connected banner is shown only when the intent also names an attender.
                    updateBannerVisibility(true, intent.getStringExtra("attender_name"))
                }
            }
            // The translation consent dialog is independent of the sub-case above and is shown for
            // any matching refresh that has istranslated set to true.
            if (intent.getBooleanExtra("istranslated", false)) {
                val lang = intent.getStringExtra("lang")
                val builder = activity?.let { ThemeUtil.createDialogBuilder(it) }
                val layoutInflater = activity?.layoutInflater
                val view = layoutInflater?.inflate(R.layout.dialog_googletranslate_consent, null)
                builder?.setView(view)
                builder?.setTitle(getString(R.string.livechat_googletranslate_title))
                val consentTextView = view?.findViewById<TextView>(R.id.googletranslate_consent_text)
                consentTextView?.typeface = UiUtils.getRegularTypeface()
                consentTextView?.movementMethod = LinkMovementMethod.getInstance()
                val consentText = getString(R.string.livechat_googletranslate_concent)
                val learnMoreText = getString(R.string.livechat_gdpr_learnmore)
                val policyUrl = LiveChatUtil.getGoogleTranslateConsentPolicyUrl()
                // With no policy URL the plain consent text is shown and no link is added.
                if (TextUtils.isEmpty(policyUrl)) {
                    consentTextView?.text = consentText
                } else {
                    // "Learn more" links to the consent policy
                    val consentSpannable = SpannableString("$consentText $learnMoreText")
                    // Both spans start one character after the consent text, skipping the joining
                    // space. For example, consent "Abc" and learn-more "Learn" give "Abc Learn"
                    // (length 9), so the spans cover indices 4 to 9, which is "Learn".
                    consentSpannable.setSpan(
                        object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl)))
                            }
                        },
                        consentText.length + 1,
                        consentSpannable.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    consentSpannable.setSpan(
                        ForegroundColorSpan(ThemeUtils.getAccentColor(activity)),
                        consentText.length + 1,
                        consentSpannable.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    consentTextView?.text = consentSpannable
                }
                builder?.setPositiveButton(R.string.livechat_googletranslate_accept) { _, _ ->
                    if (LiveChatUtil.getGoogleTranslateConsentConfig() == 2) {
                        TranslationConsentTask(salesIQChat?.visitorid, lang, true).execute()
                    }
                }
                // With config 2 the dialog also cannot be cancelled and gains a decline button
                // that sends a negative consent, so the user must choose one.
                if (LiveChatUtil.getGoogleTranslateConsentConfig() == 2) {
                    builder?.setCancelable(false)
                    builder?.setNegativeButton(R.string.livechat_googletranslate_decline) { _, _ ->
                        TranslationConsentTask(salesIQChat?.visitorid, lang, false).execute()
                    }
                }
                val dialog = builder?.create()
                if (dialog != null) {
                    dialog.setOnShowListener {
                        // The positive button is recoloured inside the show listener because an
                        // AlertDialog builds its buttons only once it is shown.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.getAccentColor(activity))
                    }
                    // A touch outside does not dismiss the dialog, but with a config other than 2
                    // the back key still can.
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.show()
                }
            }
            // Returning here means the offlinecase handling below runs only when the broadcast
            // chid does not match the loaded chat.
            return
        }
        if (intent.hasExtra("offlinecase")) {
            // This lookup runs on the calling dispatcher, not on IO, and replaces the chat even
            // when it returns null.
            salesIQChat = LiveChatUtil.getChat(chid)
            setupViews()
        }
        return
    } else if (NullChecks.isNotNull(action) && action.equals("refreshchatlist", true)) {
        // Refreshing the chat list resets the input and recomputes the chat state, with no reload
        // of the current chat.
        resetInputState()
        updateChatState()
        return
    } else if (action.equals("appstatus", true)) {
        setupViews()
        return
    } else if (action == "triggered_chat") {
        val botId = intent.getStringExtra("bot_id")
        val botName = intent.getStringExtra("bot_name")
        val isIntelligentTrigger = intent.getBooleanExtra("is_intelligent_trigger", false)

        LiveChatUtil.log(
            "AnnonId 1 ChatFragment received " + botId + " " + ChatStateHolder.getWaitingChatDetails() + " " +
                intent.getBooleanExtra("has_to_wait", false)
        )
        // A triggered chat that has to wait stores the bot details in ChatStateHolder, and
        // waitForTriggerIfNeeded takes over from there.
        if (intent.getBooleanExtra("has_to_wait", false)) {
            ChatStateHolder.setWaitingChatDetails(
                WaitingChatDetails(
                    botId,
                    botName,
                    isIntelligentTrigger
                )
            )
            waitForTriggerIfNeeded()
            return
        } else if (intent.getBooleanExtra("must_force_load_triggered_chat", false)) {
            // A forced load skips the bot id check and leaves any stored waiting details as they
            // are.
            loadTriggeredChat()
            return
        } else {
            val waitingChatDetails = ChatStateHolder.getWaitingChatDetails()
            // Otherwise the chat is loaded only when the bot id matches the stored waiting details
            // or the trigger is intelligent. The wait is then cleared, the wait job is cancelled
            // and the input is re-enabled. A bot id that does not match is ignored.
            if (waitingChatDetails?.botId == botId || isIntelligentTrigger) {
                ChatStateHolder.setWaitingChatDetails(null)
                loadTriggeredChat()
                triggeredChatWaitJob?.cancel()
                chatViewHolder.messageEditText?.isEnabled = true
                chatViewHolder.sendButton.alpha = 1.0f
                return
            }
            return
        }
    } else if (action.equals("validate_conversation_for_deletion", true)) {
        // The check is launched in the fragment's lifecycle scope, so this function returns
        // without waiting for it and the check is cancelled with the view lifecycle.
        lifecycleScope.launch {
            conversationUnavailableCoroutine()
        }
        return
    }

    // Every action below is ignored while the chat's status is 4.
    if (salesIQChat?.status == 4) {
        return
    } else if (action.equals("closeui", true)) {
        try {
            // Failures while finishing the activity are logged instead of being thrown to the
            // receiver.
            activity?.finish()
        } catch (th2: Throwable) {
            LiveChatUtil.log(th2)
        }
        return
    } else if (action.equals("checkandshareScreenshot", true)) {
        uploadPendingImage()
        return
    } else if (action.equals("setTitle", true)) {
        setActionBarTitle()
        return
    } else if (action.equals("chattimerstart", true)) {
        // Both extras arrive as strings and are converted through NullChecks before the end-chat
        // timer starts.
        val chatStartTime = NullChecks.toLong(intent.getStringExtra("endtimerstart"))
        var chatDurationMillis = NullChecks.toInt(intent.getStringExtra("endtimertime"))
        val pushChatId = intent.getStringExtra("chid")
        startEndChatTimer(chatStartTime, chatDurationMillis)
        // Once the timer has started, a refreshchat broadcast for the same chid is sent on
        // "receivelivechat". It is sent only when both the application manager and its application
        // are available.
        val refreshBroadcast = Intent("receivelivechat")
        refreshBroadcast.putExtra("message", "refreshchat")
        refreshBroadcast.putExtra("chid", pushChatId)
        val applicationManager = ZohoLiveChat.getApplicationManager()
        if (applicationManager != null) {
            val app = applicationManager.application
            if (app != null) {
                LocalBroadcastManager.getInstance(app).sendBroadcast(refreshBroadcast)
            }
        }
        return
    } else if (action.equals("endchattimer", true)) {
        // The end-chat timer is stopped only if the intent names this chat by chat_id or names
        // this conversation through acknowledgement_key.
        if (
            (chatId != null && chatId == intent.getStringExtra("chat_id")) ||
            (convId != null && convId == intent.getStringExtra("acknowledgement_key"))
        ) {
            chatViewHolder.endChatTimerLayout.visibility = View.GONE
            endChatTimer?.cancel()
            val currentChatId = chatId
            // A chat_id match reloads the chat by chat id. Otherwise the chat is looked up by the
            // conversation id in acknowledgement_key.
            if (!currentChatId.isNullOrEmpty() && chatId == intent.getStringExtra("chat_id")) {
                val currentChat = LiveChatUtil.getChat(chatId)
                salesIQChat = currentChat
            } else {
                val ackChat = LiveChatUtil.getChatFromConvID(intent.getStringExtra("acknowledgement_key"))
                salesIQChat = ackChat
            }
            // The chat is read again by its chid on IO and replaces the current one even when the
            // result is null. The async end-timer call is skipped in that case.
            val refreshedChat = withContext(Dispatchers.IO) {
                LiveChatUtil.getChat(salesIQChat?.chid)
            }
            salesIQChat = refreshedChat
            salesIQChat?.let { ChatProvider.endChatTimerAsync(it.chid) }
            resetInputState()
        }
        return
    } else if (action.equals("ontyping", true)) {
        val chid = intent.getStringExtra("chid")
        val isTyping = intent.getBooleanExtra("typing", false)
        // The typing subtitle is shown only when the chid matches the chat's rchatid, typing is
        // true and the status is neither 4 nor 3. Every other typing event clears the subtitle.
        if (
            NullChecks.isNotNull(salesIQChat) &&
            chid != null &&
            chid.equals(salesIQChat?.rchatid, true) &&
            isTyping &&
            salesIQChat?.status != 4 &&
            salesIQChat?.status != 3
        ) {
            toolbar?.let {
                ToolbarUtils.setSubtitle(it, R.string.livechat_typing)
            }
            return
        }
        if (toolbar == null) {
            return
        }
        toolbar?.subtitle = null
        return
    } else if (action.equals("onInvalidOperation", true)) {
        val appContext = ZohoLiveChat.getApplicationManager()?.application
        Toast.makeText(appContext, R.string.livechat_invalid_operation, Toast.LENGTH_SHORT).show()
        resetInputState()
        return
    } else if (action.equals("wmsconnect", true)) {
        // A reconnect disables sending, reloads messages, clears the subtitle and resets the input
        // before checking the network.
        updateSendButton(false)
        reloadMessages()
        actionBar?.setSubtitle(null)
        resetInputState()
        if (UiUtils.isConnected()) {
            chatViewHolder.networkStatusLayout.visibility = View.GONE
            // Messages are fetched as a reconnection when a visitor id exists or the status is 7.
            // Status 7 also marks the visitor id as third-party.
            if (NullChecks.isNotNull(salesIQChat?.visitorid) || salesIQChat?.status == 7) {
                chatViewModel.fetchMessages(
                    salesIQChat!!.convID,
                    salesIQChat!!.visitorid,
                    salesIQChat!!.chid,
                    salesIQChat!!.rchatid,
                    isThirdPartyVisitorId = salesIQChat?.status == 7,
                    isReconnection = true,
                    messageFetchSource = ChatViewModel.MessageFetchSource.Reconnection
                )
            }
            // Suspended messages are resumed from the view model's current list, and only while
            // connected.
            chatViewModel.messages.value?.let { resumeSuspended(it) }
            return
        }
        // While offline only the network status layout is shown; no fetch or resume happens.
        chatViewHolder.networkStatusLayout.visibility = View.VISIBLE
        return
    } else if (action.equals("networkstatus", true)) {
        // A network status change recomputes the chat state first and, unlike wmsconnect, does not
        // reload messages or reset the input.
        updateChatState()
        if (UiUtils.isConnected()) {
            chatViewHolder.networkStatusLayout.visibility = View.GONE
            if (NullChecks.isNotNull(salesIQChat?.visitorid) || salesIQChat?.status == 7) {
                chatViewModel.fetchMessages(
                    salesIQChat?.convID,
                    salesIQChat?.visitorid,
                    salesIQChat!!.chid,
                    salesIQChat?.rchatid,
                    isThirdPartyVisitorId = salesIQChat?.status == 7,
                    isReconnection = true,
                    messageFetchSource = ChatViewModel.MessageFetchSource.Reconnection
                )
            }
            chatViewModel.messages.value?.let { resumeSuspended(it) }
        } else {
            chatViewHolder.networkStatusLayout.visibility = View.VISIBLE
        }
        return
    }
}

