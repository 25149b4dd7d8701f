package com.zoho.livechat.android.modules.messages.ui

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * [ClickableSpan] that opens a URL and always displays the link text in **black**,
 * regardless of dark-mode or theme state.
 *
 * @param url The URL to open when the span is tapped.
 */
class PlainLinkSpan(private val url: String) : ClickableSpan() {

    override fun onClick(textView: View) {
        LiveChatUtil.openUrl(url)
    }

    /**
     * Set after super so the default link colour is replaced; the link stays black and underlined
     * whatever the theme.
     */
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = Color.BLACK
        ds.isUnderlineText = true
    }
}
