/*
 * Exposes one colour resource id; the private constructor blocks instantiation.
 */
package com.zoho.livechat.android;

/**
 * Colours (R.color).
 */
public final class ChatColors {
    public static final int attachmentOverlay = R.color.attachmentOverlay;

    private ChatColors() {
    }
}
