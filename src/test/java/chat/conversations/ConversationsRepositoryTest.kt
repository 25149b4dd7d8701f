/*
 * Tests the conversations repository against a stub chat backend under Robolectric. Each test
 * seeds a chat row and its question message through the content provider, calls the repository,
 * and then compares one list of expected values with one list of observed values. The observed
 * values come from the backend stub, the chat lookup helpers and raw provider queries. setUp runs
 * in a fixed order: reset the repository singleton, register the init provider, empty the tables,
 * start the backend, then write the visitor and session preferences the repository reads. Because
 * the asserts compare whole lists, a failure message shows every checked value at once.
 */
package chat.conversations

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.runBlocking
import messagecache.ChatRepository
import network.ApiEndpoints
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.ChatBackend
import stubs.backend.startForSdk
import usecases.GetStatusMessage

@RunWith(RobolectricTestRunner::class)
class ConversationsRepositoryTest {

    /**
     * A new stub per test, started in setUp and stopped in tearDown, so its conversations() and
     * errorReports hold only this test's traffic.
     */
    private lateinit var backend: ChatBackend
    /**
     * A getter, not a stored value, so each access goes through RuntimeEnvironment to the current
     * test's Application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Preferences file named by ApiEndpoints.PREFERENCES_NAME, opened in private mode (0); setUp
     * and the tests write the visitor and session keys here.
     */
    private val prefs get() = app.getSharedPreferences(ApiEndpoints.PREFERENCES_NAME, 0)
    /**
     * Looked up on each access, so once setUp has cleared the singleton field, the first access
     * builds an instance bound to this test's Application.
     */
    private val repository get() = ConversationsRepository.getInstance(app)

    @Before
    fun setUp() {
        // The repository keeps the first Application; each Robolectric test has its own.
        ConversationsRepository::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Registered before the table deletes and the backend start, which go through this test's
        // content resolver and context.
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        // The SDK's database outlives a Robolectric test (its helper is static): start from empty tables.
        listOf(ChatContract.Conversations.CONTENT_URI, ChatContract.Messages.CONTENT_URI, ChatContract.PushNotifications.CONTENT_URI)
            .forEach { app.contentResolver.delete(it, null, null) }
        backend = ChatBackend().startForSdk("shop")
        // commit, not apply, so the values are stored before the first repository call; session id
        // s1 is what the join test expects to find in joinedSessions.
        prefs.edit().putString("visitor_wms_id", "w1").putString("app_id", "app").putString("session_id", "s1").commit()
    }

    @After
    fun tearDown() = backend.stop()

    /** A chat as the chat screen leaves it before it opens: a row under [chatId] and its question. */
    private fun localChat(ack: String, chatId: String = "temp_chid", status: Int = 1, question: String = "Hello"): SalesIQChat {
        // Timestamp 1 and the given status; the clear test labels status 1 as waiting, 2 as open
        // and 3 as missed.
        val chat = SalesIQChat(ack, chatId, null, 1L, status)
        ChatProvider.syncConversation(chat)
        // The question's message id is "q-" plus the ack, for example q-ack1, which tests later
        // query to read its STATUS; runBlocking is needed because insertMessage suspends.
        runBlocking { ChatRepository().insertMessage(message(ack, chatId, "q-$ack", question, Message.MessageType.Question)) }
        return chat
    }

    /**
     * A visitor message named Me in Sending status with fixed times 1, 1 and -1; ack may be null.
     */
    private fun message(ack: String?, chatId: String, id: String, text: String, type: Message.MessageType = Message.MessageType.Text) =
        MessageEntity(ack, null, chatId, null, null, type.stringValue, Message.MessageStatus.Sending.ordinal, id, null, text,
            "visitor", "Me", null, null, null, false, null, null, null, MessageEntity.Time(1L, 1L, -1L))

    /**
     * Returns the first matching row's column as text, or null when no row matches; use closes the
     * cursor, and !! fails the test if the provider returns no cursor. Numeric columns come back
     * as strings, hence the toInt and toLong calls at the call sites.
     */
    private fun column(uri: android.net.Uri, column: String, selection: String, vararg args: String): String? =
        app.contentResolver.query(uri, arrayOf(column), selection, arrayOf(*args), null)!!.use { if (it.moveToFirst()) it.getString(0) else null }

