/*
 * Drives socket events into the SDK and checks what lands in its content provider: operator
 * replies, bot messages, history batches, session changes and a read-elsewhere notice. setUp
 * clears two singletons, starts the backend and a push server attached to it, and writes the
 * visitor ids and push address. Only then does it start the SDK, whose listener connects, and it
 * ends by emptying the tables. Each test opens a chat through the SDK's repository and triggers an
 * event through the backend or with push.push. It then polls the provider with until while pumping
 * the main looper.
 */
package app.conversations.wms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import chat.conversations.ConversationsRepository
import com.google.gson.JsonParser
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
import requests.BotHandOffRequest
import sf.ConversationStatusTask
import stubs.backend.ChatBackend
import stubs.backend.startForSdk
import stubs.push.PushServer

/** Socket events from the stand-ins (the backend acting as the operator, and its push socket), through the SDK's listener. */
@RunWith(RobolectricTestRunner::class)
class WmsConversationsEventsHandlerTest {

    private lateinit var backend: ChatBackend
    private lateinit var push: PushServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Both singletons keep the first Application; each Robolectric test has its own.
        listOf(WmsConversationsEventsHandler::class.java to "instance", ConversationsRepository::class.java to "_instance")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        backend = ChatBackend().startForSdk("shop")
        push = PushServer().start().attach(backend)
        // These preferences are committed before the provider starts below, so the listener finds
        // the push address and visitor ids when it connects.
        app.getSharedPreferences(ApiEndpoints.PREFERENCES_NAME, 0).edit().putString("visitor_wms_id", "w1").putString("app_id", "app")
            .putString("visitor_id", "w1").putString(WmsEventsListener.PUSH_ADDRESS_KEY, push.address).commit()
        // The SDK starts (Robolectric starts no manifest provider by itself): its listener connects to the push socket.
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        // Setup waits for exactly one connected client, so events pushed by the tests have a
        // receiver. until gives up silently after 10 s.
        until { push.clientCount == 1 }
        // The SDK's database outlives a Robolectric test (its helper is static): start from empty tables.
        listOf(ChatContract.Conversations.CONTENT_URI, ChatContract.Messages.CONTENT_URI, ChatContract.PushNotifications.CONTENT_URI)
            .forEach { app.contentResolver.delete(it, null, null) }
    }

    @After
    fun tearDown() {
        // Shutdown runs in reverse of startup: listener, then push server, then backend.
        WmsEventsListener.stop()
        push.stop()
        backend.stop()
    }

    /** Runs the main looper until [done] holds (events arrive on the socket's thread), at most 10 s. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Each round idles the main looper before checking, so work posted from the socket thread
        // has run. On timeout the loop just ends and the following assertion fails instead.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /** A chat opened on the backend through the SDK's repository. */
    private fun openChat(ack: String): ChatBackend.Conversation {
        // A local chat and its question message are stored under temp_chid before
        // startConversation runs. The backend conversation is then found by its acknowledgement
        // key, and single fails if there is not exactly one.
        ChatProvider.syncConversation(SalesIQChat(ack, "temp_chid", null, 1L, 1))
        runBlocking {
            ChatRepository().insertMessage(MessageEntity(ack, null, "temp_chid", null, null, Message.MessageType.Question.stringValue,
                0, "q-$ack", null, "Hello", "w1", "Me", null, null, null, false, null, null, null, MessageEntity.Time(1L, 1L, -1L)))
            ConversationsRepository.getInstance(app).startConversation(ack, null, false, false, null, null, null)
        }
        return backend.conversations().single { it.acknowledgementKey == ack }
    }

    /**
     * Reads the given column of the first matching row as a string, or null when no row matches;
     * use closes the cursor.
     */
    private fun value(uri: android.net.Uri, column: String, selection: String, vararg args: String): String? =
        app.contentResolver.query(uri, arrayOf(column), selection, arrayOf(*args), null)!!.use { if (it.moveToFirst()) it.getString(0) else null }

    private fun chat(chatId: String, column: String) = value(ChatContract.Conversations.CONTENT_URI, column, "CHATID=?", chatId)

    /**
     * LAST_MESSAGE holds JSON; only its message field is returned, or null when the chat or the
     * field is absent.
     */
    private fun lastMessage(chatId: String) = chat(chatId, "LAST_MESSAGE")?.let { JsonParser.parseString(it).asJsonObject["message"]?.asString }

    private fun stored(messageId: String) = value(ChatContract.Messages.CONTENT_URI, "MESSAGE", "MESSAGE_ID=?", messageId)

    /**
     * Reads the stored chat, sets its unread count and writes it back, so a test starts from a
     * known nonzero count.
     */
    private fun setUnread(chatId: String, count: Int) = ChatProvider.syncConversation(LiveChatUtil.getChat(chatId)!!.apply { unreadCount = count })

    @Test
    fun operatorMessageIsStoredCountedAndNotified() {
        val conversation = openChat("ack1")
        backend.acceptChat(conversation.id, "op1", "Olivia")
        val reply = backend.postReply(conversation.id, "How can I help?")
        // Polling is on the unread count. The stored reply, the last message and the push
        // notification row are then read once each.
        until { chat(conversation.chatId, "UNREAD_COUNT") == "1" }
        assertEquals(
            listOf<Any?>("How can I help?", "1", "How can I help?", "How can I help?"),
            listOf(stored(reply.id), chat(conversation.chatId, "UNREAD_COUNT"), lastMessage(conversation.chatId),
                value(ChatContract.PushNotifications.CONTENT_URI, "MESSAGE", "CHATID=?", conversation.chatId))
        )
    }

    @Test
    fun botMessageIsStoredAsReadAndShownLast() {
        val conversation = openChat("ack2")
        // Starting at 2 unread means the final 0 shows the bot message reset the count rather than
        // leaving it unchanged.
        setUnread(conversation.chatId, 2)
        // The escaped dollar makes the sender the literal string $bot.
        push.push("botmessage", mapOf("chid" to conversation.chatId, "msgid" to "b1", "msg" to "I am a bot", "sender" to "\$bot",
            "dname" to "Bot", "time" to System.currentTimeMillis(), "is_bot" to true))
        until { lastMessage(conversation.chatId) == "I am a bot" }
        assertEquals(listOf<Any?>("I am a bot", "I am a bot", "0"),
            listOf(stored("b1"), lastMessage(conversation.chatId), chat(conversation.chatId, "UNREAD_COUNT")))
    }

    @Test
    fun historyBatchIsStored() {
        val conversation = openChat("ack3")
        val history = listOf("h1" to "Earlier question", "h2" to "Earlier answer").mapIndexed { i, (id, text) ->
            mapOf("msgid" to id, "msg" to text, "sender" to "op1", "dname" to "Olivia", "time" to 1000L + i)
        }
        // Both history messages arrive in one event marked as history, and the wait is for the
        // later one, h2.
        push.push("messages", mapOf("chid" to conversation.chatId, "history" to true, "messages" to history))
        until { stored("h2") != null }
        assertEquals(listOf("Earlier question", "Earlier answer"), listOf(stored("h1"), stored("h2")))
    }

    @Test
    fun sessionEventsUpdateTheConversation() {
        val conversation = openChat("ack4")
        val chatId = conversation.chatId
        backend.acceptChat(conversation.id, "op1", "Olivia")
        until { chat(chatId, "ATTENDER_NAME") == "Olivia" }
        val participant = listOf(chat(chatId, "ATTENDER_NAME"), chat(chatId, "ATTENDER_ID"))
        // The hand-off request goes to the backend, and the event it sends back raises the unread
        // count to 1. Each later step waits for one more.
        BotHandOffRequest(conversation.id, "sales", chatId) { _, _ -> }.execute()
        until { chat(chatId, "UNREAD_COUNT") == "1" }
        val transferred = chat(chatId, "UNREAD_COUNT")
        // ConversationStatusTask with true brings the count to 2, the value this test calls
        // missed.
        ConversationStatusTask(conversation.id, true).execute()
        until { chat(chatId, "UNREAD_COUNT") == "2" }
        val missed = chat(chatId, "UNREAD_COUNT")
        // A reopen session task is pushed directly over the socket and must raise the count to 3.
        push.push("session", mapOf("task" to "reopen", "chid" to chatId, "time" to System.currentTimeMillis(), "msg" to mapOf("text" to "Back")))
        until { chat(chatId, "UNREAD_COUNT") == "3" }
        assertEquals(listOf<Any?>(listOf("Olivia", "op1"), "1", "2", "3"),
            listOf(participant, transferred, missed, chat(chatId, "UNREAD_COUNT")))
    }

    @Test
    fun conversationReadElsewhereClearsItsBadge() {
        val conversation = openChat("ack5")
        setUnread(conversation.chatId, 3)
        // Collects the count extra of every badge broadcast; a -1 would mean a broadcast without
        // that extra.
        val badges = mutableListOf<Int>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { badges.add(intent.getIntExtra("count", -1)) }
        }, IntentFilter(LiveChatUtil.BADGE_ACTION))
        // The chat starts at 3 unread, so a single broadcast of 0 and a stored count of 0 show the
        // read-elsewhere event cleared it.
        push.push("conversationread", mapOf("chid" to conversation.chatId))
        until { badges.isNotEmpty() }
        assertEquals(listOf<Any?>("0", listOf(0)), listOf(chat(conversation.chatId, "UNREAD_COUNT"), badges))
    }
}
