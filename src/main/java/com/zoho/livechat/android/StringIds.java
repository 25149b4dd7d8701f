/*
 * Gives Java and Kotlin code one named int per string resource, each read straight from the
 * generated R.string class. Several fields are aliases, different names that resolve to the same
 * resource, so changing that resource's text changes what every alias shows. Where a field's name
 * differs from the name on the right, the right-hand name is the one to search for in the string
 * files.
 */
package com.zoho.livechat.android;

/**
 * String resources (R.string) under the names the code uses.
 */
public final class StringIds {
    /**
     * T0, S0, R0, x2 and B0 map one-to-one onto R.string entries of the same name, so renaming
     * either side breaks the other at compile time.
     */
    public static final int T0 = R.string.T0;
    public static final int S0 = R.string.S0;
    public static final int R0 = R.string.R0;
    public static final int x2 = R.string.x2;
    public static final int B0 = R.string.B0;
    /**
     * alert_ok, commonOkay, ok and alertButtonText all resolve to mobilisten_common_okay, so these
     * four names always show the same text.
     */
    public static final int alert_ok = R.string.mobilisten_common_okay;
    public static final int commonOkay = R.string.mobilisten_common_okay;
    public static final int cameraPermissionDenied = R.string.cameraPermissionDenied;
    public static final int cameraPermissionRequired = R.string.cameraPermissionRequired;
    public static final int conversationDeleted = R.string.conversationDeleted;
    public static final int default_attender_name = R.string.default_attender_name;
    public static final int departmentPickerTitle = R.string.departmentPickerTitle;
    public static final int departmentTransferUnavailable = R.string.departmentTransferUnavailable;
    public static final int endChat = R.string.endChat;
    public static final int endChatConfirmation = R.string.endChatConfirmation;
    public static final int form_alert_message = R.string.form_alert_message;
    public static final int invalid_email = R.string.invalid_email;
    /**
     * These three fields and the gdpr_consent_* fields further down point at the same three
     * consent resources: negative pairs with decline, positive with accept, title with title.
     */
    public static final int livechat_gdpr_negative = R.string.livechat_gdpr_consent_decline;
    public static final int livechat_gdpr_positive = R.string.livechat_gdpr_consent_accept;
    public static final int livechat_gdpr_title = R.string.livechat_gdpr_consent_title;
    public static final int noCameraApp = R.string.noCameraApp;
    /**
     * Same resource as notConnected below.
     */
    public static final int no_connection = R.string.livechat_not_connected;
    public static final int send = R.string.send;
    public static final int shareDefaultTitle = R.string.shareDefaultTitle;
    public static final int shareFileTitle = R.string.shareFileTitle;
    public static final int shareImageTitle = R.string.shareImageTitle;
    public static final int transcript_email_confirmation = R.string.transcript_email_confirmation;
    public static final int action_card_button_label = R.string.action_card_button_label;
    public static final int articleLabel = R.string.articleLabel;
    public static final int defaultFileExtension = R.string.defaultFileExtension;
    public static final int inputCardDefaultLabel = R.string.inputCardDefaultLabel;
    /**
     * max_selection_reached and maximum_selection_reached are two names for one resource.
     */
    public static final int max_selection_reached = R.string.maximum_selection_reached;
    public static final int maximum_selection_reached = R.string.maximum_selection_reached;
    public static final int minimum_selection_required = R.string.minimum_selection_required;
    public static final int picker_button_label = R.string.picker_button_label;
    public static final int resourceOpenFailed = R.string.resourceOpenFailed;
    /**
     * The count texts are two plain string resources here, not one R.plurals entry.
     */
    public static final int siq_articles_count_many = R.string.siq_articles_count_many;
    public static final int siq_articles_count_single = R.string.siq_articles_count_single;
    public static final int siq_articles_sub_categories_count_one = R.string.siq_articles_sub_categories_count_one;
    public static final int siq_articles_sub_categories_counts = R.string.siq_articles_sub_categories_counts;
    public static final int submit = R.string.submit;
    public static final int typing_text = R.string.typing_text;
    public static final int cancel = R.string.cancel;

    public static final int chatTransferAlreadyInProgress = R.string.chatTransferAlreadyInProgress;
    public static final int chatTransferFailed = R.string.chatTransferFailed;
    /**
     * Same resource as default_attender_name above.
     */
    public static final int defaultAttenderName = R.string.default_attender_name;
    public static final int defaultFormTitle = R.string.defaultFormTitle;
    public static final int end_chat_timer = R.string.end_chat_timer;
    public static final int gdpr_consent_accept = R.string.livechat_gdpr_consent_accept;
    public static final int gdpr_consent_decline = R.string.livechat_gdpr_consent_decline;
    public static final int gdpr_consent_title = R.string.livechat_gdpr_consent_title;
    public static final int generalFailureError = R.string.generalFailureError;
    public static final int inlineFormMessage = R.string.inlineFormMessage;
    public static final int inputCardHint = R.string.inputCardHint;
    public static final int livechat_gdpr_chatconsent = R.string.livechat_gdpr_chatconsent;
    public static final int livechat_gdpr_learnmore = R.string.livechat_gdpr_learnmore;
    public static final int messageInputHint = R.string.messageInputHint;
    public static final int microphone_permission_denied = R.string.microphone_permission_denied;
    public static final int mobile_upload_size_limit_exceeded = R.string.mobile_upload_size_limit_exceeded;
    public static final int noOnlineUserInDepartment = R.string.noOnlineUserInDepartment;
    public static final int notConnected = R.string.livechat_not_connected;
    public static final int ok = R.string.mobilisten_common_okay;
    public static final int pendingActionHint = R.string.pendingActionHint;
    public static final int permission_denied = R.string.permission_denied;
    public static final int queue_waiting = R.string.queue_waiting;
    public static final int record_audio_permission = R.string.record_audio_permission;
    public static final int textCopied = R.string.textCopied;
    /**
     * w1 maps to the R.string entry of the same name.
     */
    public static final int w1 = R.string.w1;

    public static final int alertButtonText = R.string.mobilisten_common_okay;
    /**
     * Alias of mobile_upload_size_limit_exceeded.
     */
    public static final int sizeLimitExceeded = R.string.mobile_upload_size_limit_exceeded;

    /**
     * The private constructor keeps the class a holder of static fields only.
     */
    private StringIds() {
    }
}
