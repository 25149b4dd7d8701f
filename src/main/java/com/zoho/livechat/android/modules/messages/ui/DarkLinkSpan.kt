package com.zoho.livechat.android.modules.messages.ui

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.zoho.livechat.android.utils.LiveChatUtil

/**
 * [ClickableSpan] that forces a **black** link colour regardless of theme / dark-mode state.
 *
 * @param url The URL to open when the span is tapped.
 */
class DarkLinkSpan(private val url: String) : ClickableSpan() {

    override fun onClick(textView: View) {
        LiveChatUtil.openUrl(url)
    }

    /**
     * Set after super, so the default link colour is always replaced: the link is black and
     * underlined in every theme.
     */
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = Color.BLACK
        ds.isUnderlineText = true
    }
}
