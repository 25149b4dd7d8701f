/*
 * Checks, under Robolectric, the local message store and the mappers between stored entities,
 * socket tables and domain messages, with no backend involved. Each test first sets up the SDK's
 * init provider, because the app and gson helpers read the application it exposes. The entity
 * helper builds rows that all share acknowledgement key ack-1 and chat id chat-1 and start in the
 * Sending status, so the repository can find them by either key. The first test depends on its
 * call order: ids are rewritten before the status update and before the lookup by server chat id.
 */
package messagecache

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import json.GsonProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mappers.MessageEntityMapper
import mappers.toMessage
import mappers.toMessageEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Hashtable

@RunWith(RobolectricTestRunner::class)
class MessageStorageTest {

    /** Robolectric does not start the manifest's providers the way the system does at process start. */
    @Before
    fun startInitProvider() {
        // The app getter below reads the application through a !!, so the provider has to be set
        // up before any test body runs.
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
    }

    private val app get() = MobilistenInitProvider.application()!!
    private val gson = GsonProvider.getGson()

    /**
     * The time argument is passed into MessageEntity.Time twice, and the test reads it back as
     * serverTime; status is stored as the Sending ordinal.
     */
    private fun entity(id: String, type: Message.MessageType, time: Long, text: String) = MessageEntity(
        "ack-1", null, "chat-1", null, null, type.stringValue, Message.MessageStatus.Sending.ordinal, id, null, text,
        "visitor", "Visitor", null, null, null, false, null, null, null, MessageEntity.Time(time, time, -1L)
    )

    @Test
    fun storedMessagesAreReadBackAndMappedToMessages() = runBlocking {
        val repository = ChatRepository()
        repository.insertMessage(entity("q1", Message.MessageType.Question, 100L, "Hello?"))
        repository.insertMessage(entity("m2", Message.MessageType.Text, 200L, "first"))
        // Same message id m2 as the previous insert; the later assertions expect the latest
        // message to read edited, so a repeated id is expected to replace the row rather than add
        // a second one.
        repository.insertMessage(entity("m2", Message.MessageType.Text, 200L, "edited"))

        // Looks up by acknowledgement key with no chat id; of the three inserts only q1 is a
        // Question, so the first emission of the flow is expected to be [q1].
        val questions = repository.getMessages("ack-1", null, Message.MessageType.Question).data!!.first()
        assertEquals(listOf("q1"), questions.map { it.messageId })
        // For chat-1, m2 at time 200 is newer than q1 at 100, and its text is read after the
        // replacement.
        val latest = repository.getLatestMessage("chat-1").data!!.toMessage(app, gson)
        assertEquals("edited", latest.message)
        assertEquals(Message.MessageType.Text, latest.messageType)
        assertEquals(200L, latest.serverTime)
        assertTrue(repository.isMessageExists("chat-1", "m2").data!!)

        // The status update below addresses the question by visitor-9 instead of q1, and the
        // lookup after it uses server-chat with no acknowledgement key, so both depend on this
        // call having rewritten the question row.
        repository.updateIds(null, "ack-1", "visitor-9", "server-chat", "wms-9")
        repository.updateMessageStatus("visitor-9", Message.MessageType.Question, Message.MessageStatus.Sent)
        val question = repository.getMessages(null, "server-chat", Message.MessageType.Question).data!!.first().single()
        assertEquals(Message.MessageStatus.Sent, question.toMessage(app, gson).status)
        // No row has id gone, so the replacement is expected to fail.
        assertFalse(repository.replaceMessage(entity("gone", Message.MessageType.Text, 1L, "x"), question).isSuccess)
    }

    @Test
    fun socketTablesMapToEntities() = runBlocking {
        val table = Hashtable<String, Any>().apply {
            put("chid", "chat-1"); put("sender", "agent"); put("dname", "Agent"); put("time", 300L)
            put("msg", "Hi there"); put("meta", mapOf("typing_delay" to 5, "hide_input" to true))
        }
        val entity = MessageEntityMapper.toEntity(table, "m3")!!
        assertEquals("chat-1", entity.chatId)
        assertEquals("m3", entity.messageId)
        val message = entity.toMessage(app, gson)
        assertEquals("Hi there", message.message)
        assertEquals(5L, message.meta?.typingDelay)
        assertEquals(true, message.meta?.hideInput)
        assertNull(MessageEntityMapper.toEntity(Hashtable<String, Any>().apply { put("msg", "x") }, "m4"))

        val chat = SalesIQChat("ack-7", "local-7", "visitor-7", 1L, 2).apply { rchatid = "wms-7" }
        ChatProvider.syncConversation(chat)
        val info = Hashtable<String, Any?>().apply {
            put("r_chat_id", "wms-7"); put("msgid", "i1"); put("time", 400L)
            put("msg", mapOf("mode" to "CHAT_MONITOR_JOIN", "operation_user" to mapOf("name" to "Ann", "id" to "u1")))
        }
        val infoEntity = info.toMessageEntity("wms-7", chat)
        assertEquals("local-7", infoEntity.chatId)
        assertEquals("ack-7", infoEntity.acknowledgementKey)
        val infoMessage = infoEntity.toMessage(app, gson)
        assertEquals(Message.MessageType.InfoMessage, infoMessage.messageType)
        assertEquals(Message.InfoMessage.Mode.ChatMonitorJoin.value, infoMessage.infoMessage?.mode)
        assertEquals("Ann", infoMessage.infoMessage?.operationUser?.name)
    }

    @Test
    fun cardDataTakesAnObjectValueAndReadsAPlainRespondedValueAsNone() {
        val plain = gson.fromJson("""{"card_data":{"type":"text","value":"Yes","label":"Yes"}}""", Message.Meta::class.java)
        assertNull(plain.cardData!!.value)
        val map = gson.fromJson("""{"card_data":{"value":{"image":"i.png","latitude":1.5,"longitude":2}}}""", Message.Meta::class.java)
        assertEquals(1.5, map.cardData!!.value!!.latitude)
    }
}
