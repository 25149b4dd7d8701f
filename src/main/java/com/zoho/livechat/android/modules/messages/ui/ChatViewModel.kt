package com.zoho.livechat.android.modules.messages.ui

import fragments.FeedbackFragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.imageviewer.MessagesUtil
import chat.conversations.ConversationsRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import debug.DebugEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import network.ApiClient
import refresh.refreshChat
import usecases.GetStatusMessage
import qi.ChatMessagesUseCase
import qi.DeleteMessageUseCase
import qi.MessageProgressUseCase
import qi.MessageSyncDataUseCase
import qi.ResendMessageUseCase
import qi.SendMessageUseCase
import qi.UpdateMessageUseCase
import java.io.File

/**
 * The open chat's messages for the chat screen: read and written through the message use cases, kept newest first
 * (the list is drawn bottom-up).
 */
class ChatViewModel : ViewModel() {

    enum class ScrollPosition { Bottom, LoadMore }

    enum class MessageFetchSource { Reconnection }

    class SyncedMessageData(val isTopSyncCompleted: Boolean?, val isBottomSyncCompleted: Boolean)

    private val chatMessagesUseCase by lazy { ChatMessagesUseCase(messagesRepository = MessagesUtil.messagesRepository) }
    private val updateMessageUseCase by lazy { UpdateMessageUseCase(messagesRepository = MessagesUtil.messagesRepository) }
    private val deleteMessageUseCase by lazy { DeleteMessageUseCase(messagesRepository = MessagesUtil.messagesRepository) }
    private val resendMessageUseCase by lazy { ResendMessageUseCase(messagesRepository = MessagesUtil.messagesRepository) }
    private val messageSyncDataUseCase by lazy { MessageSyncDataUseCase(messagesRepository = MessagesUtil.messagesRepository) }
    private val messageProgressUseCase by lazy { MessageProgressUseCase(messagesRepository = MessagesUtil.messagesRepository) }
    private val sendMessageUseCase: SendMessageUseCase get() = MessagesUtil.sendMessageUseCase
    private val conversationsRepository by lazy { MobilistenInitProvider.application()?.let { ConversationsRepository.getInstance(it) } }

    private val _messages = MutableStateFlow<List<Message>?>(null)
    val messages: StateFlow<List<Message>?> = _messages

    private val _syncedMessageData = MutableStateFlow(SyncedMessageData(null, true))
    val syncedMessageData: StateFlow<SyncedMessageData> = _syncedMessageData

    private val syncedMessages = MutableStateFlow<List<Message>?>(null)
    private val messageSyncData = MutableStateFlow<MessageSyncData?>(MessageSyncData(false))
    private val messageListUpdates = MutableSharedFlow<List<Message>?>(replay = 1, extraBufferCapacity = 16)
    private val progressChatId = MutableStateFlow<String?>(null)
    private var messagesListener: ((List<Message>) -> Unit)? = null
    private var observeJob: Job? = null
    /** [addMessage]'s store writes, one after another; what reads the stored messages waits for them. */
    private var storing: Job? = null

    fun getSyncedMessages(): StateFlow<List<Message>?> = syncedMessages

    fun getMessageSyncData(): StateFlow<MessageSyncData?> = messageSyncData

    fun getMessageListUpdates(): Flow<List<Message>?> = messageListUpdates

    @OptIn(ExperimentalCoroutinesApi::class)
    fun getMessageProgress(): Flow<List<MessageProgress>> = progressChatId.flatMapLatest { chatId ->
        chatId?.let { messageProgressUseCase.getMessageProgress(it).data } ?: emptyFlow()
    }

    fun setMessagesListener(listener: (List<Message>) -> Unit) {
        messagesListener = listener
    }

