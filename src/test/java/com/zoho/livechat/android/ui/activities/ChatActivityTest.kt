package com.zoho.livechat.android.ui.activities

import android.view.View
import android.widget.EditText
import app.imageviewer.MessagesUtil
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import config.DeviceConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sf.AppConfigSyncThread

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
}
