/*
 * Gathers layout resource ids in one holder that cannot be instantiated.
 */
package com.zoho.livechat.android;

/**
 * Layouts (R.layout); camelCase names point at snake_case files.
 */
public final class LayoutIds {
    /**
     * dialog_chat_consent and gdpr_consent_dialog both hold R.layout.livechat_gdpr_consent_dialog,
     * so either inflates the same layout.
     */
    public static final int dialog_chat_consent = R.layout.livechat_gdpr_consent_dialog;
    public static final int dialog_message = R.layout.dialog_message;
    public static final int dropdown_dialog = R.layout.dropdown_dialog;
    public static final int dropdown_option_item = R.layout.dropdown_option_item;
    public static final int phraseItem = R.layout.phrase_item;
    public static final int selection_chip = R.layout.selection_chip;

    /**
     * w keeps its generated layout name as it stands.
     */
    public static final int w = R.layout.w;
    public static final int shareConfirmation = R.layout.share_confirmation;
    public static final int message_options_bottom_sheet = R.layout.message_options_bottom_sheet;
    public static final int gdpr_consent_dialog = R.layout.livechat_gdpr_consent_dialog;

    /**
     * Private so the holder is never instantiated.
     */
    private LayoutIds() {
    }
}