    /** Shows the stored messages of [chatId] and follows every later change of them. */
    fun loadMessages(
        convId: String?,
        visitorId: String? = null,
        chatId: String?,
        rchatid: String? = null,
        serverTime: Long? = null,
        isPastChat: Boolean = false,
        isInitialLoad: Boolean = false,
        scrollPosition: ScrollPosition = ScrollPosition.Bottom
    ) {
        chatId ?: return
        if (scrollPosition == ScrollPosition.LoadMore) {
            syncMessages(convId, visitorId, chatId, rchatid, serverTime, isPastChat)
            return
        }
        progressChatId.value = chatId
        observeJob?.cancel()
        observeJob = viewModelScope.launch {
            chatMessagesUseCase.getMessagesByChat(chatId, null).data?.let { publish(it) }
            chatMessagesUseCase.observeChatMessages(visitorId, chatId).data?.collect { publish(it) }
        }
    }

    /** Fetches older messages of [chatId] (before [time]) from the server into the store. */
    fun syncMessages(
        convId: String?,
        visitorId: String? = null,
        chatId: String,
        rchatid: String? = null,
        time: Long? = null,
        isTrigger: Boolean = false,
        isFirst: Boolean = false
    ) {
        viewModelScope.launch {
            val result = messageSyncDataUseCase.fetchMessageSyncData(chatId, visitorId, convId, rchatid, time, null, isTrigger, isFirst)
            result.data?.let { messageSyncData.value = it }
            _syncedMessageData.value = SyncedMessageData(result.isSuccess && result.data?.moreDataAvailable != true, true)
            chatMessagesUseCase.getMessagesByChat(chatId, null).data?.let {
                syncedMessages.value = sortNewestFirst(it)
                publish(it)
            }
        }
    }

    fun sendMessage(
        convId: String?,
        chatId: String,
        visitorId: String,
        message: String?,
        type: Message.MessageType,
        sentTime: String,
        attachment: Message.Attachment? = null,
        extras: Message.Extras? = null,
        respondedMessage: Message.RespondedMessage? = null,
        file: File? = null,
        isOnDemand: Boolean = false
    ) {
        val time = sentTime.toLongOrNull() ?: System.currentTimeMillis()
        // Shown at once as sending (on the main thread: files are sent from a background one); the store keeps the
        // message under the same id and reports its outcome.
        viewModelScope.launch {
            upsert(listOf(Message(
                convId, visitorId, chatId, type, Message.MessageStatus.Sending, sentTime, sentTime, message, null, attachment,
                time, time, visitorId, null, null,
                extras = extras, respondedMessage = respondedMessage
            )))
            sendMessageUseCase.sendMessage(
                chatId, visitorId, message, sentTime, null, type, attachment, extras, respondedMessage,
                file?.let { listOf(it) }
            )
            refresh(chatId, sentTime)
        }
    }

    suspend fun resendMessage(message: Message) {
        upsert(listOf(message.copy(status = Message.MessageStatus.Sending)))
        resendMessageUseCase.resendMessage(message.id, message.chatId)
        refresh(message.chatId, message.id)
    }

    /** The stored message [messageId] (or the chat's latest unsent one when null) is sent again; it is returned. */
    suspend fun sendPendingMessage(messageId: String?, chatId: String?): Message? {
        storing?.join()
        val pending = chatMessagesUseCase.getMessagesByChat(chatId, messageId).data
            ?.filter { it.status != Message.MessageStatus.Sent }
            ?.maxByOrNull { it.clientTime } ?: return null
        // A chat not opened on the server yet has nowhere to send to: its question goes out with the open.
        if (LiveChatUtil.getChat(chatId)?.visitorid == null) return pending
        resendMessage(pending)
        return currentMessage(pending.id) ?: pending
    }

    fun markMessageAsRead(visitorId: String, uniqueId: String?) {
        uniqueId ?: return
        val chatId = _messages.value?.firstOrNull { it.uniqueID == uniqueId }?.chatId ?: return
        viewModelScope.launch {
            MessagesUtil.messagesRepository.markMessageAsRead(chatId, uniqueId, 0)
            currentMessage(uniqueId, byUniqueId = true)?.let { addMessage(it.copy(isRead = true)) }
        }
    }

