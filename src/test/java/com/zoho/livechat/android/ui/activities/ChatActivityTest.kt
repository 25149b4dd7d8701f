package com.zoho.livechat.android.ui.activities

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import chat.ui.MediaMessageViewHolder
import com.zoho.livechat.android.n_2
import com.zoho.livechat.android.utils.VoiceNotePlayer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import app.conversations.wms.WmsEventsListener
import android.widget.EditText
import android.widget.TextView
import app.imageviewer.MessagesUtil
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.AttachmentUtils
import common.TimeUtil
import config.DeviceConfig
import java.time.Duration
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
import sf.AppConfigSyncThread
import stubs.backend.ChatBackend
import stubs.push.PushServer

/** The chat screen as a host app opens it: stored messages listed, the composer sending to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest : ChatScreen() {

    @Before
    fun storeMessages() {
        // "Second" is stored before "First" but has the later time. The list must order by time,
        // not by insertion.
        store(message("m2", 200L, "Second"), message("m1", 100L, "First"))
    }

    @Test
    fun chatOpensWithItsStoredMessagesInOrder() {
        assertEquals(listOf("First", "Second"), listed())
    }

    @Test
    fun typedMessageIsSentAndListedButAnEmptyOneIsNot() {
        // without voice notes the send button stands for typed text only
        // and the visitor as the SDK registered it
        DeviceConfig.getPreferences()!!.edit().putString(AppConfigSyncThread.APP_CONFIG_KEY, """{"voice_message_enabled":false}""")
            .putString("annon_id", "v-anon").commit()
        val input = activity.findViewById<EditText>(R.id.chat_message_edit_text)
        val send = activity.findViewById<View>(R.id.chat_send_button)
        // Whitespace alone counts as empty: send stays disabled, and tapping it lists nothing new.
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
        // A successful send clears the composer.
        assertEquals("", input.text.toString())
        // The local store must hold the message as Sent, not just the backend.
        val sent = runBlocking { MessagesUtil.chatMessagesUseCase.getMessagesByChat(chat.chid, null) }.data!!.last()
        assertEquals("Where is my order?" to Message.MessageStatus.Sent, sent.message to sent.status)
        // The first child of each text row is its bubble. Index 2 is the visitor's message, which
        // must sit further right than an earlier message's bubble.
        val bubbles = rows().filter { it.findViewById<View>(R.id.siq_msg_text) != null }.map { (it as ViewGroup).getChildAt(0) }
        assertTrue("the visitor's own message sits on the other side", bubbles[2].left > bubbles[0].left)
    }

    /** Another ChatActivity for [chat], as the host opens it. */
    private fun open() = Robolectric.buildActivity(ChatActivity::class.java,
        Intent(MobilistenInitProvider.application(), ChatActivity::class.java).putExtra("chid", chat.chid).putExtra("convID", chat.convID)
    ).setup().also { idle() }

    @Test
    fun operatorReplyPostedOnTheBackendShowsInTheOpenChat() {
        // The push server relays the backend's events to connected clients.
        val push = PushServer().start().attach(backend)
        try {
            // the SDK's push listener connects when it starts with the push address set
            DeviceConfig.getPreferences()!!.edit().putString(WmsEventsListener.PUSH_ADDRESS_KEY, push.address).commit()
            // Setting up the provider again makes the SDK start with the push address already
            // stored.
            Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
            // The test waits for the connection before the backend acts, so the reply is not sent
            // before anyone listens.
            waitFor { push.clientCount == 1 }
            assertEquals(listOf("First", "Second"), listed())
            backend.acceptChat(chat.visitorid, "op1", "Olivia")
            backend.postReply(chat.visitorid, "How can I help?")
            waitFor { "How can I help?" in listed() }
            assertEquals("How can I help?", listed().last())
        } finally {
            // Both the listener and the server are stopped even on failure, so no socket is left
            // to later tests.
            WmsEventsListener.stop()
            push.stop()
        }
    }

    @Test
    fun failedMessageIsCopiedResentAndDeletedFromItsLongPressSheet() {
        // A visitor message stored with Failure status, with a later time than both stored
        // messages.
        store(message("f1", 300L, "Are you there?").copy(sender = chat.visitorid, status = Message.MessageStatus.Failure))
        online()
        // Long-presses the bubble text of the failed message, then taps the given action in the
        // sheet that opens.
        fun sheetAction(id: Int) {
            rows().first { it.findViewById<TextView>(R.id.siq_msg_text)?.text?.toString() == "Are you there?" }
                .findViewById<View>(R.id.siq_msg_text).performLongClick()
            ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
            idle()
        }
        sheetAction(R.id.copy_layout)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Are you there?", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // In this sheet, reply_layout resends the failed message. It must reach the backend and be
        // stored as Sent.
        sheetAction(R.id.reply_layout)
        assertEquals("Are you there?", backend.conversation(chat.visitorid)!!.messages.last().text)
        val resent = runBlocking { MessagesUtil.chatMessagesUseCase.getMessagesByChat(chat.chid, null) }.data!!.single { it.id == "f1" }
        assertEquals(Message.MessageStatus.Sent, resent.status)

        sheetAction(R.id.delete_layout)
        // After delete, only the two stored messages remain.
        assertEquals(listOf("First", "Second"), listed())
    }

    @Test
    fun draftSurvivesPauseAndResumeAndReopening() {
        val first = open()
        // The draft is typed in one instance and must come back both after pause/resume and in a
        // new instance opened after this one is destroyed.
        first.get().findViewById<EditText>(R.id.chat_message_edit_text).setText("Half a thought")
        first.pause().resume()
        idle()
        assertEquals("Half a thought", first.get().findViewById<EditText>(R.id.chat_message_edit_text).text.toString())
        first.pause().stop().destroy()
        assertEquals("Half a thought", open().get().findViewById<EditText>(R.id.chat_message_edit_text).text.toString())
    }

    @Test
    fun loadMoreFetchesOlderMessagesPageByPage() {
        // Twenty-five older messages with times 1 to 25, all before "First" at 100.
        backend.conversation(chat.visitorid)!!.messages
            .addAll((1..25).map { ChatBackend.StoredMessage("o$it", null, "operator", "text", "Old $it", it.toLong()) })
        fun loadMore() = rows().firstNotNullOfOrNull { it.findViewById<View>(R.id.text_load_more) }
        loadMore()!!.performClick()
        waitFor { "Old 25" in listed() }
        // The first page brings the newest 20 of the 25 (6 to 25).
        assertEquals((6..25).map { "Old $it" } + listOf("First", "Second"), listed())
        loadMore()!!.performClick()
        waitFor { "Old 1" in listed() }
        // The second page brings the remaining 5. After that the load-more row disappears, so
        // loadMore() returns null.
        assertEquals((1..25).map { "Old $it" } + listOf("First", "Second"), listed())
        assertEquals(null, loadMore())
    }

    @Test
    fun tappedFileIsDownloadedThenOpened() {
        // The file is posted into the conversation the operator accepted, and its key becomes the
        // message's attachment url.
        val file = backend.postFile(backend.acceptChat(chat.visitorid, "op1", "Olivia").id, "terms.pdf", "PDF!".toByteArray())
        store(message("file1", 300L, "terms.pdf").copy(messageType = Message.MessageType.File,
            attachment = Message.Attachment(size = 4, fileName = "terms.pdf", url = file.fileKey)))
        fun bubble() = rows().firstNotNullOf { it.findViewById<View>(R.id.attachmentBubble) }
        bubble().performClick()
        // The first tap downloads the file. The test waits until the stored message gains extras.
        waitFor { runBlocking { MessagesUtil.chatMessagesUseCase.getMessagesByChat(chat.chid, "file1") }.data!!.single().extras != null }
        // FileProvider keeps the folders of the first Application it served; each Robolectric test has its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The second tap opens the downloaded file.
        bubble().performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", opened.action to opened.type)
        // The opened Uri must resolve through the content resolver to the downloaded bytes.
        assertEquals("PDF!", activity.contentResolver.openInputStream(opened.data!!)!!.use { String(it.readBytes()) })
    }

    @Test
    fun queueAndWaitingCountdownsShowForAWaitingChat() {
        // third in the queue, 60 s for each chat ahead: about 3 minutes to wait, counting down
        ChatProvider.syncConversation(chat.apply { status = 1; queuePosition = 3; queueStartTime = TimeUtil.getServerTime(); queueEndTime = 60 })
        val queued = open().get()
        // Reads "Estimated wait: MM[:SS] minutes" as seconds. For example, "03:00" gives 3 × 60 +
        // 0 = 180.
        fun waitShown() = Regex("""Estimated wait: (\d\d)(?::(\d\d))? minutes""")
            .matchEntire(queued.findViewById<TextView>(R.id.chat_queue_text).text)!!.groupValues.let { it[1].toInt() * 60 + (it[2].toIntOrNull() ?: 0) }
        // The layout is shown, and the position is padded to two digits: 3 shows as "03".
        assertEquals(View.VISIBLE to "03", queued.findViewById<View>(R.id.chat_queue_layout).visibility to queued.findViewById<TextView>(R.id.chat_queue_position_text).text.toString())
        val first = waitShown()
        // Three chats at 60 s each gives at most 180 s, so the first reading must fall between 120
        // and 180.
        assertTrue(first in 120..180)
        // Thirty seconds of main-looper time must take exactly 30 off the shown wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(first - 30, waitShown())

        // out of the queue, waiting up to 60 s for an operator: the chat's end counts down
        DeviceConfig.getPreferences()!!.edit().putLong("embed_waiting_time", 60).commit()
        // Position 0 takes the chat out of the queue, and the timer starts at the server's current
        // time with 60 s to run.
        ChatProvider.syncConversation(chat.apply { queuePosition = 0; waitingTimerStartTime = TimeUtil.getServerTime(); timerEndTime = 60 })
        val waiting = open().get()
        fun endShown() = waiting.findViewById<TextView>(R.id.chat_end_timer_text).text.toString().let { Regex("\\d+").find(it)!!.value.toInt() }
        assertEquals(View.VISIBLE, waiting.findViewById<View>(R.id.chat_end_timer_layout).visibility)
        val left = endShown()
        assertTrue(left in 1..60)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Ten seconds of looper time must take exactly 10 off the end timer.
        assertEquals(left - 10, endShown())
    }

    @Test
    fun voiceNoteIsRecordedAndSent() {
        shadowOf(MobilistenInitProvider.application()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // files go out with the chat's socket id, which the SDK stores when the chat opens
        ChatProvider.syncConversation(chat.apply { rchatid = backend.conversation(visitorid)!!.wmsChatId })
        val button = activity.findViewById<View>(R.id.chat_send_button)
        // A touch at (10, 10) on the send button. Down starts the recording and up ends it.
        fun touch(action: Int) = button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0))
        touch(MotionEvent.ACTION_DOWN)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.chat_recording_layout).visibility)
        // Robolectric's recorder writes nothing: the microphone's bytes go into the file it records to
        AttachmentUtils.fileCache.directory.listFiles()!!.single().writeText("voice")
        // The button is held for 1.5 s of main-looper time before release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        touch(MotionEvent.ACTION_UP)
        // The recording goes out as an "audio" message whose uploaded file holds the bytes written
        // above.
        waitFor { backend.conversation(chat.visitorid)!!.messages.last().type == "audio" }
        val sent = backend.conversation(chat.visitorid)!!.messages.last()
        assertEquals("voice", String(backend.file(sent.params["url"]!!)!!.bytes))
    }

    /** A voice row recycled for a message still sending while its clip plays on: the clip neither moves that row nor answers its tap. */
    @Test
    fun aRecycledVoiceRowLeavesTheClipItPlayed() {
        val clip = File(MobilistenInitProvider.application()!!.filesDir, "clip.m4a").apply { writeText("clip") }
        // Tells the media player shadow that the clip lasts 5000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.path), ShadowMediaPlayer.MediaInfo(5000, 0))
        val voice = message("clip", 300L, "").copy(messageType = Message.MessageType.Audio,
            attachment = Message.Attachment(size = 4, fileName = "clip.m4a", url = "clip"), extras = Message.Extras(clip.path, "clip.m4a", 4, 5000, "0:05"))
        // The message's extras point at the local clip, with "0:05" as its duration text.
        store(voice)
        val row = rows().first { it.findViewById<View>(n_2.C0) != null }
        // The tap starts the clip. Its url is kept to check that it keeps playing.
        row.findViewById<View>(n_2.A0).performClick()
        val url = VoiceNotePlayer.getPlayingUrl()
        assertTrue(VoiceNotePlayer.isPlaying(url))
        val holder = activity.findViewById<RecyclerView>(R.id.chat_recycler_view).getChildViewHolder(row) as MediaMessageViewHolder
        // The same holder is rebound to a different message, still Sending, with a "0:02" duration
        // text.
        holder.bind(chat, voice.copy(id = "note", status = Message.MessageStatus.Sending, extras = Message.Extras(mediaDurationText = "0:02")))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // After 300 ms of playback, the row still shows its new message's "0:02" rather than the
        // clip's progress.
        assertEquals("0:02", row.findViewById<TextView>(n_2.C0).text.toString())
        row.findViewById<View>(n_2.A0).performClick()
        // Tapping the rebound row must not touch the clip, which keeps playing.
        assertTrue(VoiceNotePlayer.isPlaying(url))
        // The playing clip is toggled with playOrPause before the test ends.
        VoiceNotePlayer.playOrPause(url, null, -1)
    }
}
