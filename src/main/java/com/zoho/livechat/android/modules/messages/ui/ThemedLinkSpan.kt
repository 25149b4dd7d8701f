package com.zoho.livechat.android.modules.messages.ui

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import checks.NullChecks
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils

/**
 * [ClickableSpan] that styles links in the **theme colour** when
 * [NullChecks.isNotNullOrEmpty] holds for the [ChatFragment]'s context,
 * and in black otherwise.
 *
 * @param url          The URL to open when tapped.
 * @param chatFragment The fragment whose context is used for the colour.
 */
class ThemedLinkSpan(
    private val url: String,
    private val chatFragment: ChatFragment
) : ClickableSpan() {

    override fun onClick(textView: View) {
        LiveChatUtil.openUrl(url)
    }

    /**
     * The colour is re-read on every draw, so it follows the fragment's current context; when the
     * check fails the link is drawn black instead.
     */
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = if (NullChecks.isNotNullOrEmpty(chatFragment.context)) {
            // The theme colour is only looked up after the context check passes.
            ThemeUtils.getAccentColor(chatFragment.context)
        } else {
            Color.BLACK
        }
        ds.isUnderlineText = true
    }
}
