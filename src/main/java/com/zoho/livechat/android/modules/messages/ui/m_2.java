package com.zoho.livechat.android.modules.messages.ui;

import android.widget.TextView;

/** Minified twin of {@link MessageAdapter#setMessageText}, kept for its callers. */
public final class m_2 {
    private m_2() {
    }

    public static void s(TextView textView, String text, boolean isOutgoing) {
        MessageAdapter.setMessageText(textView, text, isOutgoing);
    }
}