    /** Stores [message] (null is ignored) and shows it at once. */
    fun addMessage(message: Message?) {
        message ?: return
        upsert(listOf(message))
        val previous = storing
        storing = viewModelScope.launch { previous?.join(); updateMessageUseCase.updateMessage(message, false) }
    }

    fun addMessages(messages: List<Message>, delay: Long) {
        viewModelScope.launch {
            messages.forEach {
                addMessage(it)
                delay(delay)
            }
        }
    }

    fun deleteMessage(chatId: String?, messageId: String) {
        val message = currentMessage(messageId) ?: return
        publish(_messages.value.orEmpty().filter { it.id != messageId })
        viewModelScope.launch { deleteMessageUseCase.deleteMessage(message.copy(chatId = chatId ?: message.chatId)) }
    }

    fun updateMessageStatus(chatId: String, messageId: String, status: Message.MessageStatus) {
        currentMessage(messageId)?.takeIf { it.chatId == chatId }?.let { addMessage(it.copy(status = status)) }
    }

    fun setMessageMeta(chatId: String, messageId: String, meta: Message.Meta?) {
        currentMessage(messageId)?.takeIf { it.chatId == chatId }?.let { addMessage(it.copy(meta = meta)) }
    }

    fun findQuestionMessage(chatId: String?): Message? =
        _messages.value?.firstOrNull { it.chatId == chatId && it.messageType == Message.MessageType.Question }

    /** The newest message of [chatId]: of the list, or of the store while the list holds none of it (not loaded yet). */
    fun getLatestMessage(chatId: String?): Message? = _messages.value?.firstOrNull { it.chatId == chatId }
        ?: runBlocking { chatMessagesUseCase.getMessagesByChat(chatId, null).data }?.let { sortNewestFirst(it).firstOrNull() }

    fun getLastMessage(callback: (Message?) -> Unit) {
        callback(_messages.value?.firstOrNull())
    }

    /** Opens the conversation [convId] on the server and shows its messages. */
    fun loadConversation(
        convId: String?,
        deptId: String,
        status: Int,
        attenderEmail: String?,
        attenderId: String?,
        isBotAttender: Boolean
    ) {
        val chat = LiveChatUtil.getChatFromConvID(convId) ?: return
        viewModelScope.launch {
            storing?.join()
            val opened = conversationsRepository?.startConversation(
                chat.convID, deptId, false, false, null, attenderId, attenderEmail
            )
            // Opened, the chat has its server ids: the screen refreshes it (as for a live refresh) and lists it.
            val current = LiveChatUtil.getChatFromConvID(chat.convID) ?: chat
            if (opened?.isSuccess == true) refreshChat(current.chid, current.convID)
            loadMessages(current.convID, current.visitorid, current.chid, current.rchatid)
        }
    }

    fun joinChat(chatId: String?, convId: String?, deptId: String, question: String?, sessionData: Any?) {
        convId ?: return
        viewModelScope.launch {
            conversationsRepository?.joinConversation(chatId, convId)
            loadMessages(convId, null, chatId)
        }
    }

    /** Starts the list of a chat not yet opened on the server: what is listed stays, else nothing until its messages come. */
    fun initializeNewConversation() {
        if (_messages.value == null) publish(emptyList())
    }

    /** Shows the messages of chat [chatId] (conversation [convId]). */
    fun initChat(convId: String, chatId: String) {
        loadMessages(convId, chatId = chatId)
    }

    /** Fetches the messages of chat [chatId] from the server again. */
    fun fetchChat(chatId: String) {
        val chat = LiveChatUtil.getChat(chatId) ?: return
        syncMessages(chat.convID, chat.visitorid, chatId, chat.rchatid)
    }

    /** Removes every listed message of [type] of chat [chatId]. */
    fun deleteMessages(chatId: String, type: Message.MessageType) {
        _messages.value.orEmpty().filter { it.chatId == chatId && it.messageType == type }.forEach { deleteMessage(chatId, it.id) }
    }

