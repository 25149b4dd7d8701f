/*
 * Opens, leaves and joins support conversations through LiveChatApi, then copies the server's
 * answer into the local conversations table through the ContentResolver and into stored messages
 * through ChatRepository and MessagesRepository. The open flow runs startConversationInternal,
 * which validates visitor data, calls the server and hands a successful response to
 * onNewChatSuccess. leaveAsMissedConversation sends a leave message and, on a closed-conversation
 * error code, falls back to that same open flow. onNewChatSuccess and handleLeaveMessage both run
 * under Mutexes.Conversations, so their local updates never interleave. ChatPrefs is cleared at
 * the end of the open and leave flows, on success and on failure.
 */
package chat.conversations

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import com.google.gson.Gson
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.toSalesIQResult
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.conversations.data.local.ConversationDao
import com.zoho.livechat.android.modules.conversations.data.remote.entities.ConversationResponse
import com.zoho.livechat.android.modules.conversations.domain.entities.LeaveMessageResponse
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.ChatPrefs
import com.zoho.livechat.android.utils.ChatSession
import com.zoho.livechat.android.utils.LiveChatUtil
import contracts.ConversationsDataSource
import errorlogs.ErrorReportApi
import errorreports.ErrorReport
import errors.ConversationClosedError
import extensions.isGreaterThan
import extensions.isNotNull
import extensions.isNull
import extensions.orZero
import extensions.toLongOrZero
import common.TimeUtil
import formatting.WaitingText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import locks.Mutexes
import mappers.toMessage
import messagecache.ChatRepository
import pi.MessagesRepository
import preferencekey.PreferenceKey
import preferences.preferenceKeyOf
import remote.LiveChatApi
import json.GsonProvider
import settings.ChatSettings
import usecases.GetStatusMessage.ChatMessageType
import visitor.VisitorInfoRepository

/**
 * Repository for conversation lifecycle operations:
 * - [getQuestion] — find the question message of a conversation
 * - [startConversation] — open conversation on server
 * - [clearConversationsExcept] — clear conversations from local DB
 * - [getChatTimestamp] — stored timestamp of a chat
 * - [leaveAsMissedConversation] — leave a message for a missed conversation
 * - [clearJoinedConversations] — clear joined-conversations set
 * - [joinConversation] — join an existing conversation
 */
