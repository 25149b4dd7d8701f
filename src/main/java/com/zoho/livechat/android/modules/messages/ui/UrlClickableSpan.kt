/*
 * Link span for chat text: a tap opens url through LiveChatUtil, and the text is drawn underlined
 * in the theme's accent colour.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils

class UrlClickableSpan(private val url: String, private val fragment: ChatFragment) : ClickableSpan() {

    override fun onClick(widget: View) {
        LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // The colour is looked up from the fragment's activity each time the span is redrawn.
        ds.color = ThemeUtils.getAccentColor(fragment.activity)
        ds.isUnderlineText = true
    }
}
