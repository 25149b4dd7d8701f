package com.zoho.livechat.android.modules.knowledgebase.ui.listeners

/** Result of opening a knowledge-base resource. */
interface OpenResourceListener {
    fun onSuccess()
    fun onFailure(code: Int, message: String)
}