    /**
     * Asks the server whether the conversation of chat [chatId] is still open ([id]: the message or
     * visitor that asked); [callback] gets true when it is closed.
     */
    fun checkChatStatus(chatId: String, id: String, callback: ((Boolean) -> Unit)? = null) {
        val visitorId = LiveChatUtil.getChat(chatId)?.visitorid
        viewModelScope.launch {
            val reply = withContext(Dispatchers.IO) { ApiClient.postToConversation(visitorId, "status", mapOf("missed" to false)) }
            if (!reply.isSuccess) return@launch
            val status = reply.data?.takeIf { it.isJsonObject }?.asJsonObject?.get("status")?.asString
            callback?.invoke(status != "waiting" && status != "connected")
        }
    }

    /** The status text of chat [chatId] (e.g. the waiting message). */
    fun getChatText(chatId: String?, type: GetStatusMessage.ChatMessageType): CharSequence? =
        chatId?.let { conversationsRepository?.getStatusMessage(it, type)?.data }

    /** Sends the log files at [logs] to the conversation as file messages. */
    fun sendLogs(visitorId: String, convId: String?, chatId: String, logs: ArrayList<String>) {
        logs.map { File(it) }.filter { it.isFile }.forEachIndexed { index, file ->
            val sentTime = (System.currentTimeMillis() + index).toString()
            sendMessage(convId, chatId, visitorId, file.name, Message.MessageType.File, sentTime, file = file)
        }
    }

    /** Points the list at the conversation [convId] of [chatId] and loads its messages. */
    fun setConversation(convId: String?, chatId: String?) = loadMessages(convId, chatId = chatId)

    /** Fetches the chat's messages from the server into the store again (after a reconnection). */
    @Suppress("UNUSED_PARAMETER")
    fun fetchMessages(
        convId: String?, visitorId: String?, chatId: String, rchatid: String?,
        isThirdPartyVisitorId: Boolean, isReconnection: Boolean, messageFetchSource: MessageFetchSource
    ) = syncMessages(convId, visitorId, chatId, rchatid)

    /** Whether the feedback of the chat on screen was sent (FeedbackFragment stores it). */
    fun isFeedbackSubmitted(): Boolean = progressChatId.value?.let { FeedbackFragment.isSubmitted(it) } ?: false

    /** Shows the current list again (after the chat itself changed). */
    fun onChatChanged() {
        _messages.value?.let { publish(it) }
    }

    suspend fun updateUnreadCount(chatId: String, count: Int) {
        conversationsRepository?.updateUnreadCount(chatId, count)
    }

    fun logDebugInfo(event: DebugEvent) {
        LiveChatUtil.log(event.toString())
    }

    /** Shows the stored state of message [messageId]. */
    private suspend fun refresh(chatId: String?, messageId: String) {
        chatMessagesUseCase.getMessagesByChat(chatId, messageId).data?.let { upsert(it) }
    }

    private fun currentMessage(id: String, byUniqueId: Boolean = false): Message? =
        _messages.value?.firstOrNull { if (byUniqueId) it.uniqueID == id else it.id == id }

    private fun upsert(changed: List<Message>) {
        val ids = changed.map { it.id }.toSet()
        publish(_messages.value.orEmpty().filter { it.id !in ids } + changed)
    }

    private fun publish(list: List<Message>) {
        // the newest message is the last one of the chat: only it shows its input card (holders read isLastMessage)
        val sorted = sortNewestFirst(list).mapIndexed { i, message -> if (message.isLastMessage == (i == 0)) message else message.copy(isLastMessage = i == 0) }
        _messages.value = sorted
        messageListUpdates.tryEmit(sorted)
        messagesListener?.invoke(sorted)
    }

    private fun sortNewestFirst(list: List<Message>): List<Message> =
        list.distinctBy { it.id }.sortedWith(compareByDescending<Message> { it.serverTime }.thenByDescending { it.clientTime })
}