    @Test
    fun startConversationOpensItOnTheServerAndTakesItsIds() {
        // Seeds chat ack1 under temp_chid with question Hello; the receiver registered next
        // records the event extra of every chat broadcast.
        localChat("ack1")
        val events = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { events.add(intent.getStringExtra("event")) }
        }, IntentFilter(LiveChatUtil.CHAT_EVENT_ACTION))

        val result = runBlocking { repository.startConversation("ack1", null, false, false, null, null, null) }
        // LocalBroadcastManager delivers on the main looper, so the looper is drained before
        // events is read.
        shadowOf(Looper.getMainLooper()).idle()

        // single() also asserts that exactly one conversation reached the stub.
        val opened = backend.conversations().single()
        val chat = LiveChatUtil.getChatFromConvID("ack1")!!
        // Expected: success; the question text is the first message on the server; the server's
        // chat id and conversation id are copied into chid and visitorid; status stays 1; the
        // question is marked Sent; and exactly one CHAT_OPEN event arrives.
        assertEquals(
            listOf<Any?>(true, "Hello", opened.chatId, opened.id, 1, Message.MessageStatus.Sent.ordinal, listOf("CHAT_OPEN")),
            listOf(result.isSuccess, opened.messages.first().text, chat.chid, chat.visitorid, chat.status,
                column(ChatContract.Messages.CONTENT_URI, "STATUS", "MESSAGE_ID=?", "q-ack1")?.toInt(), events)
        )
    }

    @Test
    fun startFailuresAreReportedOrMarkTheQuestionFailed() {
        localChat("ack2")
        // Without visitor_wms_id the start fails validation, and an error report naming that field
        // reaches the stub.
        prefs.edit().remove("visitor_wms_id").commit()
        val invalid = runBlocking { repository.startConversation("ack2", null, false, false, null, null, null) }
        prefs.edit().putString("visitor_wms_id", "w1").commit()
        // With the preference restored but the stub stopped, the second attempt cannot connect,
        // and the question is expected to end in Failure status.
        backend.stop()
        val unreachable = runBlocking { repository.startConversation("ack2", null, false, false, null, null, null) }

        // single() shows the unreachable attempt added no report, since the stub was already down.
        val report = backend.errorReports.single()
        assertEquals(
            listOf<Any?>(false, "open_conversation_validation_failed", true, false, Message.MessageStatus.Failure.ordinal),
            listOf(invalid.isSuccess, report.type, report.message!!.endsWith(": visitorWmsId."), unreachable.isSuccess,
                column(ChatContract.Messages.CONTENT_URI, "STATUS", "MESSAGE_ID=?", "q-ack2")?.toInt())
        )
    }

    @Test
    fun leaveMessageOnAMissedChatAndOnAClosedOne() {
        localChat("ack3")
        // The chat id comes first, then the ack; the chat is still under temp_chid, so the stub is
        // expected to hold one missed conversation carrying the left message, with the local chat
        // taking its chat id and status 3.
        val left = runBlocking { repository.leaveAsMissedConversation("temp_chid", "ack3", null, "Call me back", null) }.data!!
        val missed = backend.conversations().single()
        val chat = LiveChatUtil.getChatFromConvID("ack3")!!
        assertEquals(
            listOf<Any?>(missed.chatId, false, true, "missed", "Call me back", missed.chatId, 3),
            listOf(left.chatId, left.isNewConversationStarted, left.isSuccess, missed.state, missed.leftMessage, chat.chid, chat.status)
        )
        // The info message stored for the missed chat holds JSON in its MESSAGE column; only its
        // mode field is checked.
        assertEquals("MISSED_CHAT", column(ChatContract.Messages.CONTENT_URI, "MESSAGE", "CHAT_ID=? AND MESSAGE_TYPE=?",
            missed.chatId, Message.MessageType.InfoMessage.stringValue)?.let { com.google.gson.JsonParser.parseString(it).asJsonObject["mode"].asString })

        // A conversation the operator has closed meanwhile: the left message opens a new one instead.
        localChat("ack6")
        runBlocking { repository.startConversation("ack6", null, false, false, null, null, null) }
        val closed = backend.conversations().last()
        // Ending it on the stub leaves the local chat pointing at the closed conversation's chat
        // id.
        backend.endChat(closed.id)
        val restarted = runBlocking { repository.leaveAsMissedConversation(closed.chatId, "ack6", null, "Still there?", null) }.data!!
        val reopened = backend.conversations().last()
        // Expected: a new conversation is started, isSuccess is false, and both the result and the
        // local chat move to the new conversation, which is waiting.
        assertEquals(listOf<Any?>(true, false, reopened.chatId, "waiting", reopened.chatId),
            listOf(restarted.isNewConversationStarted, restarted.isSuccess, restarted.chatId, reopened.state,
                LiveChatUtil.getChatFromConvID("ack6")?.chid))
    }

    @Test
    fun joinOncePerSessionAndKeepTheErrorCode() {
        localChat("ack4")
        runBlocking { repository.startConversation("ack4", null, false, false, null, null, null) }
        val conversation = backend.conversations().single()
        val first = runBlocking { repository.joinConversation(conversation.chatId, conversation.id) }
        val again = runBlocking { repository.joinConversation(conversation.chatId, conversation.id) }
        // Passing the ack where the conversation id belongs is expected to fail and store the
        // stub's INVALID_CONVERSATION_ID in the chat row's ERROR_CODE.
        val unknown = runBlocking { repository.joinConversation(conversation.chatId, "ack4") }
        // Clearing the joined set allows the same join again, so joinedSessions records s1 twice:
        // once for the first join and once after the clear, while the repeated join adds nothing.
        repository.clearJoinedConversations()
        val afterClear = runBlocking { repository.joinConversation(conversation.chatId, conversation.id) }
        assertEquals(
            listOf<Any?>(true, false, false, listOf("s1", "s1"), ChatBackend.INVALID_CONVERSATION_ID.toString(), true),
            listOf(first.isSuccess, again.isSuccess, unknown.isSuccess, conversation.joinedSessions.toList(),
                column(ChatContract.Conversations.CONTENT_URI, "ERROR_CODE", "CONVID=?", "ack4"), afterClear.isSuccess)
        )
    }

    @Test
    fun clearConversationsExceptTheGivenOnes() {
        // c1 is kept and c2 (status 3) is expected to go with its messages, while c3 (status 1)
        // stays; the empty list then removes c1 too, and c3 still stays.
        localChat("open", "c1", status = 2)
        localChat("missed", "c2", status = 3)
        localChat("waiting", "c3", status = 1)
        val cleared = runBlocking { repository.clearConversationsExcept(listOf("c1")) }.data
        val chatsLeft = listOf("c1", "c2", "c3").map { LiveChatUtil.getChat(it) != null }
        val messagesLeft = listOf("c1", "c2").map { column(ChatContract.Messages.CONTENT_URI, "MESSAGE_ID", "CHAT_ID=?", it) != null }
        val clearedAll = runBlocking { repository.clearConversationsExcept(emptyList()) }.data
        assertEquals(
            listOf<Any?>(true, listOf(true, false, true), listOf(true, false), true, listOf(false, true)),
            listOf(cleared, chatsLeft, messagesLeft, clearedAll, listOf("c1", "c3").map { LiveChatUtil.getChat(it) != null })
        )
    }

    @Test
    fun storedDetailsOfAConversation() {
        localChat("ack5", "c5", question = "Where is my order?")
        // The visitor_form JSON names visitor_email as a field, and updateVisitorForm is expected
        // to copy that preference's value into the VISITOR_FORM column.
        prefs.edit().putString("visitor_email", "v@example.com").putString("visitor_form", """{"field":{"meta":{"name":"visitor_email"}}}""").commit()
        runBlocking { repository.updateUnreadCount("c5", 4) }
        // getChatTimestamp and the raw TIMESTAMP column are both expected to give 1234.
        repository.updateLastActivity("c5", 1234L)
        repository.updateVisitorForm("c5")
        // Read before waiting_message is set, so the expected text is the
        // operator_waiting_response string resource.
        val defaultText = repository.getStatusMessage("c5", GetStatusMessage.ChatMessageType.WaitingMessage).data
        prefs.edit().putString("waiting_message", "An operator of %department% answers soon").commit()
        // The %department% placeholder is expected to take the chat's departmentName, Sales,
        // stored here through syncConversation.
        ChatProvider.syncConversation(LiveChatUtil.getChat("c5")!!.apply { departmentName = "Sales" })
        assertEquals(
            listOf<Any?>(4, 1234L, 1234L, "v@example.com", app.getString(R.string.operator_waiting_response),
                "An operator of Sales answers soon", "Where is my order?"),
            listOf(LiveChatUtil.getChat("c5")!!.unreadCount, repository.getChatTimestamp("c5").data,
                column(ChatContract.Conversations.CONTENT_URI, "TIMESTAMP", "CHATID=?", "c5")?.toLong(),
                column(ChatContract.Conversations.CONTENT_URI, "VISITOR_FORM", "CHATID=?", "c5"), defaultText,
                repository.getStatusMessage("c5", GetStatusMessage.ChatMessageType.WaitingMessage).data,
                runBlocking { repository.getQuestion("ack5") }?.message)
        )
    }
}
