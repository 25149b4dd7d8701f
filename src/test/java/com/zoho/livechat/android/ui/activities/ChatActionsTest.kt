package com.zoho.livechat.android.ui.activities

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageType
import com.zoho.livechat.android.n_2
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import config.DeviceConfig
import fragments.FeedbackFragment
import json.GsonProvider
import listeners.ChatActionListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sf.AppConfigSyncThread
import java.io.File

/** What the visitor does on an open chat: send in each state, answer bot widgets, and the options menu's actions. */
@RunWith(RobolectricTestRunner::class)
class ChatActionsTest : ChatScreen() {

    /**
     * The backend's record of this chat, found by the visitor id. Every check on what was sent,
     * ended, rated or reopened reads it.
     */
    private val conversation get() = backend.conversation(chat.visitorid)!!

    @Before
    fun textOnlyComposerOnline() {
        // a device with internet (Robolectric's default network lacks the capability)
        online()
        // without voice notes the send button stands for typed text only
        DeviceConfig.getPreferences()!!.edit().putString(AppConfigSyncThread.APP_CONFIG_KEY, """{"voice_message_enabled":false}""").commit()
        // The question is stored with the chat. The ended-chat test later expects it to come back
        // as the toolbar title.
        chat.question = "Hello?"
        ChatProvider.syncConversation(chat)
    }

    private fun send(text: String) {
        // Idling after setText lets the composer react to the text before the click, for example
        // by enabling the send button.
        activity.findViewById<EditText>(R.id.chat_message_edit_text).setText(text)
        idle()
        activity.findViewById<View>(R.id.chat_send_button).performClick()
        idle()
    }

    /** Stores the chat in [status] and tells the screen, as the SDK does when the chat changes. */
    private fun changeChat(status: Int, change: (SalesIQChat) -> Unit = {}) {
        // Re-reads the stored chat, so fields written since the test began (such as status 2 after
        // a push accept) are kept. Only the status and the given change are applied on top.
        ChatProvider.syncConversation(LiveChatUtil.getChat(chat.chid)!!.also { it.status = status; change(it) })
        // The broadcast carries "refreshchat" and the chat id, and the open screen reloads this
        // chat on receiving it.
        LocalBroadcastManager.getInstance(MobilistenInitProvider.application()!!)
            .sendBroadcast(Intent("receivelivechat").putExtra("message", "refreshchat").putExtra("chid", chat.chid))
        idle()
    }

    private fun menuItem(id: Int) = activity.getToolbar()!!.menu.findItem(id)

    private fun choose(id: Int) {
        idle()
        // performIdentifierAction returns false when no item with that id is handled, so a missing
        // menu entry fails here instead of silently doing nothing.
        assertTrue(activity.getToolbar()!!.menu.performIdentifierAction(id, 0))
        idle()
    }

