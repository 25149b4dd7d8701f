/*
 * Draws a tappable, underlined link that opens its url; the colour is read again from the
 * fragment's context on every redraw, giving the theme accent while a context is present and black
 * otherwise.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import checks.NullChecks
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils

/**
 * [ClickableSpan] that uses the app theme colour when [NullChecks.isNotNullOrEmpty]
 * holds for the fragment's context, black text otherwise.
 */
class ContextLinkSpan(private val url: String, private val chatFragment: ChatFragment) : ClickableSpan() {

    override fun onClick(textView: View) {
        LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(ds: TextPaint) {
        // The base call applies the default link colour and underline; the lines below then
        // overwrite the colour and set the underline again.
        super.updateDrawState(ds)
        ds.color = if (NullChecks.isNotNullOrEmpty(chatFragment.context)) {
            ThemeUtils.getAccentColor(chatFragment.context)
        } else {
            Color.BLACK
        }
        ds.isUnderlineText = true
    }
}
