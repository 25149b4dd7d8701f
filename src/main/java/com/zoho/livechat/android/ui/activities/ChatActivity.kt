package com.zoho.livechat.android.ui.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.articles.ArticlesFragment
import base.BaseFragment
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.ui.ChatFragment

/**
 * The screen a host app opens to show a chat: a toolbar over the fragment container, which holds [ChatFragment]
 * (or, for an articles extra, the articles screen) with this intent's extras (e.g. "chid", "convID") as its arguments.
 */
class ChatActivity : AppCompatActivity() {

    private var toolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.siq_activity_chat)
        toolbar = findViewById(R.id.siq_chat_toolbar)
        setSupportActionBar(toolbar)
        if (savedInstanceState == null) {
            // An articles extra (ZohoSalesIQ.KnowledgeBase.openResource) shows the articles screen instead of the chat.
            val screen = if (intent.hasExtra(ArticlesFragment.RESOURCE_TYPE)) ArticlesFragment() else ChatFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.mainContainer, screen.apply { arguments = intent.extras })
                .commit()
        }
    }

    fun getToolbar(): Toolbar? = toolbar

    /** The chat screen starts the camera from this activity (request code 1): the result goes back to the screen. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        @Suppress("DEPRECATION")
        supportFragmentManager.findFragmentById(R.id.mainContainer)?.onActivityResult(requestCode, resultCode, data)
    }

    /** Shows or hides the activity's own chrome (the toolbar), e.g. while a full-screen viewer is on top. */
    fun setToolbarVisibility(visibility: Int) {
        toolbar?.visibility = visibility
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val shown = supportFragmentManager.findFragmentById(R.id.mainContainer)
        if ((shown as? BaseFragment)?.onBackPressed() == true) return
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }
}