    /**
     * Always the newest dialog. Callers rely on the dialog they just opened being the latest one.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun press(which: Int) {
        dialog().getButton(which).performClick()
        idle()
    }

    /**
     * Depth-first search that returns the first EditText found, or null if the tree has none.
     */
    private fun firstEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstEditText(view.getChildAt(it)) }
        else -> null
    }

    /** Runs the main looper until [done] holds (requests answer on other threads), at most 10 s. */
    private fun until(done: () -> Boolean) {
        // Asserting again after waitFor makes a timeout fail the test instead of letting it go on
        // with the condition unmet.
        waitFor(done = done)
        assertTrue(done())
    }

    /** The screen as the list's answer listener (the rows that call these are not in the SDK). */
    private val screen get() = activity.supportFragmentManager.findFragmentById(R.id.mainContainer) as ChatActionListener

    /**
     * The view followed by all its descendants, parents before their children.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** The last view on screen (list rows and the sheets over it) showing [text]. */
    private fun shown(text: String): View {
        idle()
        // Takes the last match, so the newest list row, or a sheet drawn above the list, wins over
        // earlier rows with the same text.
        return all(activity.findViewById(android.R.id.content)).last { (it as? android.widget.TextView)?.text?.toString() == text }
    }

    /**
     * Starts a minute ahead of now, so each bot message is newer than anything the test sends.
     * Each call adds 1000 ms, so every bot message is also newer than the one before.
     */
    private var botTime = System.currentTimeMillis() + 60_000

    /** Stores a bot message of [type] (newest, so it shows its input) and returns its row. */
    private fun bot(type: MessageType, meta: String?, id: Int): View {
        botTime += 1000
        // The meta JSON is parsed with Gson into Message.Meta. A null meta stores the message with
        // no input card.
        store(message("w$botTime", botTime, "Choose").copy(messageType = type, meta = meta?.let { GsonProvider.getGson().fromJson(it, Message.Meta::class.java) }))
        // Waits until a row shows the view with [id], then returns the last such row, which is the
        // message just stored.
        until { rows().any { it.findViewById<View>(id)?.visibility == View.VISIBLE } }
        return rows().last { it.findViewById<View>(id)?.visibility == View.VISIBLE }
    }

    /**
     * Pairs the backend type with the text, for example ("question" to "Still waiting").
     */
    private fun lastSent() = conversation.messages.last().let { it.type to it.text }

    @Test
    fun sendButtonFollowsTheChatState() {
        // In the chat's starting state, a message goes to the backend as "text".
        send("Where is my order?")
        until { lastSent() == ("text" to "Where is my order?") }

        // In status 1, the same send goes out as a "question".
        changeChat(1)
        send("Still waiting")
        until { lastSent() == ("question" to "Still waiting") }

        // a missed chat: the composer gives way to reopen; the next message reopens the conversation with it
        conversation.state = "missed"
        changeChat(3)
        until { activity.findViewById<View>(R.id.chat_reopen_layout).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.chat_reopen_button).performClick()
        send("Back again")
        // Reopening sends the message as a question and moves the backend conversation back to
        // "waiting".
        until { conversation.state == "waiting" && lastSent() == ("question" to "Back again") }

        // an ended chat: the next message starts it anew
        backend.endChat(conversation.id)
        changeChat(4)
        until { activity.findViewById<View>(R.id.chat_reopen_layout).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.chat_reopen_button).performClick()
        send("New question")
        until { conversation.state == "waiting" && lastSent() == ("question" to "New question") }
        // After the ended chat is restarted, the stored chat is back in status 1.
        assertEquals(1, LiveChatUtil.getChat(chat.chid)!!.status)
    }

    @Test
    fun endChatFromTheMenuEndsALiveChatOnTheBackendAndOnScreen() {
        connectPush()
        changeChat(1)
        // the operator's accept reaches the SDK over the push socket, which makes the chat live
        backend.acceptChat(conversation.id, "op1", "Ann")
        // The accept arrives asynchronously, so the test waits for the stored status to become 2
        // before using the menu.
        until { LiveChatUtil.getChat(chat.chid)!!.status == 2 }
        endFromMenu()
    }

    @Test
    fun endChatFromTheMenuWithdrawsAWaitingChat() {
        changeChat(1)
        endFromMenu()
    }

    private fun endFromMenu() {
        // Menu item 2 must carry the StringIds.x2 title before it is chosen.
        assertEquals(activity.getString(StringIds.x2), menuItem(2).title.toString())
        choose(2)
        press(DialogInterface.BUTTON_POSITIVE)
        // Both the backend state and the stored status (4) must show the chat ended.
        until { conversation.state == "ended" && LiveChatUtil.getChat(chat.chid)!!.status == 4 }
        // the screen hears of the end from the request's thread, after the chat is stored
        until { menuItem(2) == null }
        // With the chat ended, the toolbar title falls back to the stored question.
        assertEquals("Hello?", activity.supportActionBar!!.title.toString())
    }

    @Test
    fun feedbackRatingAndCommentReachTheBackend() {
        screen.showFeedbackFragment()
        idle()
        // The form is found by the fragment's class name as its tag.
        val form = activity.supportFragmentManager.findFragmentByTag(FeedbackFragment::class.java.name)!!.requireView() as ViewGroup
        // The form's child order is relied on: index 1 is the rating bar, 2 the comment field and
        // 3 the submit control.
        form.getChildAt(1).let { it as RatingBar }.rating = 4f
        form.getChildAt(2).let { it as EditText }.setText("Quick and kind")
        form.getChildAt(3).performClick()
        until { conversation.rating == 4 && conversation.feedback == "Quick and kind" }
    }

    @Test
    fun transcriptGoesToATypedAddressButNotToAnEmptyOrInvalidOne() {
        // the menu offers the transcript for an ended chat that an operator attended
        changeChat(4) { it.attenderid = "op1" }
        // Three attempts are made: an empty address, one with no "@", and a valid one. The toast
        // queue is reset after each, so a null entry means that attempt showed no toast.
        val attempts = listOf("", "ann.example.com", "ann@example.com").map { address ->
            choose(1)
            firstEditText(dialog().window!!.decorView)!!.setText(address)
            press(DialogInterface.BUTTON_POSITIVE)
            ShadowToast.getTextOfLatestToast().also { ShadowToast.reset() }
        }
        // The empty and the malformed address each show invalid_email. The valid one shows
        // nothing.
        assertEquals(listOf(activity.getString(StringIds.invalid_email), activity.getString(StringIds.invalid_email), null), attempts)
        // The positive button is pressed once more, on the newest dialog, before the transcript is
        // expected on the backend.
        press(DialogInterface.BUTTON_POSITIVE)
        until { backend.transcripts.isNotEmpty() }
        // Exactly one transcript is requested, and it goes only to the valid address.
        assertEquals(listOf("ann@example.com"), backend.transcripts.single().emails)
        until { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.livechat_mail_sent) }
    }

    @Test
    fun widgetAnswersGoToTheBackendAndShow() {
        // A fragment of JSON shared by the picker and dropdown cards below. "Red" is option 0 and
        // "Blue" option 1.
        val options = """"options":[{"label":"Red","value":"red"},{"label":"Blue","value":"blue"}]"""
        activity
        bot(MessageType.Text, """{"input_card":{"type":"card","label":"Your email","placeholder":"Email"}}""", ViewIds.inputCardLayout)
            .findViewById<View>(ViewIds.inputCardLayout).performClick()
        idle()
        // The last EditText on screen is the card's input field, opened by the tap above.
        all(activity.findViewById(android.R.id.content)).filterIsInstance<EditText>().last().setText("me@example.org")
        shown(activity.getString(StringIds.submit)).performClick()
        until { lastSent().second == "me@example.org" }

        bot(MessageType.Text, """{"input_card":{"type":"picker","label":"Pick",$options}}""", ViewIds.picker_button)
            .findViewById<View>(ViewIds.picker_button).performClick()
        // The label is tapped, and "Blue" is what reaches the backend.
        shown("Blue").performClick()
        until { lastSent().second == "Blue" }

        bot(MessageType.WidgetInputDropdown, """{"input_card":{"placeholder":"Pick a colour",$options}}""", ViewIds.dropdown_input_layout)
            .findViewById<View>(ViewIds.dropdown_input_layout).performClick()
        idle()
        val picker = dialog()
        val list = picker.findViewById<RecyclerView>(ViewIds.options_list)!!
        // The dialog's list is measured and laid out by hand at 1000 × 1000. Otherwise it has no
        // children, and findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 1000)
        // Position 0 is "Red". It is selected here and then confirmed with the done button.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(ViewIds.option_container).performClick()
        picker.findViewById<View>(ViewIds.dialog_done)!!.performClick()
        until { lastSent().second == "Red" }

        bot(MessageType.WidgetSlider, """{"input_card":{"values":["1","2","3","4","5"]}}""", ViewIds.submitButton)
            .findViewById<View>(ViewIds.submitButton).performClick()
        until { lastSent().second == "1" }

        bot(MessageType.WidgetStarRating, """{"input_card":{"level":5}}""", ViewIds.star_layout_3)
            .findViewById<View>(ViewIds.star_layout_3).performClick()
        until { lastSent().second == "3" }

        bot(MessageType.WidgetLikeRating, null, n_2.u2).findViewById<View>(n_2.u2).performClick()
        // The like answer goes out as the text ":thumbsup:".
        until { lastSent().second == ":thumbsup:" }

        // Each answer except the like must also appear in the listed messages.
        assertTrue(listed().containsAll(listOf("me@example.org", "Blue", "Red", "1", "3")))
    }

    @Test
    fun titleFollowsTheChat() {
        assertEquals(activity.getString(R.string.livechat_chat_title), activity.supportActionBar!!.title.toString())
        changeChat(2) { it.attenderName = "Olivia"; it.attenderEmail = "olivia@example.com" }
        // A live chat with an attender shows the attender's name as the title.
        until { activity.supportActionBar!!.title.toString() == "Olivia" }
        changeChat(1) { it.attenderName = ""; it.attenderEmail = "" }
        // With the attender cleared and the chat waiting, the title becomes
        // operator_waiting_response.
        until { activity.supportActionBar!!.title.toString() == activity.getString(R.string.operator_waiting_response) }
    }

    @Test
    fun departmentTransferIsSentAndStored() {
        activity
        screen.requestDepartmentTransfer(Department("d7", "Billing", true))
        // The transfer goes out as a message carrying the department name. The stored chat takes
        // department id "d7".
        until { lastSent().second == "Billing" }
        assertEquals("d7", LiveChatUtil.getChat(chat.chid)!!.deptid)
        assertTrue(listed().contains("Billing"))
    }

    @Test
    fun cardNumberIsSentMaskedOnlyWhenConfirmed() {
        DeviceConfig.getPreferences()!!.edit()
            .putString(AppConfigSyncThread.APP_CONFIG_KEY, """{"voice_message_enabled":false,"credit_card_mask_enabled":true}""").commit()
        val sentBefore = conversation.messages.size
        send("Card 4111 1111 1111 1111")
        // The negative answer sends nothing and leaves the typed number in the composer.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Card 4111 1111 1111 1111", activity.findViewById<EditText>(R.id.chat_message_edit_text).text.toString())
        activity.findViewById<View>(R.id.chat_send_button).performClick()
        idle()
        press(DialogInterface.BUTTON_POSITIVE)
        until { conversation.messages.size > sentBefore }
        // The positive answer sends the text masked: every digit but the last four is replaced.
        // "4111 1111 1111 1111" becomes "XXXX XXXX XXXX 1111", with the spaces kept.
        assertEquals("text" to "Card XXXX XXXX XXXX 1111", lastSent())
    }

    @Test
    fun requestedLogsAreUploadedToTheConversation() {
        // A log file is created under filesDir/siq_logs before the request, so there is something
        // to upload.
        File(MobilistenInitProvider.application()!!.filesDir, "siq_logs").apply { mkdirs() }.resolve("sdk.log").writeText("started")
        screen.onRequestLog()
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        press(DialogInterface.BUTTON_POSITIVE)
        // The upload is listed as a message whose text is the file name.
        until { conversation.messages.lastOrNull()?.text == "sdk.log" }
        // The uploaded file's bytes, fetched by the message's "url" parameter, must equal what was
        // written.
        assertEquals("started", String(backend.file(conversation.messages.last().params["url"]!!)!!.bytes))
    }
}
