/*
 * Drives an open ChatActivity through live events and checks what the screen then shows and
 * stores. It builds on ChatScreen for the backend, the chat, the lazily launched activity and the
 * polling helpers. The setup turns voice messages off and attaches the SDK's event listener to a
 * push server before any test first touches activity. Events arrive in two ways: push() calls that
 * the SDK's listener turns into stored chat state, and event(), which sends a "receivelivechat"
 * local broadcast and idles the main looper. Handling runs on other threads, so each check polls
 * with waitFor before asserting on views, the toolbar or the stored chat.
 */
package com.zoho.livechat.android.ui.activities

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import config.DeviceConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import sf.AppConfigSyncThread

/**
 * Live events on the open chat screen, sent as the SDK's event path sends them: the push stand-in's events through the
 * SDK's listener, and the "receivelivechat" broadcasts the screen's receiver handles.
 */
@RunWith(RobolectricTestRunner::class)
class ChatLiveEventsTest : ChatScreen() {

    /**
     * Looked up again on each access, so it reflects messages the backend received since; it
     * throws if the backend has no conversation for the chat's visitor id.
     */
    private val conversation get() = backend.conversation(chat.visitorid)!!

    @Before
    fun textOnlyComposerWithPush() {
        // commit writes synchronously, so this config is in place before the activity is first
        // built.
        DeviceConfig.getPreferences()!!.edit().putString(AppConfigSyncThread.APP_CONFIG_KEY, """{"voice_message_enabled":false}""").commit()
        // This must run before the first access to activity, because connectPush resets the
        // broadcast manager singleton that the screen registers its receivers on.
        connectPush()
    }

    /** A "receivelivechat" broadcast [message] with [extras], as the SDK's event path sends it to the open screen. */
    private fun event(message: String, vararg extras: Pair<String, Any>) {
        val intent = Intent("receivelivechat").putExtra("message", message)
        // Booleans stay boolean extras and every other value becomes a string, so ("typing" to
        // true) arrives as a boolean while ids arrive as text.
        extras.forEach { (key, value) -> if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value.toString()) }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
        // LocalBroadcastManager delivers on the main looper, so the receiver only runs once the
        // looper is idled here.
        idle()
    }

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as not shown.
     */
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun operatorJoinsTypesAndEndsTheChat() {
        // Status 1 is stored before the bare activity access below launches the screen, so the
        // screen opens on a chat that is not yet accepted.
        ChatProvider.syncConversation(chat.apply { status = 1 })
        activity
        backend.acceptChat(conversation.id, "op1", "Olivia")
        // the accept alone makes the chat live and retitles the open screen
        waitFor { activity.supportActionBar!!.title.toString() == "Olivia" }
        // The accept that reached the SDK through the push server is stored as status 2 with the
        // operator's name.
        assertEquals(2 to "Olivia", LiveChatUtil.getChat(chat.chid)!!.let { it.status to it.attenderName })
        assertEquals("Olivia", activity.supportActionBar!!.title.toString())
        event("refreshchat", "chid" to chat.chid, "show_connected_to_banner" to true, "attender_name" to "Olivia")
        waitFor { shown(R.id.chat_connected_to_layout) }
        assertEquals("Olivia", text(R.id.chat_connected_to_name))
        assertEquals("Olivia", activity.supportActionBar!!.title.toString())

        val toolbar = activity.getToolbar()!!
        // Typing events name the chat by rchatid, the id that storeWmsChatId stored, not by chid.
        event("ontyping", "chid" to chat.rchatid!!, "typing" to true)
        waitFor { toolbar.subtitle != null }
        assertEquals(activity.getString(R.string.livechat_typing), toolbar.subtitle.toString())
        event("ontyping", "chid" to chat.rchatid!!, "typing" to false)
        waitFor { toolbar.subtitle == null }
        assertNull(toolbar.subtitle)

        activity.findViewById<EditText>(R.id.chat_message_edit_text).setText("Thanks, bye")
        activity.findViewById<View>(R.id.chat_send_button).performClick()
        // Two messages: the "Hello?" that opened the chat and the one just sent.
        waitFor { conversation.messages.size == 2 }
        backend.endChat(conversation.id)
        // stored as the SDK stores a chat the operator ended, then the screen is told
        ChatProvider.syncConversation(LiveChatUtil.getChat(chat.chid)!!.apply { status = 4 })
        event("refreshchat", "chid" to chat.chid, "endchat" to true)
        waitFor { shown(R.id.chat_reopen_layout) }
        // The composer and the end timer are hidden and only the reopen bar shows.
        assertEquals(listOf(false, true, false), listOf(R.id.chat_bottom_layout, R.id.chat_reopen_layout, R.id.chat_end_timer_layout).map { shown(it) })
    }

    @Test
    fun removedConversationShowsItsDialogAndClosesTheScreen() {
        activity
        // The conversation is removed from local storage first, so the validation event finds it
        // missing.
        ChatProvider.deleteConversation(activity.contentResolver, null, chat.chid, true, false)
        event("validate_conversation_for_deletion")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.mobilisten_conversation_unavailable), dialog.findViewById<TextView>(R.id.dialog_message_text)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun transferredChatShowsItsQueuePositionAndNewOperator() {
        activity
        val now = System.currentTimeMillis()
        // Both pushes carry the same time; the first stores the new operator and the second stores
        // queue position 3.
        push!!.push("session", mapOf("chid" to chat.chid, "task" to "transchat", "time" to now,
            "msg" to mapOf("operation_user" to mapOf("id" to "op2", "name" to "Bob"))))
        push!!.push("session", mapOf("chid" to chat.chid, "task" to "forwardsupport", "time" to now,
            "msg" to mapOf("current_position" to 3, "average_response_time" to 60)))
        waitFor { LiveChatUtil.getChat(chat.chid)!!.let { it.attenderName == "Bob" && it.queuePosition == 3L } }
        // The queue bar appears only after the waiting-timer push.
        push!!.push("waitingtimer", mapOf("chid" to chat.chid))
        waitFor { shown(R.id.chat_queue_layout) }
        // Position 3 is shown padded to two digits.
        assertEquals("03", text(R.id.chat_queue_position_text))
        assertEquals("Bob", activity.supportActionBar!!.title.toString())
    }

    @Test
    fun reconnectionSendsWhatWasLeftSending() {
        // The visitor's message is stored as still Sending before the screen is first built by
        // event() below.
        store(message("p1", 300L, "Still there?").copy(status = Message.MessageStatus.Sending, sender = chat.visitorid))
        online(internet = false)
        event("networkstatus")
        waitFor { shown(R.id.chat_network_status_layout) }
        // Offline, the backend holds only the opening message, because the pending one is not
        // sent.
        assertEquals(true to 1, shown(R.id.chat_network_status_layout) to conversation.messages.size)

        online()
        event("wmsconnect")
        // On the reconnect event the pending message is sent, which makes it the second message.
        waitFor { conversation.messages.size == 2 }
        assertEquals("Still there?", conversation.messages.last().text)
        assertEquals(false, shown(R.id.chat_network_status_layout))
    }
}
