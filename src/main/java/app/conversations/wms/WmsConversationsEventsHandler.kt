/*
 * Turns WMS socket event payloads, given as Hashtables, into stored messages, conversation-row
 * updates, in-app notifications and local "receivelivechat" broadcasts. Each public entry point
 * launches on the shared CoroutineProvider scope and takes the chat id from "chid", falling back
 * to "r_chat_id". It resolves the chat through LiveChatUtil and maps the table to a MessageEntity,
 * and to a Message where text or info fields are needed. It writes through ChatRepository or
 * ConversationDao, then sendRefreshBroadcast tells chat screens to reload. The handler shares
 * three pieces of mutable state: pendingEntity, set by onMessageSending and consumed by
 * onTextMessage; messageJob, the latest non-sync batch; and sessionJob, used by the waiting timer
 * and the bot typing delay.
 */
package app.conversations.wms

import android.app.Application
import android.content.ContentResolver
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import badge.UnreadBadgeCounter
import com.google.gson.Gson
import com.zoho.livechat.android.NotificationHelper
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.ConversationDao
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import common.TimeUtil
import concurrency.CoroutineProvider
import config.DeviceConfig
import extensions.isNotNull
import extensions.fromJsonOrNull
import extensions.isNull
import extensions.orEmptyString
import extensions.toLongOrDefault
import extensions.vibrate
import java.util.Hashtable
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import locks.PickupLocks
import mappers.MessageEntityMapper
import mappers.toMessage
import mappers.toMessageEntity
import messagecache.ChatRepository
import pi.MessagesRepository
import refresh.refreshConversationList
import utils.hasEntity
import visitor.VisitorInfoRepository

/**
 * Built only through getInstance, so pendingEntity, messageJob and sessionJob are shared by every
 * caller in the process, including the nested action classes that reach into them.
 */
class WmsConversationsEventsHandler private constructor() {

    // ── Dependencies ─────────────────────────────────────────────────────────

    private val conversationDao by lazy { ConversationDao.getInstance() }

    /**
     * First access needs MobilistenInitProvider to already hold the application, because the !!
     * throws otherwise; this repository is only read in onTextMessage to tell the visitor's own
     * messages apart.
     */
    private val visitorRepository by lazy { VisitorInfoRepository.create(application!!) }

    private val chatRepository by lazy { ChatRepository() }

    private val gson by lazy { Gson() }

    /**
     * Same precondition as visitorRepository; used only by updateAsLastMessage to fetch the
     * message config.
     */
    private val messagesRepository by lazy { MessagesRepository.getInstance(application!!) }

    // Locally sent message waiting to be replaced by its server copy
    private var pendingEntity: MessageEntity? = null
    /**
     * Holds the latest non-sync onMessages batch so the next call can cancel it.
     */
    private var messageJob: Job? = null
    /**
     * Shared by onWaitingTimerStart and OnBotMessageAction: starting either one cancels whatever
     * job the other left running.
     */
    private var sessionJob: Job? = null

    /**
     * Read from CoroutineProvider on each access, not cached.
     */
    private val scope: CoroutineScope
        get() = CoroutineProvider.scope()

    /**
     * Nullable until the init provider has run; most uses return early or skip their work when it
     * is null.
     */
    private val application: Application?
        get() = MobilistenInitProvider.application()

    private val contentResolver: ContentResolver?
        get() = MobilistenInitProvider.application()?.contentResolver


    // ── Public API ────────────────────────────────────────────────────────────

    fun onMessage(messageTable: Hashtable<String, Any?>) {
        // Returns at once; text messages are serialised later, inside onTextMessage's mutex.
        scope.launch {
            onTextMessage(messageTable)
        }
    }

