package com.zoho.salesiqembed

import android.app.Activity
import android.content.Intent
import app.articles.ArticlesFragment
import com.zoho.livechat.android.modules.knowledgebase.data.ArticlesRepository
import com.zoho.livechat.android.modules.knowledgebase.ui.listeners.OpenResourceListener
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The SDK's entry points for a host app. */
object ZohoSalesIQ {

    enum class ResourceType { Articles }

    object KnowledgeBase {

        /**
         * Opens the resource [id]: once the backend gives it, it is recently viewed and the SDK's
         * activity shows the articles screen; [listener] hears how it went.
         */
        @JvmStatic
        fun openResource(type: ResourceType, id: String, listener: OpenResourceListener?) {
            CoroutineScope(Dispatchers.Main).launch {
                val result = ArticlesRepository.open(id)
                val application = MobilistenInitProvider.application()
                if (result.isSuccess && application != null) {
                    application.startActivity(
                        Intent(application, ChatActivity::class.java)
                            .putExtra(ArticlesFragment.RESOURCE_TYPE, type.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                    listener?.onSuccess()
                } else {
                    listener?.onFailure(-1, result.error?.message ?: "No application")
                }
            }
        }
    }

    object Chat {
        @Volatile
        private var title: String? = null

        /** The host app's title for the chat screen; the default title is used while it is unset. */
        @JvmStatic
        fun setTitle(title: String?) {
            this.title = title
        }

        @JvmStatic
        fun getTitle(): String? = title
    }

    object SessionData {
        /** The session data sent when a chat is joined: the screen the visitor is on. */
        @JvmStatic
        fun get(activity: Activity?): Any? = activity?.javaClass?.name
    }
}
