/*
 * Renders one list of messages of many kinds through MessageAdapter inside a bare activity. The
 * tests check what each row shows, which listener call each tap produces, and how an upload
 * progress payload changes a row. JUnit builds a new instance per test, so the init block, the
 * activity, the recorder and the adapter are created again in declaration order each time. The
 * list is 60000 pixels high and is measured and laid out by hand, so every row stays bound and
 * findViewHolderForAdapterPosition finds any position. Taps are checked through the strings that
 * Recorder appends.
 */
package chat.ui

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import attachment.AttachmentKind
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageStatus
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageType
import com.zoho.livechat.android.modules.messages.ui.MessageAdapter
import com.zoho.livechat.android.n_2
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.customviews.CircularProgressView
import com.zoho.livechat.android.ui.customviews.FlowLayout
import json.GsonProvider
import listeners.CardClickListener
import network.ApiEndpoints
import listeners.ChatActionListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The chat's message list: each kind of message drawn by its holder, taps reaching the chat screen, upload progress. */
@RunWith(RobolectricTestRunner::class)
class MessageListTest {

    class ListActivity : AppCompatActivity() {
        lateinit var list: RecyclerView
        override fun onCreate(savedInstanceState: Bundle?) {
            // Set before super.onCreate, so views the adapter inflates resolve the SDK theme's
            // attributes.
            setTheme(R.style.Theme_ChatSdk)
            super.onCreate(savedInstanceState)
            // With no item animator, notifyItemChanged in the progress test rebinds the row in
            // place.
            list = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@ListActivity); itemAnimator = null }
            // tall enough for every row, so none leaves the screen and gets recycled
            setContentView(list, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60000))
        }
    }

    /** Records every call the list makes to the chat screen. */
    class Recorder : CardClickListener, ChatActionListener {
        /**
         * Each entry joins the method's name and its arguments with colons, for example
         * click:txt:0; callbacks no test expects record nothing.
         */
        val calls = mutableListOf<String>()
        override fun openBotCardImage(message: Message) { calls += "image:${message.id}" }
        override fun openAttachment(imageView: ImageView, message: Message) { calls += "attachment:${message.id}" }
        override fun openFile(file: File) { calls += "file:${file.name}" }
        override fun onLoadMore(message: Message) { calls += "loadMore:${message.id}" }
        override fun onMessageClick(message: Message, position: Int) { calls += "click:${message.id}:$position" }
        override fun copyMessageText(message: Message) {}
        override fun openCardElementImage(message: Message, position: Int) {}
        override fun onMessageRetry(message: Message) { calls += "retry:${message.id}" }
        /**
         * messageType prints its enum name, so the Red action option records respond:Red:Text:red.
         */
        override fun onRespond(message: String, messageType: Message.MessageType?, text: String?, label: String?) { calls += "respond:$message:$messageType:$text" }
        override fun onMessageAction(message: String, messageType: Message.MessageType?, meta: Any?, actionId: String?) {}
        override fun openChat(chatId: String) {}
        override fun showFeedbackFragment() {}
        override fun startAudioVisitorCall(department: Department, chatId: String) {}
        override fun requestDepartmentTransfer(department: Department) {}
        override fun onRequestLog() {}
        override fun onSkip() {}
        override fun sendVisitorRequest() {}
    }

    init {
        // Kotlin runs init blocks and property initialisers in textual order, so the provider and
        // base URL are set before the activity and adapter below are built.
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        // commit writes the base URL synchronously, before anything reads it.
        MobilistenInitProvider.application()!!.getSharedPreferences(ApiEndpoints.PREFERENCES_NAME, 0).edit()
            .putString(ApiEndpoints.BASE_URL_KEY, "http://127.0.0.1:9").commit()
    }

    private val recorder = Recorder()
    /**
     * setup() takes the activity through create, start and resume, so list exists when the adapter
     * is attached.
     */
    private val activity = Robolectric.buildActivity(ListActivity::class.java).setup().get()
    /**
     * A 2048-byte file in the app's files directory; its path, name and size back the local Extras
     * of the downloaded rows.
     */
    private val file = File(activity.filesDir, "report.pdf").apply { writeBytes(ByteArray(2048)) }

    /**
     * Parses with the SDK's Gson instance; the JSON snippets below are written without outer
     * braces and passed through wrap.
     */
    private fun meta(json: String): Message.Meta = GsonProvider.getGson().fromJson(json, Message.Meta::class.java)

    /**
     * Every message belongs to conv1 and chat1, with times 1000 and isLastMessage true. Sender op1
     * is an operator, while $v1 marks the visitor's own messages, as the layout bias checks in the
     * first test show.
     */
    private fun msg(id: String, type: MessageType, text: String? = "Text of $id", meta: Message.Meta? = null, attachment: Message.Attachment? = null,
                    status: MessageStatus = MessageStatus.Sent, sender: String = "op1", extras: Message.Extras? = null) =
        Message("conv1", "v1", "chat1", type, status, id, id, text, meta, attachment, 1000L, 1000L, sender, "Operator", "Operator",
            extras = extras, isLastMessage = true)

    /**
     * 2048 bytes, expected on screen as 2.0 KB; the voice copy sets 1024 for 1.0 KB.
     */
    private val pdf = Message.Attachment(2048, "report.pdf", null, "application/pdf", null, null, url = "files/report.pdf")
    /**
     * Local extras point at the real file, which is what lets the done row's bubble open it.
     */
    private val local = Message.Extras(file.path, file.name, 2048, 0, null, AttachmentKind.Attachment)
    /**
     * JSON fragments shared by several metas; image is also the only meta of the range slider in
     * the widget test.
     */
    private val options = """"options":[{"label":"Red","value":"red"},{"label":"Blue","value":"blue"}]"""
    private val image = """"display_card":{"image":"http://127.0.0.1:9/card.png"}"""

    /**
     * Order matters: rows are found by id through indexOfFirst, txt at position 0 is what the long
     * click reports, and the trailing null is the load-more row, whose tap is expected to report
     * up, the message just before it.
     */
    private val messages: List<Message?> = listOf(
        msg("txt", MessageType.Text, "hello", sender = "\$v1"),
        msg("file", MessageType.File, attachment = pdf),
        msg("img", MessageType.Image, attachment = pdf.copy(fileName = "photo.png", type = "image/png")),
        msg("map", MessageType.Text, "Office", meta(""""card_data":{"value":{"image":"http://127.0.0.1:9/map.png","latitude":12.9,"longitude":80.2}}""".wrap())),
        msg("act", MessageType.Text, meta = meta("""$image,"input_card":{"type":"action","label":"Choose",$options}""".wrap())),
        msg("pick", MessageType.Text, meta = meta(""""input_card":{"type":"picker","label":"Pick",$options}""".wrap())),
        msg("card", MessageType.Text, meta = meta(""""input_card":{"type":"card","label":"Your email","placeholder":"Email"}""".wrap())),
        msg("disp", MessageType.Text, meta = meta(""""display_card":{"phrases":[{"text":"Pricing"},{"text":"Support"}]}""".wrap())),
        msg("single", MessageType.WidgetSingleSelection, meta = meta(""""input_card":{"options":["Yes","No"]}""".wrap())),
        msg("slider", MessageType.WidgetSlider, meta = meta(""""input_card":{"values":["1","2","3","4","5"]}""".wrap())),
        msg("stars", MessageType.WidgetStarRating, meta = meta(""""input_card":{"level":5}""".wrap())),
        msg("like", MessageType.WidgetLikeRating),
        msg("voice", MessageType.Audio, attachment = pdf.copy(fileName = "voice.m4a", size = 1024)),
        msg("drop", MessageType.WidgetInputDropdown, meta = meta(""""input_card":{"placeholder":"Pick a colour",$options}""".wrap())),
        msg("feedback", MessageType.Feedback),
        msg("article", MessageType.Text, meta = meta(""""resource_type":"article","resource_id":"a1","resource_title":"How to pay","creator":{"name":"Ann","id":"u1"}""".wrap())),
        msg("fail", MessageType.File, attachment = pdf, status = MessageStatus.Failure, sender = "\$v1"),
        msg("done", MessageType.File, attachment = pdf, extras = local),
        msg("shot", MessageType.Image, attachment = pdf.copy(fileName = "photo.png"), extras = local),
        msg("up", MessageType.File, attachment = pdf, status = MessageStatus.Uploading, sender = "\$v1"),
        null,
    )

    /**
     * Adds the outer braces, turning a fragment such as "input_card":{...} into a JSON object.
     */
    private fun String.wrap() = "{$this}"

    /**
     * The chat passed here has status 2; the recorder serves both as the constructor's listener
     * and as the one given to setListener, so both card and chat callbacks reach it. layout() runs
     * here so rows exist when a test begins.
     */
    private val adapter = MessageAdapter(emptyList(), SalesIQChat("conv1", "chat1", "v1", 0L, 2), false, recorder).also {
        it.setListener(recorder)
        it.setMessages(messages)
        activity.list.adapter = it
        layout()
    }

    private fun layout() {
        // Advances the fake clock 300 ms so posted work runs, then forces layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        tall()
    }

    /** Every row laid out, whatever the window's size. */
    private fun tall() {
        // Exactly 1080 by 60000, matching the activity's list height, so every row is bound
        // whatever window size Robolectric reports.
        activity.list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60000, View.MeasureSpec.EXACTLY))
        activity.list.layout(0, 0, 1080, 60000)
    }

    /**
     * Lays out first, because a tap or rebind since the last layout may have left holders stale;
     * !! fails the test when no holder exists at that position.
     */
    private fun rowAt(position: Int): View = tall().let { activity.list }.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * A null id finds the load-more row; an unknown id gives -1, which fails in rowAt.
     */
    private fun row(id: String?): View = rowAt(messages.indexOfFirst { it?.id == id })

    private fun text(id: String?, view: Int) = row(id).findViewById<TextView>(view).text.toString()

    /** The views of the screen (list rows and the sheets over it) of class T. */
    private inline fun <reified T : View> onScreen(): List<T> {
        // Idling first lets a sheet opened by a tap attach its views before the tree is walked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return all(activity.findViewById(android.R.id.content)).filterIsInstance<T>()
    }

    /**
     * Depth-first with each parent before its children, so later entries lie deeper or further
     * along; sheetOption relies on this by taking the last match.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** The last text on screen reading label: a sheet lies over the list. */
    private fun sheetOption(label: String): View = onScreen<TextView>().last { it.text.toString() == label }

    @Test
    fun everyKindOfMessageShowsItsContent() {
        // the typing row animates for ever: shown here only, where the looper is not run
        adapter.setMessages(messages + msg("typing", MessageType.Text).copy(isTyping = true))
        assertEquals("hello", text("txt", ViewIds.siq_msg_text))
        // the visitor's own message on the end side, the operator's on the start side
        assertEquals(1f, (row("txt").findViewById<View>(ViewIds.siq_message_layout).layoutParams as ConstraintLayout.LayoutParams).horizontalBias)
        assertEquals(0f, (row("file").findViewById<View>(ViewIds.attachmentContainer).layoutParams as ConstraintLayout.LayoutParams).horizontalBias)
        assertEquals("report.pdf", text("file", ViewIds.attachmentFileName))
        // 2048 bytes, shown as 2.0 KB in both the file row and the image row.
        assertEquals("2.0 KB", text("file", ViewIds.attachmentFileSize))
        assertEquals("2.0 KB", text("img", ViewIds.sizeText))
        assertEquals(View.VISIBLE, row("img").findViewById<View>(ViewIds.infoLayout).visibility)
        assertEquals("Office", text("map", n_2.w6))
        assertEquals("Choose", text("act", ViewIds.card_button_text))
        assertEquals("Pick", text("pick", ViewIds.card_button_text))
        assertEquals("Your email", text("card", ViewIds.inputCardLabel))
        assertEquals(2, row("disp").findViewById<FlowLayout>(ViewIds.displayCardPhrases).childCount)
        assertEquals(2, row("single").findViewById<FlowLayout>(ViewIds.options_layout).childCount)
        assertEquals("1", text("slider", ViewIds.firstValueText))
        assertEquals("5", text("slider", ViewIds.lastValueText))
        // Reads star_layout_1 to star_layout_10 through reflection on R.id and counts the visible
        // ones; level 5 should show exactly five.
        val stars = (1..10).count { row("stars").findViewById<View>(R.id::class.java.getField("star_layout_$it").getInt(null)).visibility == View.VISIBLE }
        assertEquals(5, stars)
        assertEquals("Text of like", text("like", n_2.U9))
        assertEquals("1.0 KB", text("voice", n_2.C0))
        assertEquals("Pick a colour", text("drop", ViewIds.dropdown_input))
        assertEquals("How to pay", text("article", ViewIds.articleTitle))
        assertEquals("Ann", text("article", ViewIds.authorName))
        // The typing message appended past the list sits at position messages.size; the feedback
        // message is expected to get an empty holder.
        assertTrue(activity.list.findViewHolderForAdapterPosition(messages.size) is TypingIndicatorCard)
        assertTrue(row("feedback").let { activity.list.getChildViewHolder(it) } is EmptyViewHolder)
        // The null entry is expected to show the load-more text.
        assertEquals(View.VISIBLE, row(null).findViewById<View>(ViewIds.text_load_more).visibility)
    }

    @Test
    fun tapsReachTheChatScreen() {
        // Each entry pairs a tap with the single call it must record; the recorder is cleared
        // before each, so an extra or missing call fails.
        val taps: List<Pair<() -> Any, String>> = listOf(
            { row("act").findViewById<View>(ViewIds.card_image).performClick() } to "image:act",
            { row("act").findViewById<View>(ViewIds.action_card_button).performClick(); sheetOption("Red").performClick() } to "respond:Red:Text:red",
            { row("pick").findViewById<View>(ViewIds.picker_button).performClick(); sheetOption("Blue").performClick() } to "respond:Blue:WidgetSingleSelection:blue",
            { row("card").findViewById<View>(ViewIds.inputCardLayout).performClick()
                // The last EditText on screen belongs to the input card's sheet; Submit is then
                // expected to send the typed text as both message and value.
                onScreen<EditText>().last().setText("me@example.org"); sheetOption("Submit").performClick() } to "respond:me@example.org:Text:me@example.org",
            { row("disp").findViewById<FlowLayout>(ViewIds.displayCardPhrases).getChildAt(1).findViewById<View>(ViewIds.phraseClickArea).performClick() } to "respond:Support:WidgetInputDropdown:Support",
            { ((row("single").findViewById<FlowLayout>(ViewIds.options_layout).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0).performClick() } to "respond:Yes:WidgetSingleSelection:Yes",
            { row("slider").findViewById<View>(ViewIds.submitButton).performClick() } to "respond:1:WidgetSlider:1",
            { row("stars").findViewById<View>(ViewIds.star_layout_3).performClick() } to "respond:3:WidgetStarRating:3",
            { row("like").findViewById<View>(n_2.u2).performClick() } to "respond::thumbsup::WidgetLikeRating:true",
            { row("done").findViewById<View>(ViewIds.attachmentBubble).performClick() } to "file:report.pdf",
            { row("shot").findViewById<View>(ViewIds.contentLayout).performClick() } to "attachment:shot",
            { row("fail").findViewById<View>(ViewIds.attachmentDownloadButton).performClick() } to "retry:fail",
            { row("txt").findViewById<View>(ViewIds.siq_msg_text).performLongClick() } to "click:txt:0",
            { row(null).findViewById<View>(ViewIds.text_load_more).performClick() } to "loadMore:up",
        )
        for ((tap, expected) in taps) {
            recorder.calls.clear()
            tap()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            // The expected string doubles as the failure message, naming the tap that failed.
            assertEquals(expected, listOf(expected), recorder.calls)
        }
    }

    @Test
    fun uploadProgressPayloadUpdatesTheAttachment() {
        // up is a visitor file in Uploading status, so its progress starts indeterminate.
        val progress = row("up").findViewById<CircularProgressView>(ViewIds.attachmentProgress)
        assertTrue(progress.isIndeterminate)
        // The payload list holds the Progress type, the message id and 40; afterwards the view is
        // looked up again after layout, since the row may be rebound.
        adapter.notifyItemChanged(adapter.getMessagePosition("up"), listOf(MessageAdapter.PayloadType.Progress, "up", 40))
        tall()
        assertFalse(row("up").findViewById<CircularProgressView>(ViewIds.attachmentProgress).isIndeterminate)
    }

    /** A slider without values (no meta, or no input card) is drawn and sends nothing; a dropdown's search without options finds nothing. */
    @Test
    fun widgetsWithoutValuesOrOptionsAreDrawnAndSendNothing() {
        // bare has no meta, pictured has a meta with only a display card image, and empty has an
        // input card without options.
        adapter.setMessages(listOf(msg("bare", MessageType.WidgetSlider), msg("pictured", MessageType.WidgetRangeSlider, meta = meta(image.wrap())),
            msg("empty", MessageType.WidgetInputDropdown, meta = meta(""""input_card":{"placeholder":"Nothing"}""".wrap()))))
        layout()
        rowAt(0).findViewById<View>(ViewIds.submitButton).performClick()
        rowAt(1).findViewById<View>(ViewIds.submitButton).performClick()
        // Submitting either slider must record nothing; the empty dropdown opens a dialog whose
        // search for R is expected to show no_results.
        rowAt(2).findViewById<View>(ViewIds.dropdown_input_layout).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(ViewIds.search_edittext).setText("R")
        assertEquals(View.VISIBLE, dialog.findViewById<View>(ViewIds.no_results).visibility)
        assertEquals(emptyList<String>(), recorder.calls)
    }

    @Test
    fun checkingAnotherOptionOfASingleSelectDropdownReplacesThePreselectedOne() {
        // Red starts selected; checking Blue and pressing done is expected to send only Blue, with
        // its value and label as a JSON array.
        adapter.setMessages(listOf(msg("preset", MessageType.WidgetInputDropdown,
            meta = meta(""""input_card":{"options":[{"label":"Red","value":"red","selected":true},{"label":"Blue","value":"blue"}]}""".wrap()))))
        layout()
        rowAt(0).findViewById<View>(ViewIds.dropdown_input_layout).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val options = dialog.findViewById<RecyclerView>(ViewIds.options_list)
        // The dialog's list is measured and laid out by hand so the holder at position 1 exists.
        options.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        options.layout(0, 0, 1000, 1000)
        options.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(ViewIds.option_checkbox).performClick()
        dialog.findViewById<View>(ViewIds.dialog_done).performClick()
        assertEquals(listOf("""respond:Blue:WidgetInputDropdown:[{"value":"blue","label":"Blue"}]"""), recorder.calls)
    }

    /** A downloaded file's row rebound to a failed message, as a recycled row is: its bubble no longer opens the earlier file. */
    @Test
    fun aReboundFileRowDropsTheTapOfItsLastMessage() {
        // The holder currently bound to done, whose bubble opens report.pdf.
        val holder = activity.list.getChildViewHolder(row("done"))
        adapter.replaceMessages(messages.map { if (it?.id == "done") it.copy(status = MessageStatus.Failure) else it })
        // The same holder is rebound directly to done in Failure status, as a recycled row would
        // be; the tap afterwards is expected to record nothing.
        adapter.onBindViewHolder(holder, messages.indexOfFirst { it?.id == "done" })
        holder.itemView.findViewById<View>(ViewIds.attachmentBubble).performClick()
        assertEquals(emptyList<String>(), recorder.calls)
    }
}