    /**
     * Stores a bot message and makes it the conversation's last message, without the mutex,
     * notification or pending-copy handling used for text messages.
     */
    fun onBotMessage(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            // If both keys are missing, null.toString() yields the string "null", which is then
            // passed on as the chat id.
            val chatIdValue = (messageTable["chid"] ?: messageTable["r_chat_id"]).toString()
            val chat = LiveChatUtil.getChat(LiveChatUtil.getChatid(chatIdValue))
            val messageEntity = messageTable.toMessageEntity(chatIdValue, chat = chat)
            chatRepository.insertMessage(messageEntity)
            updateAsLastMessage(messageEntity)
        }
    }

    /**
     * Reached only from the AcceptTransfer branch of onWmsConversationEvent; it launches its own
     * coroutine and rebuilds the Message from the table.
     */
    private fun onTransferAccepted(messageTable: Hashtable<String, Any?>, attenderEmail: String?) {
        scope.launch {
            val chatIdValue = (messageTable["chid"] ?: messageTable["r_chat_id"]).toString()
            val chat = LiveChatUtil.getChat(LiveChatUtil.getChatid(chatIdValue))
            // toMessage needs the application, so without it no update is made.
            val application = application ?: return@launch
            val message = messageTable.toMessageEntity(chatIdValue, chat = chat).toMessage(application, gson)
            onAcceptTransfer(chat, message, attenderEmail)
        }
    }

    /**
     * Stores a batch of incoming messages. Unless [isSync] is set, a running batch is replaced and
     * the chat screen is refreshed once the batch finishes.
     */
    fun onMessages(
        messageTables: List<Hashtable<String, Any?>>,
        chatId: String? = null,
        acknowledgementKey: String? = null,
        isHistory: Boolean = false,
        isSync: Boolean = false,
        onCompletion: (() -> Unit)? = null,
    ) {
        // Runs for sync calls too, so any running batch is cancelled even though a sync batch is
        // never stored in messageJob. A cancelled batch's completion handler sees a non-null
        // throwable, which means no refresh broadcast, but its callback still runs.
        messageJob?.cancel()
        // Written inside the batch coroutine and read in its completion handler; it stays false
        // for an empty list, so no broadcast is sent then.
        var hasNewMessage = false
        // For non-history batches, each message overwrites this, so the broadcast carries the last
        // message's key; for example, tables with keys k1 then k2 broadcast k2.
        var currentAcknowledgementKey = acknowledgementKey
        // Kept in a var so the sync path can clear it after one call.
        var completion = onCompletion
        val job = scope.launch {
            messageTables.forEach { messageTable ->
                val messageChatId = chatId ?: (messageTable["chid"] ?: messageTable["r_chat_id"]).toString()
                val chat = LiveChatUtil.getChat(LiveChatUtil.getChatid(messageChatId))
                val messageEntity = messageTable.toMessageEntity(messageChatId, chat = chat)
                if (!isHistory) {
                    currentAcknowledgementKey = messageEntity.acknowledgementKey
                }
                chatRepository.insertMessage(messageEntity)
                hasNewMessage = true
            }
            // A sync batch calls its callback inside the batch coroutine after all inserts and
            // sends no refresh broadcast.
            if (isSync) {
                completion?.invoke()
                completion = null
            }
        }
        // Only non-sync batches become cancellable by a later call.
        if (!isSync) {
            messageJob = job
        }
        if (!isSync) {
            // The handler also fires on cancellation or failure. It launches a coroutine because
            // the handler itself cannot suspend, and throwable is null only on normal completion.
            messageJob?.invokeOnCompletion { throwable ->
                scope.launch {
                    if (throwable == null && hasNewMessage) {
                        sendRefreshBroadcast(chatId, currentAcknowledgementKey)
                    }
                    // Called whatever the outcome, including after a cancelled batch.
                    completion?.invoke()
                }
            }
        }
    }

    /**
     * Acts only when "chid" is present; "r_chat_id" is not consulted here.
     */
    fun onConversationRead(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            if (messageTable.containsKey("chid")) {
                ChatProvider.markRead(LiveChatUtil.getChat(LiveChatUtil.getChatid(messageTable["chid"].toString())))
                // Runs after markRead so the badge reads the count that includes this change.
                LiveChatUtil.updateBadgeListener(UnreadBadgeCounter.getUnreadCount())
            }
        }
    }

    /**
     * Handles WMS conversation session events.
     *
     * Dispatches to the correct handler based on [WmsAction]; unknown actions are ignored.
     *
     * @param messageTable Raw event payload from the WebSocket.
     * @param task         The WMS action string (e.g. "updatechatparticipant", "reopen").
     */
    fun onWmsConversationEvent(messageTable: Hashtable<String, Any?>, task: String?) {
        // The Message is built before dispatch; the AcceptTransfer branch builds its own again in
        // onTransferAccepted.
        scope.launch {
            val chatIdValue = (messageTable["chid"] ?: messageTable["r_chat_id"]).toString()
            val chatId = LiveChatUtil.getChatid(chatIdValue)
            val chat = LiveChatUtil.getChat(chatId)
            val application = application ?: return@launch
            val message = messageTable.toMessageEntity(chatIdValue, chat = chat).toMessage(application, gson)

            // Two pairs of task strings share a handler: addsupportrep with updatechatparticipant,
            // and forwardsupport with joinsupport.
            when (task) {
                WmsAction.TransferChat.value -> onChatUpdate(chatId, chat, message)

                // The payload's "email" value is saved to preferences by onAcceptTransfer.
                WmsAction.AcceptTransfer.value ->
                    onTransferAccepted(messageTable, messageTable["email"]?.toString())

                WmsAction.Missed.value -> onChatMissed(chatId, chat, message)

                WmsAction.AddSupportRepresentative.value,
                WmsAction.UpdateChatParticipant.value -> onChatParticipantUpdate(chatId, message, chat)

                WmsAction.ForwardSupport.value,
                WmsAction.JoinSupport.value -> onForwardSupport(chatId, messageTable, message)

                WmsAction.AcceptForward.value -> updateConversationTime(chatId, message)

                WmsAction.ReOpen.value -> onChatMessageUnread(chatId, chat, message)
            }
        }
    }

    /**
     * Only raises a notification; nothing is stored, and an unknown chat ends the call.
     */
    fun onProactiveMessage(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            val chatIdValue = (messageTable["chid"] ?: messageTable["r_chat_id"]).toString()
            val chat = LiveChatUtil.getChat(LiveChatUtil.getChatid(chatIdValue)) ?: return@launch
            val messageEntity = messageTable.toMessageEntity(chatIdValue, chat = chat)
            val message = application?.let { messageEntity.toMessage(it, gson) }
            // The repository lookup is skipped because this path never inserts the message.
            if (canShowInAppNotification(messageEntity, chat, checkMessageExists = false)) {
                showNotification(messageEntity, message?.message.orEmptyString(), messageTable)
            }
        }
    }

    /**
     * A null table is ignored; a new call overwrites any earlier pending entity.
     */
    fun onMessageSending(messageTable: Hashtable<String, Any?>?) {
        scope.launch {
            val table = messageTable ?: return@launch
            val chatIdValue = (table["chid"] ?: table["r_chat_id"]).toString()
            val chat = LiveChatUtil.getChat(LiveChatUtil.getChatid(chatIdValue))
            // Later either replaced by its server copy in onTextMessage or inserted by
            // OnInfoMessageAction.
            pendingEntity = table.toMessageEntity(chatIdValue, chat = chat)
        }
    }

    fun onWaitingTimerStart(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            sessionJob?.cancel()
            // Launched as a child of the outer coroutine and kept in sessionJob, so a bot typing
            // delay started later cancels it.
            sessionJob = launch {
                val chatId = LiveChatUtil.getChatid((messageTable["chid"] ?: messageTable["r_chat_id"]).toString())
                // Only tells the chat screen, through StartWaitingTimer, to start its waiting
                // timer; nothing is stored.
                sendRefreshBroadcast(chatId, startChatTimer = true)
            }
        }
    }

    fun onMessageUpdate(messageTable: Hashtable<String, Any?>) {
        scope.launch {
            val chatIdValue = (messageTable["chid"] ?: messageTable["r_chat_id"]).toString()
            val chat = LiveChatUtil.getChat(LiveChatUtil.getChatid(chatIdValue))
            val messageEntity = messageTable.toMessageEntity(chatIdValue, chat = chat)
            // Updates go through the same insertMessage path as new messages, and the refresh uses
            // the entity's own chat id and key.
            chatRepository.insertMessage(messageEntity)
            sendRefreshBroadcast(messageEntity.chatId, messageEntity.acknowledgementKey)
        }
    }


    // ── Session event: conversation time ─────────────────────────────────────

    private suspend fun updateConversationTime(chatId: String?, message: Message) {
        // A null chat id makes no write.
        if (chatId != null) {
            conversationDao.updateConversation(chatId, message.serverTime)
        }
    }

    // ── Session event: chat participant update ────────────────────────────────

    private suspend fun onChatParticipantUpdate(
        chatId: String?,
        message: Message,
        chat: SalesIQChat?,
    ) {

        chatId ?: return

        // A ChatMonitorJoin info message only bumps time and unread count, for example 3 to 4, and
        // the count is null for an unknown chat. If that call yields a non-null result, the method
        // stops there without participant fields or a broadcast.
        val monitorJoinResult = if (message.infoMessage?.mode ==
            Message.InfoMessage.Mode.ChatMonitorJoin.value) {

            conversationDao.updateConversation(
                chatId,
                message.serverTime,
                unreadCount = chat?.unreadCount?.plus(1)
            )

        } else {
            null
        }

        if (monitorJoinResult != null) return

        conversationDao.updateConversation(
            chatId,
            message.serverTime,
            visitorName = message.infoMessage?.operationUser?.name?.trim(),
            agentId = message.infoMessage?.operationUser?.id,
            agentProfileImage = message.infoMessage?.operationUser?.imageFileKey,
            status = 2
        )
        // Of the session-event handlers here, this is the only one that broadcasts a refresh; the
        // others only write the conversation row.
        sendRefreshBroadcast(chatId)
    }

    // ── Session event: accepted transfer ──────────────────────────────────────

    private suspend fun onAcceptTransfer(
        chat: SalesIQChat?,
        message: Message,
        attenderEmail: String?,
    ) {
        // For an unknown chat nothing is saved, not even the attender email.
        if (chat != null) {
            // The email is written before the row update, and only if preferences are available.
            DeviceConfig.getPreferences()?.edit()?.let { editor ->
                editor.putString("attenderemail", attenderEmail)
                editor.apply()
            }

            // The arguments are positional, so their order must follow updateConversation's
            // parameter list; the unread count here is never null because chat was checked.
            conversationDao.updateConversation(
                message.chatId,
                message.serverTime,
                false,
                chat.unreadCount + 1,
                message.infoMessage?.operationUser?.name?.trim(),
                attenderEmail,
                message.infoMessage?.operationUser?.id,
                message.infoMessage?.operationUser?.imageFileKey,
                message,
                0L,
                0L
            )
        }
    }

    // ── Session event: forward support ────────────────────────────────────────

    private suspend fun onForwardSupport(
        chatId: String?,
        messageTable: Hashtable<String, Any?>,
        message: Message,
    ) {

        // Without a chat id nothing is written. Position and average response time come from the
        // top level first, then from the nested table. A key missing from both reaches
        // toLongOrDefault as the string "null", with -1 as the default.
        chatId ?: return

        // Queue details may also arrive nested under "msg"
        fun innerMessageTable(table: Hashtable<String, Any?>): Hashtable<String, Any?>? =
            table["msg"] as? Hashtable<String, Any?>

        // Update queue position + wait time
        conversationDao.updateQueuePosition(
            chatId,
            (messageTable["current_position"] ?: innerMessageTable(messageTable)?.get("current_position"))
                .toString().toLongOrDefault(-1L),
            (messageTable["average_response_time"] ?: innerMessageTable(messageTable)?.get("average_response_time"))
                .toString().toLongOrDefault(-1L)
        )

        // Runs after the queue update and moves the row's time to this event.
        conversationDao.updateConversation(chatId, message.serverTime)
    }

    // ── Session event: chat transfer ──────────────────────────────────────────

    private suspend fun onChatUpdate(
        chatId: String?,
        chat: SalesIQChat?,
        message: Message,
    ) {

        // Transfer and missed events write the same fields: unread flag, count plus one, and the
        // operation user's name, id and image key.
        chatId ?: return

        conversationDao.updateConversation(
            chatId,
            message.serverTime,
            readFlag = false,
            unreadCount = chat?.unreadCount?.plus(1),
            visitorName = message.infoMessage?.operationUser?.name?.trim(),
            agentId = message.infoMessage?.operationUser?.id,
            agentProfileImage = message.infoMessage?.operationUser?.imageFileKey
        )
    }

    // ── Session event: chat message unread (reopen) ───────────────────────────

    private suspend fun onChatMessageUnread(
        chatId: String?,
        chat: SalesIQChat?,
        message: Message,
    ) {

        // Reopen only bumps time and unread count; the read flag is left as it is.
        chatId ?: return

        conversationDao.updateConversation(
            chatId,
            message.serverTime,
            unreadCount = chat?.unreadCount?.plus(1)
        )
    }

    // ── Session event: missed chat ────────────────────────────────────────────

    private suspend fun onChatMissed(
        chatId: String?,
        chat: SalesIQChat?,
        message: Message,
    ) {

        chatId ?: return

        conversationDao.updateConversation(
            chatId,
            message.serverTime,
            readFlag = false,
            unreadCount = chat?.unreadCount?.plus(1),
            visitorName = message.infoMessage?.operationUser?.name?.trim(),
            agentId = message.infoMessage?.operationUser?.id,
            agentProfileImage = message.infoMessage?.operationUser?.imageFileKey
        )
    }


    // ── Text message: notification + conversationDao + timer ────────

    private suspend fun onTextMessage(messageTable: Hashtable<String, Any?>) {

        // The mutex serialises text messages, so the pending-copy swap and unread counting of one
        // message finish before the next begins.
        CoroutineProvider.Sync.mutex().withLock {
            // Any failure in the block is logged instead of thrown, and the list refresh below
            // still runs.
            runCatching {
                val chatIdValue = (messageTable["chid"] ?: messageTable["r_chat_id"]).toString()
                val cid = LiveChatUtil.getChatid(chatIdValue)
                // For an unknown chat nothing is stored or notified, but the conversation list is
                // still refreshed.
                val chat = LiveChatUtil.getChat(cid) ?: return@runCatching null

                // Stays null unless a notification was shown, and null is then passed to
                // updateConversation.
                var unreadCount: Int? = null
                val messageEntity = messageTable.toMessageEntity(chatIdValue, chat = chat)

                val message = application?.let { messageEntity.toMessage(it, gson) }

                val preferences = DeviceConfig.getPreferences()
                if (preferences != null) {
                    // When the key is absent, the default string is compared instead. A
                    // notification needs a stored id that differs, ignoring case, from this
                    // message's id.
                    val proactiveMessageId = preferences.getString("proactive_received_msgid", "id")
                    if (canShowInAppNotification(messageEntity, chat)) {
                        if (proactiveMessageId != null &&
                            !proactiveMessageId.equals(messageEntity.messageId, ignoreCase = true)) {

                            showNotification(messageEntity, message?.message.orEmptyString(), messageTable)

                            // For chats whose status is neither 3 nor 4, the visitor's own message
                            // sets unread to 0 and any other sender adds one, for example 2 to 3.
                            // The badge goes up by one in both cases.
                            if (chat.status != 4 && chat.status != 3) {
                                unreadCount = if (messageEntity.sender == visitorRepository.getVisitorId()) {
                                    0
                                } else {
                                    chat.unreadCount + 1
                                }
                                LiveChatUtil.updateBadgeListener(UnreadBadgeCounter.getUnreadCount() + 1)
                            }

                            // Cleared after a notification so later messages are not compared
                            // against the old id.
                            val editor = preferences.edit()
                            editor.remove("proactive_received_msgid")
                            editor.apply()
                        }
                    }
                }

                // With no local copy waiting, the message is inserted. Otherwise the copy is
                // replaced, and it is cleared only on success, so a failed replacement leaves it
                // for the next text message.
                if (pendingEntity.isNull()) {
                    chatRepository.insertMessage(messageEntity)
                } else if (pendingEntity != null) {
                    val result = chatRepository.replaceMessage(pendingEntity!!, messageEntity)
                    if (result.isSuccess) {
                        pendingEntity = null
                    }
                }

                // A null cid skips the row update, but the broadcast below is still sent.
                if (cid != null) {
                    // Queue position and average response time are reset to 0 once a message
                    // arrives.
                    conversationDao.updateConversation(
                        cid,
                        messageEntity.time.serverTime,
                        unreadCount = unreadCount,
                        lastMessage = message,
                        queuePosition = 0L,
                        averageResponseTime = 0L
                    )
                }

                // endTimer adds a second "endchattimer" broadcast.
                sendRefreshBroadcast(cid, endTimer = true)
            }.exceptionOrNull()?.let { LiveChatUtil.log(it) }

            // Outside runCatching but inside the mutex, so it runs after failures and early
            // returns too.
            refreshConversationList()
        }
    }

    // ── Update conversationDao ────────────────────────────────────────────────

    private suspend fun updateAsLastMessage(messageEntity: MessageEntity) {

        val application = application
        val message = application?.let {
            // Without the application the message is null, and the row's last message is passed as
            // null.
            messageEntity.toMessage(it, gson, messageConfig = messagesRepository.getMessageConfig())
        }

        // readFlag follows isBot, so a bot message leaves the row marked read.
        conversationDao.updateConversation(
            messageEntity.chatId,
            messageEntity.time.serverTime,
            readFlag = messageEntity.isBot,
            lastMessage = message
        )

        // The positional null fills the messageEntity parameter.
        sendRefreshBroadcast(
            messageEntity.chatId,
            messageEntity.acknowledgementKey,
            null,
            endTimer = true
        )
    }

    // ── In-App notification ───────────────────────────────────────────────────

    private fun showNotification(
        messageEntity: MessageEntity,
        displayMessage: String,
        messageTable: Hashtable<String, Any?>,
    ) {
        // All three must hold; the !! on contentResolver below relies on this check.
        if (application.isNotNull() && LiveChatUtil.canShowInAppNotification() && contentResolver.isNotNull()) {

            ChatProvider.insertPushNotification(
                contentResolver!!,
                messageEntity.chatId,
                messageEntity.sender,
                messageEntity.displayName,
                ChatContract.PushNotificationSource.WMS,
                null,
                null,
                displayMessage,
                null,
                null,
                messageEntity.time.serverTime
            )

            // A table without "chid" is changed in place: the acknowledgement key is put into it
            // before it is passed on.
            NotificationHelper.showNotification(
                application,
                messageEntity.chatId,
                messageEntity.acknowledgementKey,
                messageEntity.displayName.orEmptyString(),
                displayMessage,
                messageTable.takeIf { it.containsKey("chid") }
                    ?: messageTable.apply { messageEntity.acknowledgementKey?.let { put("acknowledgement_key", it) } },
                true
            )
        }
    }

    /**
     * Checks run in order: a null sender or one starting with "$", the currently opened chat, or a
     * notification already shown for this chat and server time each return false. Then proactive
     * calls pass, and others pass only if the repository does not report the message as already
     * stored.
     */
    private suspend fun canShowInAppNotification(
        messageEntity: MessageEntity,
        chat: SalesIQChat,
        checkMessageExists: Boolean = true,
    ): Boolean {
        val sender = messageEntity.sender
        return when {
            sender == null || sender.startsWith("$") -> false

            chat.chid == DeviceConfig.getOpenedChatId() ->
                false

            LiveChatUtil.isNotificationShown(
                messageEntity.chatId,
                messageEntity.time.serverTime
            ) -> false

            // When existence is checked, a null data result counts as not stored, so the
            // notification is allowed.
            !checkMessageExists -> true

            else -> chatRepository.isMessageExists(messageEntity.chatId, messageEntity.messageId).data != true
        }
    }

    // ── SDK refresh broadcast ─────────────────────────────────────────────────

    private fun sendRefreshBroadcast(
        chatId: String?,
        acknowledgementKey: String? = null,
        messageEntity: MessageEntity? = null,
        endTimer: Boolean = false,
        dispatchNotification: Boolean = false,
        rechId: String? = null,
        startChatTimer: Boolean = false,
    ) {
        // Without an application neither the refresh nor the end-timer broadcast is sent.
        val application = application ?: return
        val broadcastManager = LocalBroadcastManager.getInstance(application)

        // Optional extras are added only when non-null; "chid" falls back to the entity's chat id.
        val localIntent = Intent("receivelivechat").apply {
            putExtra("message", "refreshchat")
            rechId?.let { putExtra("rchid", it) }
            acknowledgementKey?.let { putExtra("conversation_id", it) }
            (chatId ?: messageEntity?.chatId
            )?.let { putExtra("chid", it) }
            if (startChatTimer) putExtra("StartWaitingTimer", true)
            // The connected banner extras and vibration are added only when dispatchNotification
            // is set and the entity has a display name.
            if (dispatchNotification && messageEntity?.displayName.isNotNull()) {
                vibrate(
                    application,
                    longArrayOf(0, 120, 1000, 0)
                )
                putExtra("show_connected_to_banner", true)
                putExtra("attender_name", messageEntity?.displayName)
            }
        }

        broadcastManager.sendBroadcast(localIntent)

        // A separate intent with its own extra names; its "chat_id" may be null because there is
        // no entity fallback here.
        if (endTimer) {

            val timerIntent = Intent("receivelivechat").apply {
                putExtra("chat_id", chatId)
                putExtra("acknowledgement_key", acknowledgementKey)
                putExtra("message", "endchattimer")
            }

            LocalBroadcastManager.getInstance(application).sendBroadcast(timerIntent)
        }
    }

    /**
     * Wire task strings, matched by value in onWmsConversationEvent.
     */
    private enum class WmsAction(val value: String) {
        AcceptTransfer("acctranschat"),
        AddSupportRepresentative("addsupportrep"),
        AcceptForward("acceptforward"),
        ForwardSupport("forwardsupport"),
        JoinSupport("joinsupport"),
        TransferChat("transchat"),
        ReOpen("reopen"),
        Missed("missed"),
        UpdateChatParticipant("updatechatparticipant");
    }

    // ── Bot message: typing delay ────────────────────────────────────────────

    /** Waits the bot's typing delay before its message is shown. */
    private suspend fun botMessageDelay(delayMillis: Long, handler: WmsConversationsEventsHandler, entity: MessageEntity) {
        // Cancelling sessionJob interrupts this wait.
        delay(delayMillis)
    }

    /** Shows the bot message as the conversation's last message once its delay ended or a newer one cut it short. */
    private fun onBotMessageCompleted(scope: CoroutineScope, handler: WmsConversationsEventsHandler, entity: MessageEntity) {
        // Launched because the invokeOnCompletion callback that calls this cannot suspend.
        scope.launch { handler.updateAsLastMessage(entity) }
    }

    /**
     * Inserts the pending local message if, after two seconds, the handler still holds one;
     * pendingEntity is not cleared here.
     */
    class OnInfoMessageAction(
        private val handler: WmsConversationsEventsHandler
    ) {
        suspend fun invoke() {
            // If onTextMessage replaces and clears the pending entity within this wait, nothing is
            // inserted.
            delay(2000)
            if (handler.pendingEntity.hasEntity()) {
                handler.chatRepository.insertMessage(handler.pendingEntity!!)
            }
        }
    }

    /**
     * Handles a bot message batch that ended with a throwable; only a CancellationException leads
     * to any work.
     */
    class OnBotMessagesFailure(
        private val throwable: Throwable,
        private val labelRef: Ref.ObjectRef<String?>,
        private val handler: WmsConversationsEventsHandler,
        private val list: List<Hashtable<String, Any?>>,
        private val messageId: String,
        private val notify: Boolean,
        private val callbackRef: Ref.ObjectRef<(() -> Unit)?>,
        private val counter: Ref.IntRef
    ) {
        suspend fun invoke() {
            if (throwable is CancellationException) {
                labelRef.element?.let {
                    // The label count becomes the counter plus the batch size, for example 5 + 3 =
                    // 8.
                    handler.conversationDao.updateLabelCount(
                        it,
                        messagesCount = counter.element + list.size
                    )
                }
                // Positional: messageId becomes chatId, the label becomes acknowledgementKey,
                // notify becomes isHistory and true makes it a sync batch, so the callback runs
                // when the inserts finish.
                handler.onMessages(
                    list,
                    messageId,
                    labelRef.element,
                    notify,
                    true,
                    callbackRef.element
                )
            }
        }
    }

    /**
     * Stores a bot message marked read, then shows it as the last message after its typing delay.
     */
    class OnBotMessageAction(
        private val data: Hashtable<String, Any>,
        private val messageId: String?,
        private val handler: WmsConversationsEventsHandler
    ) {
        suspend fun invoke(scope: CoroutineScope) {
            // A null messageId or a failed mapping ends the call with nothing stored.
            val entity = messageId?.let {
                MessageEntityMapper.toEntity(data, it)?.copy(
                    readStatus = true
                )
            } ?: return

            handler.chatRepository.insertMessage(entity)

            val meta = fromJsonOrNull(handler.gson, entity.meta, Message.Meta::class.java)
            // typingDelay is taken as seconds and defaults to 3, so a missing meta gives 3000 ms
            // and typingDelay 5 gives 5000 ms.
            val delay = (meta?.typingDelay ?: 3L) * 1000L

            // Cancelling ends an earlier bot's wait at once, and its completion handler then shows
            // that message; a waiting-timer job is cancelled the same way.
            handler.sessionJob?.cancel()
            handler.sessionJob = scope.launch {
                handler.botMessageDelay(delay, handler, entity)
            }

            // Fires whether the delay ran out or was cancelled.
            handler.sessionJob?.invokeOnCompletion {
                handler.onBotMessageCompleted(scope, handler, entity)
            }
        }
    }

    /**
     * Saves a pickup payload through TimeUtil under the pickup mutex, so concurrent saves do not
     * overlap.
     */
    class OnChatPickupAction(
        private val data: Hashtable<String, Any?>
    ) {
        suspend fun invoke() {
            PickupLocks.Mutexes.mutex().withLock {
                TimeUtil.getInstance().save(data)
            }
        }
    }

    companion object {

        private val lock = Any()
        private var instance: WmsConversationsEventsHandler? = null

        @JvmStatic
        fun getInstance(): WmsConversationsEventsHandler {
            // Creation and the read of instance happen under the same lock, so only one handler is
            // ever built.
            synchronized(lock) {
                var result = instance
                if (result == null) {
                    result = WmsConversationsEventsHandler()
                    instance = result
                }
                return result
            }
        }
    }

}
