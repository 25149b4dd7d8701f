package app.articles

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.knowledgebase.ui.listeners.OpenResourceListener
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.salesiqembed.ZohoSalesIQ
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.ChatBackend
import stubs.backend.startForSdk
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ArticlesFragmentTest {

    private lateinit var backend: ChatBackend
    private lateinit var screen: View
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        backend = ChatBackend().startForSdk("shop")
    }

    @After
    fun tearDown() = backend.stop()

    private fun holdArticles() {
        backend.addCategory("c1", "Billing")
        backend.addCategory("c2", "Setup")
        backend.addArticle("a1", "Paying by card", "Cards we take", "c1")
        backend.addArticle("a2", "Refunds", "Money back within 14 days", "c1")
        backend.addArticle("a3", "Installing the app", "Download it from the store", "c2")
    }

    /** The articles screen in a plain activity with the SDK theme, once its data came. */
    private fun openScreen() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.Theme_ChatSdk)
        val activity = controller.setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, ArticlesFragment()).commitNow()
        screen = activity.findViewById(android.R.id.content)
        waitUntil { screen.findViewById<View>(R.id.siq_articles_loading).visibility == View.GONE }
    }

    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun rows(id: Int): List<View> {
        val list = screen.findViewById<RecyclerView>(id)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun titles(): List<String> =
        rows(R.id.siq_articles_list).map { it.findViewById<TextView>(R.id.siq_articles_row_title).text.toString() }

    private fun categoryTitles(): List<String> =
        rows(R.id.siq_articles_categories).map { it.findViewById<TextView>(R.id.siq_category_title).text.toString() }

    private fun type(text: String) = screen.findViewById<EditText>(R.id.siq_articles_search).setText(text)

    private fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun listsTheArticlesAndCategories() {
        holdArticles()
        openScreen()
        assertEquals(setOf("Paying by card", "Refunds", "Installing the app"), titles().toSet())
        assertEquals(listOf("Billing", "Setup"), categoryTitles())
        assertEquals("2 articles", rows(R.id.siq_articles_categories)[0].findViewById<TextView>(R.id.siq_articles_count).text.toString())
    }

    @Test
    fun choosingACategoryListsItsArticles() {
        holdArticles()
        openScreen()
        rows(R.id.siq_articles_categories)[1].performClick()
        waitUntil { titles() == listOf("Installing the app") }
    }

    @Test
    fun aCategoryWithoutArticlesShowsItsSubCategories() {
        backend.addCategory("c1", "Billing")
        backend.addCategory("c3", "Cards", parentCategoryId = "c1")
        backend.addArticle("a1", "Paying by card", "Cards we take", "c3")
        openScreen()
        assertEquals(listOf("Billing"), categoryTitles())
        rows(R.id.siq_articles_categories)[0].performClick()
        waitUntil { categoryTitles() == listOf("Cards") }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.siq_articles_empty).visibility)
    }

    @Test
    fun searchAppliesAfterTheDebounceIgnoresShortTextAndClearsBack() {
        holdArticles()
        openScreen()
        type("refund")
        pass(400)
        assertEquals(3, titles().size)
        pass(100)
        waitUntil { titles() == listOf("Refunds") }
        // one character is no search: the results stay
        type("c")
        pass(600)
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Refunds"), titles())
        type("")
        pass(500)
        waitUntil { titles().size == 3 }
    }

    @Test
    fun openingAnArticleMarksItRecentlyViewed() {
        holdArticles()
        openScreen()
        val row = rows(R.id.siq_articles_list).first { it.findViewById<TextView>(R.id.siq_articles_row_title).text == "Refunds" }
        row.performClick()
        waitUntil { titles().first() == "Refunds" }
        val first = rows(R.id.siq_articles_list).first()
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.siq_articles_row_recent).visibility)
    }

    @Test
    fun withNoArticlesTheEmptyStateShows() {
        openScreen()
        waitUntil { screen.findViewById<View>(R.id.siq_articles_empty).visibility == View.VISIBLE }
        assertEquals("No articles", screen.findViewById<TextView>(R.id.siq_articles_empty).text.toString())
    }

    @Test
    fun openResourceShowsTheArticlesScreenOrTellsTheFailure() {
        holdArticles()
        val outcome = mutableListOf<String>()
        val listener = object : OpenResourceListener {
            override fun onSuccess() { outcome.add("ok") }
            override fun onFailure(code: Int, message: String) { outcome.add("failed") }
        }
        ZohoSalesIQ.KnowledgeBase.openResource(ZohoSalesIQ.ResourceType.Articles, "a3", listener)
        waitUntil { outcome.isNotEmpty() }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, started.component?.className)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, started).setup().get()
        assertTrue(chat.supportFragmentManager.findFragmentById(R.id.mainContainer) is ArticlesFragment)
        ZohoSalesIQ.KnowledgeBase.openResource(ZohoSalesIQ.ResourceType.Articles, "none", listener)
        waitUntil { outcome.size == 2 }
        assertEquals(listOf("ok", "failed"), outcome)
        assertTrue(shadowOf(app).nextStartedActivity == null)
    }
}