class ConversationsRepository private constructor(
    private val application: Application
) : ConversationsDataSource {

    /**
     * One process-wide instance. Every collaborator below is a Lazy read through a getter, so
     * building the singleton creates none of them until first use.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        private var _instance: ConversationsRepository? = null
        private val lock = Any()

        /**
         * synchronized makes concurrent first calls build only one instance. Later calls return
         * the cached instance and ignore their application argument.
         */
        fun getInstance(application: Application): ConversationsRepository = synchronized(lock) {
            _instance ?: ConversationsRepository(application).also { _instance = it }
        }
    }

    private val chatApiLazy = lazy { LiveChatApi() }
    private val chatApi: LiveChatApi get() = chatApiLazy.value

    /**
     * Calls GsonProvider.getGson() on every access instead of keeping a reference.
     */
    private val gson: Gson get() = GsonProvider.getGson()

    private val errorReportApiLazy = lazy { ErrorReportApi() }
    private val errorReportApi: ErrorReportApi get() = errorReportApiLazy.value

    private val localStoreLazy = lazy { ConversationDao.getInstance() }
    private val localStore: ConversationDao get() = localStoreLazy.value

    private val visitorInfoLazy = lazy { VisitorInfoRepository.create(application) }
    private val visitorInfo: VisitorInfoRepository get() = visitorInfoLazy.value

    private val chatRepoLazy = lazy { ChatRepository() }
    private val chatRepo: ChatRepository get() = chatRepoLazy.value

    private val messageRepoLazy = lazy { MessagesRepository.getInstance(application) }
    private val messageRepo: MessagesRepository get() = messageRepoLazy.value

    private val settingsLazy = lazy { ChatSettings() }
    private val settings: ChatSettings get() = settingsLazy.value

    /**
     * Lists the labels of the fields whose value is null or empty, ending with a period.
     */
    private fun formatMissingFields(fields: List<Pair<Any?, String>>): String =
        fields.filter { it.first.isNull() || it.first.toString().isEmpty() }
            .joinToString(", ") { it.second } + "."

    /**
     * Sends [error] to the server when a screen name is available.
     */
    private suspend fun reportError(error: ErrorReport) {
        // When no screen name is stored, the report is dropped without an error.
        if (visitorInfo.getScreenName().isNotNull()) {
            errorReportApi.reportError(visitorInfo.getScreenName()!!, error)
        }
    }

    /**
     * Resolves raw `visitor_*` keys to their current visitor info values.
     */
    private fun resolveVisitorValue(raw: String): String? = when {
        // Keys match case-insensitively. The name is returned unless
        // LiveChatUtil.isAnnonVisitorbyName accepts it, in which case the result is null. Any key
        // other than these three also yields null, and updateVisitorForm stores that null.
        raw.equals("visitor_name",  ignoreCase = true) ->
            visitorInfo.getName().takeUnless { LiveChatUtil.isAnnonVisitorbyName(it) }
        raw.equals("visitor_email", ignoreCase = true) -> visitorInfo.getEmail()
        raw.equals("visitor_phone", ignoreCase = true) -> visitorInfo.getPhone()
        else                                           -> null
    }

    /**
     * The result is always a success. Null or empty stored text, or a null result from
     * WaitingText.format, falls back to the operator_waiting_response string resource. Text
     * containing "%" is formatted with chatId, and any other text is returned unchanged.
     */
    override fun getStatusMessage(chatId: String, type: ChatMessageType): SalesIQResult<String> =
        when (type) {
            ChatMessageType.WaitingMessage -> SalesIQResult.success(run {
                val raw = visitorInfo.getWaitingMessage()
                when {
                    raw.isNullOrEmpty()        -> null
                    raw.contains("%")          -> WaitingText.format(chatId, raw)
                    else                       -> raw
                }
            } ?: application.getString(R.string.operator_waiting_response))
        }

    /**
     * Takes only the first emission of the returned flow and its first item, mapped through
     * toMessage. If no question is stored, the result is null.
     */
    suspend fun getQuestion(acknowledgementKey: String?, chatId: String? = null): Message? =
        chatRepo.getMessages(acknowledgementKey, chatId, Message.MessageType.Question)
            .map { flow -> flow.first().firstOrNull()?.toMessage(application, gson) }
            .data

    // region — Start Conversation

    private suspend fun startConversationInternal(
        acknowledgementKey: String?, department: String?, ignoreChatTriggerAction: Boolean,
        sendMessageOnVisitorValidation: Boolean, attenderEmail: String?,
        attenderId: String?, prefilledData: String?
    ): SalesIQResult<String> {
        // The timer is cleared before validation, so a rejected attempt clears it too.
        ChatSession.clearTimer()
        val screenname = visitorInfo.getScreenName()
        val visid      = visitorInfo.getVisitorWmsId()
        val appKey     = visitorInfo.getAppId()
        // The question is looked up by acknowledgement key alone, because chatId keeps its null
        // default.
        val question   = getQuestion(acknowledgementKey)
        // Validation fails if a session id is already in ChatPrefs, if any required visitor value
        // is null, or if the question has no text or an empty id. The error text lists only the
        // fields that are null or empty.
        if (ChatPrefs.getSessionId() != null || screenname == null || visid == null || appKey == null
            || question?.message == null || (question.id.length <= 0)) {
            // Example: screenname null and question null, with the others set, give "The following
            // variable(s) must not be null for open conversation: screenName, question."
            val error = "The following variable(s) must not be null for open conversation: " +
                formatMissingFields(listOf(screenname to "screenName", visid to "visitorWmsId", question to "question", appKey to "appId"))
            // Clearing ChatPrefs here keeps a failed attempt from leaving state behind, matching
            // the clear at the end of the success path.
            ChatPrefs.clear()
            reportError(ErrorReport.OpenConversationValidationFailed(error))
            return SalesIQResult.failure(Throwable(error))
        }

        // The acknowledgement key is held in ChatPrefs only for the open call and cleared again
        // before returning.
        ChatPrefs.setAcknowledgementKey(acknowledgementKey)
        // Logging defaults to enabled when the preference is missing or its result carries no
        // data.
        val isLoggerEnabled = visitorInfo.getPreference(preferenceKeyOf(PreferenceKey.IsLoggerEnabled), true).data ?: true
        // Settings extras go out as JSON only when non-empty, otherwise as null. The caller's
        // attenderId wins over the settings value when it is non-empty. attenderEmail is sent only
        // when ignoreChatTriggerAction is true.
        val extras = settings.getExtras()
        val result = chatApi.open(
            screenname, appKey, visid, question.message, acknowledgementKey, question.id, department,
            isLoggerEnabled, ignoreChatTriggerAction, sendMessageOnVisitorValidation,
            visitorInfo.getSessionId(), visitorInfo.getOsVersion(), visitorInfo.getDeviceName(),
            visitorInfo.getName(), visitorInfo.getEmail(), visitorInfo.getPhone(),
            if (!attenderId.isNullOrEmpty()) attenderId else settings.getAttenderId(),
            if (ignoreChatTriggerAction) attenderEmail else null,
            visitorInfo.getDepartment(), visitorInfo.getExtras(), prefilledData,
            if (extras.isNotEmpty()) gson.toJson(extras) else null,
            settings.getQueueType()
        )
        // On success, the response is stored locally first and then checked. An exception from
        // onNewChatSuccess is reported as OpenConversationFailed, and getOrNull then yields null,
        // so no second report is sent. Otherwise a null response or a null chat id produces its
        // own report. onNewChatSuccess returns early on a null response, so that case still
        // reaches the check.
        if (result.isSuccess) {
            val conversation = result.data
            runCatching {
                onNewChatSuccess(conversation, acknowledgementKey, ignoreChatTriggerAction)
                when {
                    conversation == null -> ErrorReport.OpenConversationResponseNull(
                        "The response of open conversation is null screen name: $screenname acknowledgement key: $acknowledgementKey"
                    )
                    conversation.chatId == null -> ErrorReport.OpenConversationChatIdNull(
                        "The chat Id from response of open conversation is null screen name: $screenname acknowledgement key: $acknowledgementKey"
                    )
                    else -> null
                }
            }.onFailure { reportError(ErrorReport.OpenConversationFailed(it.message)) }
                .getOrNull()
                ?.let { reportError(it) }
        }
        // On failure, the stored question message is marked Failure so the caller can show it as
        // unsent.
        if (!result.isSuccess) {
            val error = result.error ?: SalesIQResponse.Error(
                error = SalesIQResponse.Error.ErrorResponse(SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null"))
            )
            chatRepo.updateQuestionFailure(acknowledgementKey, Message.MessageType.Question, Message.MessageStatus.Failure)
        }
        val conversation = result.data
        // The converted result carries the chat id of the opened conversation
        @Suppress("UNCHECKED_CAST")
        val chatIdResult = (result as SalesIQResponse<String?>).copy(data = conversation?.chatId).toSalesIQResult()
        // Runs on both success and failure paths after the server call, undoing the
        // acknowledgement key set earlier.
        ChatPrefs.clear()
        return chatIdResult
    }

    /**
     * Stores the ids of the newly opened conversation locally and notifies the chat listener.
     */
    private suspend fun onNewChatSuccess(
        conversation: ConversationResponse?, acknowledgementKey: String?, ignoreChatTriggerAction: Boolean
    ) {
        // A null response leaves local state untouched.
        if (conversation == null) return
        // Holds the same mutex as handleLeaveMessage, so opening and leaving never update the same
        // rows at once.
        Mutexes.Conversations.mutex.withLock {
            // The local chat row is found by its CONVID, which is the acknowledgement key.
            val chat = LiveChatUtil.getChatFromConvID(acknowledgementKey)
            // For the trigger placeholder chat, its trigger messages are cleared. When the server
            // sent a chat id, the messages are moved to the new ids.
            if (chat?.chid == "trigger_temp_chid") {
                chatRepo.clearTriggerChatMessages()
                if (conversation.chatId != null) {
                    messageRepo.updateConversationIds(
                        acknowledgementKey, conversation.id, conversation.chatId, conversation.wmsChatId,
                        null, null, false, true, false
                    )
                }
            }
            // These message-level id and status updates run even when no local chat row exists.
            // The return a few lines below skips only the row updates.
            chatRepo.updateIds(null, acknowledgementKey, conversation.id, conversation.chatId, conversation.wmsChatId)
            chatRepo.updateMessageStatus(conversation.id, Message.MessageType.Question, Message.MessageStatus.Sent)
            val values = ContentValues()
            if (chat == null) return@withLock
            conversation.department?.id?.let { values.put("DEPTID", it) }
            conversation.referenceId?.let { values.put("VISITID", it) }
            val chatId = conversation.chatId
            // Ids and STATUS are written only when the response's start time is newer than the
            // stored timestamp, with missing values read as zero. Example: startTime 1000 against
            // nothing stored (0) writes them. A null startTime (0, not greater than 0) logs the
            // fallback and writes only DEPTID, VISITID and the timer column.
            if (chatId != null
                && conversation.startTime.orZero() > localStore.getTimestamp(chatId).data.toLongOrZero()) {
                values.put("CHATID", chatId)
                values.put("RCHATID", conversation.wmsChatId)
                values.put("VISITORID", conversation.id)
                // STATUS becomes 5 when trigger actions were ignored, otherwise 1.
                values.put("STATUS", if (ignoreChatTriggerAction) 5 else 1)
            } else {
                LiveChatUtil.log("NewConversationFallback")
            }
            // The waiting timer starts only for responses without a queue type, and only when an
            // embed waiting time above zero is configured.
            if (conversation.queueType.isNull() && LiveChatUtil.getEmbedWaitingTime() > 0L) {
                values.put("WAITING_TIMER_START_TIME", TimeUtil.getServerTime())
            }
            // The row is matched by CONVID, the acknowledgement key, not by chat id.
            application.contentResolver?.update(
                ChatContract.Conversations.CONTENT_URI, values, "CONVID=?", arrayOf(acknowledgementKey)
            )
            val queueType = conversation.queueType
            // The queue position is saved only when a queue type is present, the module is
            // "chat_queue" or the queue type is "chat" (both ignoring case), and a chat id exists.
            if (queueType != null
                && (conversation.module?.equals("chat_queue", ignoreCase = true) == true
                    || queueType.equals("chat", ignoreCase = true))
                && chatId != null) {
                localStore.updateQueuePosition(chatId, conversation.currentPosition, conversation.averageResponseTime)
            }
            // For a chat whose status is not 2, the id and status updates are repeated and the
            // in-memory chat gets the new chat id before listeners see it.
            if (chat.status != 2) {
                chatRepo.updateIds(null, acknowledgementKey, conversation.id, chatId, conversation.wmsChatId)
                chat.chid = chatId
                chatRepo.updateMessageStatus(conversation.id, Message.MessageType.Question, Message.MessageStatus.Sent)
            }
            // With multiple chats disabled, an existing trigger chat is removed once a real
            // conversation opens.
            if (LiveChatUtil.isMultipleChatsDisabled() && LiveChatUtil.isTriggerChatAvailable()) {
                LiveChatUtil.deleteTriggerChat()
            }
            // The chat keeps its previous last message when the chat id is null or no latest
            // message is found.
            val message = chatId?.let { chatRepo.getLatestMessage(it).data?.toMessage(application, gson) }
            chat.lastMessage = message ?: chat.lastMessage
            // The listener is notified while the mutex is still held.
            LiveChatUtil.triggerChatListener("CHAT_OPEN", chat)
        }
    }

    /**
     * Starts a new support conversation on the server.
     */
    override suspend fun startConversation(
        acknowledgementKey: String?,
        department: String?,
        ignoreChatTriggerAction: Boolean,
        sendMessageOnVisitorValidation: Boolean,
        prefilledData: String?,
        attenderId: String?,
        attenderEmail: String?
    ): SalesIQResult<Unit> = startConversationInternal(
        acknowledgementKey,
        department,
        ignoreChatTriggerAction,
        sendMessageOnVisitorValidation,
        attenderEmail,
        attenderId,
        prefilledData
    ).map { }
    // endregion

    // region — Clear Conversations Except

    /**
     * Deletes the conversations matching the given ids or not having any of the given
     * statuses, optionally along with their messages.
     */
    private suspend fun deleteConversations(
        chatId: String? = null,
        visitorId: String? = null,
        clearMessages: Boolean = true,
        statuses: Array<Int> = emptyArray()
    ): Int {
        // Pairs are collected before the delete only when clearing messages without an id filter,
        // because the rows are gone afterwards and the pairs are needed to find their messages.
        val list = ArrayList<Pair<String?, String?>>()
        if (clearMessages && chatId.isNull() && visitorId.isNull()) {
            // Selects the rows whose STATUS is none of 1, 5, 6 or 7, the same set the status
            // filter removes when clearConversationsExcept passes those four statuses.
            queryChatIds("SELECT CHATID, VISITORID FROM SIQ_CONVERSATIONS WHERE (STATUS != '1' AND STATUS != '5' AND STATUS != '6' AND STATUS != '7')", list)
        }

        val contentResolver: ContentResolver = application.contentResolver
        // Example: statuses [1, 6, 5, 7] give "(STATUS != ? AND STATUS != ? AND STATUS != ? AND
        // STATUS != ?)" with arguments "1", "6", "5", "7".
        val statusSelection = if (statuses.isEmpty()) "" else "(${statuses.joinToString(" AND ") { "STATUS != ?" }})"
        val idSelection = when {
            chatId.isNotNull() && visitorId.isNotNull() -> "(CHATID =? OR VISITORID =? )"
            chatId.isNotNull()                          -> "(CHATID =?)"
            visitorId.isNotNull()                       -> "(VISITORID =?)"
            else                                        -> ""
        }
        // Arguments list statuses before ids, matching the order in which the two clauses are
        // joined below.
        val selectionArgs = when {
            statuses.isNotEmpty() && chatId.isNull() && visitorId.isNull() ->
                statuses.map { it.toString() }.toTypedArray()
            chatId != null && visitorId != null && statuses.isNotEmpty() ->
                (statuses.map { it.toString() } + chatId + visitorId).toTypedArray()
            chatId != null && visitorId != null -> arrayOf(chatId, visitorId)
            chatId != null                      -> (statuses.map { it.toString() } + chatId).toTypedArray()
            visitorId != null                   -> arrayOf(visitorId)
            else                                -> null
        }
        // Empty clauses are filtered out before joining with AND. With no statuses and no ids, the
        // selection is an empty string and the arguments are null.
        val deletedCount = contentResolver.delete(ChatContract.Conversations.CONTENT_URI, listOf(statusSelection, idSelection).filter { it.isNotEmpty() }.joinToString(" AND "), selectionArgs)

        // Rows only: no messages are touched.
        if (!clearMessages) return deletedCount
        // With an id filter, messages are deleted only for a non-null chatId, with visitorId
        // passed along. A visitorId alone deletes no messages.
        if (chatId.isNotNull() || visitorId.isNotNull()) {
            chatId?.let { messageRepo.deleteMessages(it, visitorId) }
            return deletedCount
        }
        // Each pair captured before the delete has its messages removed. Pairs with a null chat id
        // are skipped.
        list.forEach { pair ->
            pair.first?.let { messageRepo.deleteMessages(it, pair.second) }
        }
        return deletedCount
    }

    /**
     * Deletes conversations, except the ones whose CHATID is in [exceptIds].
     * With an empty [exceptIds], the conversations are deleted by status.
     */
    override suspend fun clearConversationsExcept(exceptIds: List<String>): SalesIQResult<Boolean> {
        // Becomes true if any delete below removes at least one row.
        var isDeleted = false
        if (exceptIds.isEmpty()) {
            // An empty exceptIds deletes, along with their messages, every conversation whose
            // status is not 1, 6, 5 or 7.
            isDeleted = deleteConversations(statuses = arrayOf(1, 6, 5, 7)) > 0
            return SalesIQResult.success(isDeleted)
        }
        val list = ArrayList<Pair<String?, String?>>()
        // Only conversations with status 2, 4 or 3 are candidates. All other statuses are kept,
        // even when their ids are not in exceptIds.
        queryChatIds("SELECT CHATID, VISITORID FROM SIQ_CONVERSATIONS WHERE (STATUS = '2' OR STATUS = '4' OR STATUS = '3')", list)
        // Matching uses CHATID only, so a row with a null chat id is never excepted.
        list.removeAll { pair -> exceptIds.contains(pair.first) }
        for ((chatId, visitorId) in list) {
            // The delete runs before the OR, so every remaining pair is deleted even after an
            // earlier success.
            isDeleted = deleteConversations(chatId, visitorId) > 0 || isDeleted
        }
        return SalesIQResult.success(isDeleted)
    }

    /**
     * Runs a raw SELECT query on SIQ_CONVERSATIONS and appends (CHATID, VISITORID) pairs.
     */
    private fun queryChatIds(query: String, result: ArrayList<Pair<String?, String?>>) {
        val cursor: Cursor =
            ChatProvider.executeRawQuery(query)
        // moveToFirst positions on the first row before the count check. The do-while then reads
        // each row until moveToNext reaches the end. getColumnIndexOrThrow relies on both columns
        // being in the SELECT.
        cursor.moveToFirst()
        if (cursor.count.isGreaterThan(0)) {
            do {
                result.add(
                    cursor.getString(cursor.getColumnIndexOrThrow("CHATID")) to
                    cursor.getString(cursor.getColumnIndexOrThrow("VISITORID"))
                )
            } while (cursor.moveToNext())
        }
        cursor.close()
    }
    // endregion

    // region — Chat Timestamp

    /**
     * Returns the stored timestamp for [chatId] from the local DB.
     */
    override fun getChatTimestamp(chatId: String): SalesIQResult<Long> = localStore.getTimestamp(chatId)
    // endregion

    // region — Leave Conversation

    /**
     * Sends the conversation's question as a leave message. When the server answers with the
     * [ConversationClosedError] code, a new conversation is started instead.
     */
    override suspend fun leaveAsMissedConversation(
        chatId: String?, acknowledgementKey: String?, department: String?, visitorMessage: String?,
        prefilledData: String?
    ): SalesIQResult<LeaveMessageResponse> {
        val screenname  = visitorInfo.getScreenName()
        val visid       = visitorInfo.getVisitorWmsId()
        // A ReopenQuestion is preferred. A plain Question is used only when no ReopenQuestion is
        // found, and each lookup takes the first item of the first emission.
        val question = chatRepo.getMessages(acknowledgementKey, chatId, Message.MessageType.ReopenQuestion).data?.first()?.firstOrNull()
            ?: chatRepo.getMessages(acknowledgementKey, chatId, Message.MessageType.Question).data?.first()?.firstOrNull()
        val messageId = question?.messageId
        // Missing visitor values or message id fail without a network call. The error lists only
        // the null or empty fields.
        if (screenname == null || visid == null || messageId.isNullOrEmpty()) {
            ChatPrefs.clear()
            return SalesIQResult.failure(Throwable("The following variable(s) must not be null for /leavemessage: " +
                formatMissingFields(listOf(screenname to "screenName", visid to "visitorWmsId", question?.messageId to "messageId"))))
        }
        // Extras are always serialized here, even when empty, unlike the open flow, which sends
        // null in that case.
        val response = chatApi.leaveMessage(
            screenname, messageId, visid, visitorInfo.getName(),
            visitorInfo.getEmail(), visitorInfo.getPhone(), visitorInfo.getOsVersion(),
            visitorInfo.getDeviceName(), prefilledData, gson.toJson(settings.getExtras()),
            visitorMessage, department, acknowledgementKey
        )
        // Unless the server supplies a chat id, the result reports the chat id that was passed in.
        var isNewConversationStarted = false
        var resultChatId: String? = chatId
        // A successful body moves the local conversation to the returned ids, and its chat id
        // becomes the result.
        if (response.isSuccess) {
            val conversation = response.data
            if (conversation != null) {
                handleLeaveMessage(conversation)
                resultChatId = conversation.chatId
            }
            ChatPrefs.clear()
        } else {
            val error = response.error ?: SalesIQResponse.Error(
                error = SalesIQResponse.Error.ErrorResponse(SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null"))
            )
            // On the closed-conversation code, the row for this acknowledgement key is renamed to
            // "temp_chid" and reloaded by that id. A new conversation is then opened with the
            // chat's attender values and both flags false.
            if (error.code == ConversationClosedError().code) {
                val values = ContentValues()
                values.put("CHATID", "temp_chid")
                application.contentResolver?.update(
                    ChatContract.Conversations.CONTENT_URI, values, "CONVID=?", arrayOf(acknowledgementKey)
                )
                val chat = LiveChatUtil.getChat("temp_chid")
                if (chat != null) {
                    val result = startConversationInternal(
                        acknowledgementKey, department, false, false, chat.attenderEmail, chat.attenderid, prefilledData
                    )
                    if (result.isSuccess) {
                        // The flag is set on any successful reopen, even when it returns no chat
                        // id. In that case the previous id is kept.
                        result.data?.let { resultChatId = it }
                        isNewConversationStarted = true
                    }
                }
            }
            // startConversationInternal has already cleared ChatPrefs on that path. This clear
            // also covers the other error codes.
            ChatPrefs.clear()
        }
        val leaveMessageResponse = LeaveMessageResponse(resultChatId, isNewConversationStarted, response.isSuccess)
        // A successful leave returns success. A failed leave followed by a successful reopen also
        // returns success, with the new-conversation flag set. Otherwise the response's throwable,
        // or a generic one, is returned as the failure.
        return if (!isNewConversationStarted && !response.isSuccess) {
            SalesIQResult.failure(response.error?.throwable ?: Throwable("Leave message failed and cause is null"))
        } else {
            SalesIQResult.success(leaveMessageResponse)
        }
    }

    /**
     * Adds a missed-chat info message and moves the local conversation to the ids
     * returned by the server.
     */
    private suspend fun handleLeaveMessage(conversation: ConversationResponse?) {
        if (conversation == null) return
        Mutexes.Conversations.mutex.withLock {
            // Without a local chat for the acknowledgement key, nothing is written, not even the
            // info message.
            val chat = LiveChatUtil.getChatFromConvID(conversation.acknowledgementKey) ?: return@withLock
            val time = TimeUtil.getServerTime() + 700
            val chatId = conversation.chatId
            if (chatId != null) {
                // The MISSED_CHAT info message is inserted only when the response has a chat id.
                // It uses the same computed time for every time field, and its status is Sent.
                chatRepo.insertMessage(
                    MessageEntity(
                        conversation.acknowledgementKey, conversation.id, chatId, null, null,
                        Message.MessageType.InfoMessage.stringValue, Message.MessageStatus.Sent.ordinal,
                        time.toString(), time.toString(),
                        gson.toJson(MessageResponse.Message(null, null, null, null, null, "MISSED_CHAT")),
                        null, null, null, null, null, false, null, null, null,
                        MessageEntity.Time(time, time, -1L)
                    ),
                    true
                )
            }
            chatRepo.updateIds(
                null, conversation.acknowledgementKey, conversation.id, conversation.chatId, conversation.wmsChatId
            )
            // The update is matched by the chat's old chid, so it must run before chat.chid is
            // replaced a few lines below.
            val values = ContentValues()
            values.put("CHATID", conversation.chatId)
            values.put("RCHATID", conversation.wmsChatId)
            application.contentResolver?.update(
                ChatContract.Conversations.CONTENT_URI, values, "CHATID=?", arrayOf(chat.chid)
            )
            conversation.referenceId?.let { chat.visitid = it }
            chat.visitorid = conversation.id
            // The in-memory chat gets status 3 and the new ids, and then
            // ChatProvider.syncConversation writes it.
            chat.status = 3
            chat.chid = conversation.chatId
            ChatProvider.syncConversation(chat)
            chatRepo.updateMessageStatus(conversation.id, Message.MessageType.Question, Message.MessageStatus.Sent)
        }
    }
    // endregion

    // region — Clear Joined Conversations

    override fun clearJoinedConversations(): SalesIQResult<Unit> {
        // Emptying this set makes joinConversation call the server again for conversations it had
        // already joined.
        settings.getJoinedConversations().clear()
        return SalesIQResult.success(Unit)
    }
    // endregion

    override suspend fun updateUnreadCount(chatId: String?, unreadCount: Int?): SalesIQResult<Unit> =
        localStore.updateConversation(chatId, unreadCount = unreadCount)

    // region — Join Conversation

    /**
     * Joins an existing conversation identified by [conversationId].
     * Skips the network call if the conversation was already joined in this session.
     */
    override suspend fun joinConversation(chatId: String?, conversationId: String): SalesIQResult<Unit> {
        val screenname = visitorInfo.getScreenName()
        val visid      = visitorInfo.getVisitorWmsId()
        val sessionid  = visitorInfo.getSessionId()
        // The joined check comes first and takes precedence: an already-joined conversation fails
        // without an error report, even when visitor fields are missing.
        val isJoined   = settings.getJoinedConversations().contains(conversationId)
        if (screenname == null || visid == null || sessionid == null || isJoined) {
            return if (!isJoined) {
                val missingFields = formatMissingFields(listOf(screenname to "screenName", visid to "visitorWmsId", sessionid to "sessionId"))
                reportError(ErrorReport.JoinConversationValidationFailed(missingFields))
                SalesIQResult.failure(Throwable("The following variable(s) must not be null for /join: $missingFields"))
            } else SalesIQResult.failure(Throwable("Conversation already joined (ID: $conversationId)"))
        }
        // Only a successful join is remembered in the joined set. On failure, the error's code,
        // when present, is saved against conversationId.
        chatApi.join(screenname, conversationId, sessionid, visid).let { result ->
            if (result.isSuccess) settings.getJoinedConversations().add(conversationId)
            if (!result.isSuccess) {
                val error = result.error ?: SalesIQResponse.Error(
                    error = SalesIQResponse.Error.ErrorResponse(SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null"))
                )
                error.code?.let { localStore.setErrorCode(conversationId, it) }
            }
            return result.toSalesIQResult()
        }
    }
    // endregion

    // region — Update Conversation

    /**
     * Updates the stored timestamp of the conversation identified by [chatId].
     */
    override fun updateLastActivity(chatId: String, timestamp: Long): SalesIQResult<Unit> = localStore.updateLastActivity(chatId, timestamp)
    // endregion

    // region — Visitor Form

    /**
     * Stores the visitor detail requested by the visitor form's field in the conversation [chatId].
     */
    override fun updateVisitorForm(chatId: String): SalesIQResult<Unit> {
        // A missing form, field, meta or name gives the "Form is null" failure.
        val name = ChatPrefs.getVisitorForm()?.field?.meta?.name
        return if (name != null) {
            // The value comes from resolveVisitorValue, so an unknown field name stores null. The
            // store's own result is ignored, and success is always returned.
            localStore.updateVisitorForm(application.contentResolver, chatId, resolveVisitorValue(name))
            SalesIQResult.success()
        } else { SalesIQResult.failure(Throwable("Form is null")) }
    }
    // endregion
}
