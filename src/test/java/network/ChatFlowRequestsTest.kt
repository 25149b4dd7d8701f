/*
 * Drives the SDK's request classes over HTTP against the in-memory ChatBackend and checks both
 * their replies and the state the backend records. Each test gets a fresh backend in setUp, which
 * also writes its base URL into the SDK's preferences, and stops it in tearDown. The open helper
 * opens a conversation with question Hello? under a given acknowledgement key; tests then fetch
 * the backend's record by the returned id. Thread-based tasks are started and joined, so their
 * requests finish before the assertions, and refusals are observed through the listener, which
 * records them as text lines in reports.
 */
package network

import calls.AudioCallTask
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.data.remote.responses.toSalesIQResult
import com.zoho.livechat.android.provider.MobilistenInitProvider
import errors.ConversationClosedError
import kotlinx.coroutines.runBlocking
import listeners.MessageSendListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import remote.LiveChatApi
import stubs.backend.ChatBackend
import stubs.backend.startForSdk
import tasks.SendMessageThread
import java.util.Hashtable

@RunWith(RobolectricTestRunner::class)
class ChatFlowRequestsTest {

    /**
     * Assigned in setUp, so every test works on its own backend and conversation ids.
     */
    private lateinit var backend: ChatBackend
    private val api = LiveChatApi()
    private val reports = mutableListOf<String>()
    /**
     * Each failure or status check is recorded as one line of kind, chat id and message id, so a
     * test can compare the whole list in order; sent-message callbacks are ignored.
     */
    private val listener = object : MessageSendListener {
        override fun markMessageFailed(chatId: String, messageId: String) { reports.add("failed $chatId $messageId") }
        override fun onChatStatusCheck(chatId: String, messageId: String) { reports.add("check $chatId $messageId") }
        override fun onSendMessage(text: String, trimmed: Boolean) {}
    }

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        backend = ChatBackend().startForSdk()
    }

    @After
    fun tearDown() = backend.stop()

    private fun open(ack: String) = runBlocking {
        api.open("screen", "app", "v1", "Hello?", ack, "q1", "dept1", true, false, false, "s1", "15", "Pixel",
            "Ann", null, null, null, null, null, null, null, null, "chat")
    }

    private fun chatOf(conversation: ChatBackend.Conversation) = SalesIQChat(conversation.acknowledgementKey, conversation.chatId, conversation.id, 0L, 2)

    @Test
    fun openJoinAndLeaveMessage() {
        val opened = open("ack1").data!!
        val conversation = backend.conversation(opened.id!!)!!
        // The backend's position is the number of waiting conversations with a smaller id plus
        // one; with no earlier conversation that gives 1.
        assertEquals(listOf(conversation.chatId, "ack1", "dept1", 1L), listOf(opened.chatId, opened.acknowledgementKey, opened.department?.id, opened.currentPosition))
        assertEquals("Hello?", conversation.messages.single().text)
        // The backend's join appends the session id to joinedSessions and refuses only an ended
        // conversation.
        assertTrue(runBlocking { api.join("screen", opened.id, "s9", "v1") }.toSalesIQResult().isSuccess)
        assertEquals(listOf("s9"), conversation.joinedSessions)
        // a message left on a missed chat keeps its ids; on a closed one it is refused with the closed code
        val left = runBlocking { api.leaveMessage("screen", "q1", "v1", null, null, null, null, null, null, null, "Call me", null, "ack1") }
        assertEquals(opened.chatId to "missed", left.data?.chatId to conversation.state)
        // Opens a second conversation under ack2 and ends it from the operator side, so the next
        // message left under ack2 finds an ended conversation and the backend answers 409 with its
        // CONVERSATION_CLOSED code.
        backend.conversation(open("ack2").data!!.id!!)!!.let { backend.endChat(it.id) }
        val refused = runBlocking { api.leaveMessage("screen", "q2", "v1", null, null, null, null, null, null, null, "Hi", null, "ack2") }
        assertEquals(false to ConversationClosedError().code, refused.isSuccess to refused.error?.code)
    }

    @Test
    fun openWithoutQuestionIsRefused() {
        val response = runBlocking {
            api.open("screen", "app", "v1", null, "ack1", "q1", null, true, false, false, null, null, null,
                null, null, null, null, null, null, null, null, null, null)
        }
        // The question is null, so the backend's open lists it as missing and answers 400 before
        // creating anything, which is why no conversation exists afterwards.
        assertEquals(false to 400, response.isSuccess to response.error?.code)
        assertTrue(backend.conversations().isEmpty())
    }

    @Test
    fun messagesReachTheConversationAndRefusalsTheListener() {
        val conversation = backend.conversation(open("ack1").data!!.id!!)!!
        val chat = chatOf(conversation)
        SendMessageThread(chat, "avuid", "-", "m1").apply {
            // The backend stores the params' type skip as the message type and keeps m1 as the
            // client id; the text - is stored as sent.
            setParams(Hashtable(mapOf("type" to "skip", "value" to "-")))
            setListener(listener)
            start(); join()
        }
        val stored = conversation.messages.last()
        assertEquals(listOf("m1", "-", "skip"), listOf(stored.clientId, stored.text, stored.type))
        // No conversation has id missing, so the backend answers 404; the listener is expected to
        // mark the message failed under chat id chatX.
        SendMessageThread(SalesIQChat("ack", "chatX", "missing", 0L, 2), "avuid", "Hi", "m2").apply { setListener(listener); start(); join() }
        backend.endChat(conversation.id)
        // After endChat the backend refuses messages with the closed code, and the listener is
        // expected to get a status check rather than a failure.
        SendMessageThread(chat, "avuid", "Hi", "m3").apply { setListener(listener); start(); join() }
        assertEquals(listOf("failed chatX m2", "check ${conversation.chatId} m3"), reports)
    }

    @Test
    fun audioCallNeedsAnOperator() {
        val conversation = backend.conversation(open("ack1").data!!.id!!)!!
        // While the conversation is waiting, the backend refuses calls because they need state
        // connected; after acceptChat the same task stores a call_request whose text is the
        // department Sales.
        AudioCallTask(chatOf(conversation), "avuid", "Sales", "v1").apply { setListener(listener); start(); join() }
        backend.acceptChat(conversation.id, "op1", "Ann")
        AudioCallTask(chatOf(conversation), "avuid", "Sales", "v1").apply { setListener(listener); start(); join() }
        assertEquals("call_request" to "Sales", conversation.messages.last().type to conversation.messages.last().text)
        // Only the first, refused, attempt reports, as a status check; its message id is not
        // asserted.
        assertTrue(reports.single().startsWith("check ${conversation.chatId} "))
    }
}
