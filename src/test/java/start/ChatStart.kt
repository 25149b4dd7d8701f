package start

import android.content.Intent
import app.articles.ArticlesFragment
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.ChatPrefs
import kotlinx.coroutines.runBlocking
import network.ApiEndpoints
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import remote.LiveChatApi
import stubs.backend.ChatBackend
import stubs.backend.startForSdk
import java.io.File
import java.time.Duration

/**
 * The host app's part, run by hand (`mvn -B test -Dtest=ChatStart -Dsurefire.failIfNoSpecifiedTests=false [-Dmessage=...]`):
 * starts the backend stand-in, points the SDK at it, opens a chat in [ChatActivity], sends the given message,
 * writes the screen to target/screens/chat.png and prints the texts on it. With `-Dscreen=articles` the stand-in
 * holds two categories of articles and [ChatActivity] shows the articles screen instead (target/screens/articles.png).
 * With `-Dscreen=new` [ChatActivity] opens for a new chat, and the given message is the question that starts it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatStart {

    @Test
    fun start() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        val app = MobilistenInitProvider.application()!!
        val backend = ChatBackend().startForSdk("screen")
        // the visitor as the SDK's visitor registration (not in this tree) stores it: what the visitor sends is theirs
        app.getSharedPreferences(ApiEndpoints.PREFERENCES_NAME, 0).edit().putString("annon_id", "v1")
            .putString("visitor_wms_id", "w1").putString("app_id", "app").putString("session_id", "s1").commit()
        // with -Dscreen=new the host opens the chat screen for a new chat: the visitor's first message starts it
        val newChat = System.getProperty("screen") == "new"
        val intent = Intent(app, ChatActivity::class.java).putExtra("chid", "temp_chid")
        if (newChat) {
            // the departments as the SDK's app configuration stores them
            app.getSharedPreferences(ChatPrefs.PREFERENCES, 0).edit()
                .putString(ChatPrefs.DEPARTMENTS, """[{"id":"d1","name":"Sales","available":true}]""").commit()
        } else {
            val opened = runBlocking {
                LiveChatApi().open("screen", "app", "v1", "Hello?", "ack1", "q-ack1", null, false, false, false, "s1", null, null,
                    null, null, null, null, null, null, null, null, null, null)
            }.data!!
            val chat = SalesIQChat("ack1", opened.chatId, opened.id, 0L, 2).also { ChatProvider.syncConversation(it) }
            intent.putExtra("chid", chat.chid).putExtra("convID", chat.convID)
        }
        val articles = System.getProperty("screen") == "articles"
        if (articles) {
            backend.addCategory("c1", "Orders")
            backend.addCategory("c2", "Payments")
            backend.addArticle("a1", "Track an order", "Where your order is now.", "c1")
            backend.addArticle("a2", "Pay by card", "Cards we take.", "c2")
            intent.putExtra(ArticlesFragment.RESOURCE_TYPE, "Articles")
        }
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        val idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        idle()
        System.getProperty("message")?.takeIf { it.isNotEmpty() }?.let {
            activity.findViewById<EditText>(R.id.chat_message_edit_text)!!.setText(it)
            idle()
            activity.findViewById<View>(R.id.chat_send_button)!!.performClick()
            idle()
            // a new chat's question opens a conversation on the stand-in, and the chat waits for an operator
            val waiting = activity.getString(R.string.operator_waiting_response)
            repeat(50) { if (newChat && activity.supportActionBar?.title != waiting) { idle(); Thread.sleep(100) } }
        }
        idle()

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File(if (articles) "target/screens/articles.png" else "target/screens/chat.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.path}; texts on screen:")
        texts(screen).forEach { println("  $it") }
        if (newChat) println("Conversations on the stand-in: " + backend.conversations().map { it.state to it.messages.map { m -> m.text } })
        backend.stop()
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
