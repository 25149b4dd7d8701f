package com.zoho.livechat.android.ui.activities

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import app.conversations.wms.WmsEventsListener
import android.widget.EditText
import app.imageviewer.MessagesUtil
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import config.DeviceConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import sf.AppConfigSyncThread
import stubs.backend.ChatBackend
import stubs.push.PushServer

/** The chat screen as a host app opens it: stored messages listed, the composer sending to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest : ChatScreen() {

    @Before
    fun storeMessages() {
        store(message("m2", 200L, "Second"), message("m1", 100L, "First"))
    }

    @Test
    fun chatOpensWithItsStoredMessagesInOrder() {
        assertEquals(listOf("First", "Second"), listed())
    }

    @Test
    fun typedMessageIsSentAndListedButAnEmptyOneIsNot() {
        // without voice notes the send button stands for typed text only
        DeviceConfig.getPreferences()!!.edit().putString(AppConfigSyncThread.APP_CONFIG_KEY, """{"voice_message_enabled":false}""").commit()
        val input = activity.findViewById<EditText>(R.id.chat_message_edit_text)
        val send = activity.findViewById<View>(R.id.chat_send_button)
        input.setText("   ")
        idle()
        assertFalse(sendEnabled())
        send.performClick()
        idle()
        assertEquals(listOf("First", "Second"), listed())

        input.setText("Where is my order?")
        idle()
        assertTrue(sendEnabled())
        send.performClick()
        idle()
        assertEquals("Where is my order?", backend.conversation(chat.visitorid)!!.messages.last().text)
        assertEquals(listOf("First", "Second", "Where is my order?"), listed())
        assertEquals("", input.text.toString())
        val sent = runBlocking { MessagesUtil.chatMessagesUseCase.getMessagesByChat(chat.chid, null) }.data!!.last()
        assertEquals("Where is my order?" to Message.MessageStatus.Sent, sent.message to sent.status)
    }

    /** The device reports an internet connection (Robolectric's default network has none). */
    private fun online() {
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    /** Runs the main looper until [done] holds (pushed events arrive on the socket's thread), at most 10 s. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end && !done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun operatorReplyPostedOnTheBackendShowsInTheOpenChat() {
        val push = PushServer().start().attach(backend)
        try {
            // the SDK's push listener connects when it starts with the push address set
            DeviceConfig.getPreferences()!!.edit().putString(WmsEventsListener.PUSH_ADDRESS_KEY, push.address).commit()
            Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
            until { push.clientCount == 1 }
            assertEquals(listOf("First", "Second"), listed())
            backend.acceptChat(chat.visitorid, "op1", "Olivia")
            backend.postReply(chat.visitorid, "How can I help?")
            until { "How can I help?" in listed() }
            assertEquals("How can I help?", listed().last())
        } finally {
            WmsEventsListener.stop()
            push.stop()
        }
    }

    @Test
    fun failedMessageIsCopiedResentAndDeletedFromItsLongPressSheet() {
        store(message("f1", 300L, "Are you there?").copy(sender = chat.visitorid, status = Message.MessageStatus.Failure))
        online()
        fun sheetAction(id: Int) {
            rows().first { it.findViewById<android.widget.TextView>(R.id.siq_msg_text)?.text?.toString() == "Are you there?" }
                .findViewById<View>(R.id.siq_msg_text).performLongClick()
            ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
            idle()
        }
        sheetAction(R.id.copy_layout)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Are you there?", clipboard.primaryClip!!.getItemAt(0).text.toString())

        sheetAction(R.id.reply_layout)
        assertEquals("Are you there?", backend.conversation(chat.visitorid)!!.messages.last().text)
        val resent = runBlocking { MessagesUtil.chatMessagesUseCase.getMessagesByChat(chat.chid, null) }.data!!.single { it.id == "f1" }
        assertEquals(Message.MessageStatus.Sent, resent.status)

        sheetAction(R.id.delete_layout)
        assertEquals(listOf("First", "Second"), listed())
    }

    @Test
    fun draftSurvivesPauseAndResumeAndReopening() {
        val intent = Intent(MobilistenInitProvider.application(), ChatActivity::class.java).putExtra("chid", chat.chid).putExtra("convID", chat.convID)
        fun open() = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().also { idle() }
        val first = open()
        first.get().findViewById<EditText>(R.id.chat_message_edit_text).setText("Half a thought")
        first.pause().resume()
        idle()
        assertEquals("Half a thought", first.get().findViewById<EditText>(R.id.chat_message_edit_text).text.toString())
        first.pause().stop().destroy()
        assertEquals("Half a thought", open().get().findViewById<EditText>(R.id.chat_message_edit_text).text.toString())
    }

    @Test
    fun loadMoreFetchesOlderMessagesPageByPage() {
        backend.conversation(chat.visitorid)!!.messages
            .addAll((1..25).map { ChatBackend.StoredMessage("o$it", null, "operator", "text", "Old $it", it.toLong()) })
        fun loadMore() = rows().firstNotNullOfOrNull { it.findViewById<View>(R.id.text_load_more) }
        loadMore()!!.performClick()
        until { "Old 25" in listed() }
        assertEquals((6..25).map { "Old $it" } + listOf("First", "Second"), listed())
        loadMore()!!.performClick()
        until { "Old 1" in listed() }
        assertEquals((1..25).map { "Old $it" } + listOf("First", "Second"), listed())
        assertEquals(null, loadMore())
    }

    @Test
    fun tappedFileIsDownloadedThenOpened() {
        val file = backend.postFile(backend.acceptChat(chat.visitorid, "op1", "Olivia").id, "terms.pdf", "PDF!".toByteArray())
        store(message("file1", 300L, "terms.pdf").copy(messageType = Message.MessageType.File,
            attachment = Message.Attachment(size = 4, fileName = "terms.pdf", url = file.fileKey)))
        fun bubble() = rows().firstNotNullOf { it.findViewById<View>(R.id.attachmentBubble) }
        bubble().performClick()
        until { runBlocking { MessagesUtil.chatMessagesUseCase.getMessagesByChat(chat.chid, "file1") }.data!!.single().extras != null }
        bubble().performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", opened.action to opened.type)
        assertEquals("PDF!", activity.contentResolver.openInputStream(opened.data!!)!!.use { String(it.readBytes()) })
    }
}
