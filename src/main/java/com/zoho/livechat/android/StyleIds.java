/*
 * Re-exports the received and sent message text appearance styles from R.style in a class that
 * cannot be instantiated.
 */
package com.zoho.livechat.android;

/**
 * Styles (R.style).
 */
public final class StyleIds {
    public static final int received_message_text_appearance = R.style.received_message_text_appearance;
    public static final int sent_message_text_appearance = R.style.sent_message_text_appearance;

    private StyleIds() {
    }
}
