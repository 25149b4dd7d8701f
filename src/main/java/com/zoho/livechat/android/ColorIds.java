/*
 * Gathers theme attribute ids for the chat screens' colours in one holder class. Each field stores
 * an attribute id, not a colour: the caller resolves it against the current theme to get the
 * colour, so the same field yields different colours under different themes. Several fields share
 * one attribute, so changing that attribute in the theme changes every alias together. If the
 * active theme defines no value for an attribute, resolving it finds nothing.
 */
package com.zoho.livechat.android;

/**
 * Theme colour attributes (R.attr), resolved through ThemeUtils.resolveColor; values are in the SDK theme.
 */
public final class ColorIds {
    /**
     * Using one of these ids directly as a colour int, without resolving it, gives a meaningless
     * colour rather than an error, since both are plain ints.
     */
    public static final int accentColor = R.attr.accentColor;
    public static final int articleTypeColor = R.attr.articleTypeColor;
    public static final int article_category_background_color = R.attr.article_category_background_color;
    public static final int attachmentInfoColor = R.attr.attachmentInfoColor;
    /**
     * Bubble, card and comment backgrounds are separate attributes, so a theme can colour each
     * surface on its own.
     */
    public static final int bubbleBackgroundColor = R.attr.bubbleBackgroundColor;
    public static final int cardBackgroundColor = R.attr.cardBackgroundColor;
    public static final int card_button_background = R.attr.card_button_background;
    public static final int card_button_icon = R.attr.card_button_icon;
    public static final int chip_remove_icon_color = R.attr.chip_remove_icon_color;
    public static final int chip_stroke_color = R.attr.chip_stroke_color;
    public static final int commentBubbleBackground = R.attr.commentBubbleBackground;
    public static final int dark_icon_tint = R.attr.dark_icon_tint;
    public static final int dialogButtonColor = R.attr.dialogButtonColor;
    public static final int dialog_text_color = R.attr.dialog_text_color;
    public static final int done_button_active_color = R.attr.done_button_active_color;
    public static final int dropdown_arrow_color = R.attr.dropdown_arrow_color;
    public static final int dropdown_input_background = R.attr.dropdown_input_background;
    public static final int field_background_color = R.attr.field_background_color;
    /**
     * Footer, time and tint attributes come in sender and receiver pairs, so each side of the
     * conversation can take its own value.
     */
    public static final int footer_text_receiver = R.attr.footer_text_receiver;
    public static final int footer_text_sender = R.attr.footer_text_sender;
    public static final int generated_indication_icon_color = R.attr.generated_indication_icon_color;
    public static final int inputCardBackgroundColor = R.attr.inputCardBackgroundColor;
    public static final int load_more_color = R.attr.load_more_color;
    public static final int load_more_line_color = R.attr.load_more_line_color;
    /**
     * The four multi-selection attributes split normal from selected state for both background and
     * text; single selection further down has just one background and one text attribute.
     */
    public static final int multi_selection_background = R.attr.multi_selection_background;
    public static final int multi_selection_selected_background = R.attr.multi_selection_selected_background;
    public static final int multi_selection_selected_text = R.attr.multi_selection_selected_text;
    public static final int multi_selection_text = R.attr.multi_selection_text;
    public static final int option_text_color = R.attr.option_text_color;
    public static final int otherActionTint = R.attr.otherActionTint;
    public static final int otherCardBackground = R.attr.otherCardBackground;
    public static final int otherCommentColor = R.attr.otherCommentColor;
    public static final int otherTimeColor = R.attr.otherTimeColor;
    public static final int phraseBackground = R.attr.phraseBackground;
    public static final int phraseBorder = R.attr.phraseBorder;
    public static final int received_message_time_color = R.attr.received_message_time_color;
    /**
     * The sender attributes further down repeat most of these receiver names, receiverCommentText
     * being the one with no sender match.
     */
    public static final int receiverAttachmentButton = R.attr.receiverAttachmentButton;
    public static final int receiverAttachmentIcon = R.attr.receiverAttachmentIcon;
    public static final int receiverBubbleBackground = R.attr.receiverBubbleBackground;
    public static final int receiverCommentAttachmentButton = R.attr.receiverCommentAttachmentButton;
    public static final int receiverCommentAttachmentIcon = R.attr.receiverCommentAttachmentIcon;
    public static final int receiverCommentFileBackground = R.attr.receiverCommentFileBackground;
    public static final int receiverCommentFileName = R.attr.receiverCommentFileName;
    public static final int receiverCommentFileSize = R.attr.receiverCommentFileSize;
    public static final int receiverCommentFileType = R.attr.receiverCommentFileType;
    public static final int receiverCommentText = R.attr.receiverCommentText;
    public static final int receiverFileBackground = R.attr.receiverFileBackground;
    public static final int receiverFileName = R.attr.receiverFileName;
    public static final int receiverFileSize = R.attr.receiverFileSize;
    public static final int receiverFileType = R.attr.receiverFileType;
    public static final int receiverTimeText = R.attr.receiverTimeText;
    public static final int record_icon_tint = R.attr.record_icon_tint;
    public static final int selfActionTint = R.attr.selfActionTint;
    public static final int selfCardBackground = R.attr.selfCardBackground;
    public static final int selfTimeColor = R.attr.selfTimeColor;
    /**
     * send_icon here is a theme colour attribute, not the send drawable held in ChatDrawables.
     */
    public static final int send_icon = R.attr.send_icon;
    public static final int senderAttachmentButton = R.attr.senderAttachmentButton;
    public static final int senderAttachmentIcon = R.attr.senderAttachmentIcon;
    public static final int senderBubbleBackground = R.attr.senderBubbleBackground;
    public static final int senderCommentAttachmentButton = R.attr.senderCommentAttachmentButton;
    public static final int senderCommentAttachmentIcon = R.attr.senderCommentAttachmentIcon;
    public static final int senderCommentFileBackground = R.attr.senderCommentFileBackground;
    public static final int senderCommentFileName = R.attr.senderCommentFileName;
    public static final int senderCommentFileSize = R.attr.senderCommentFileSize;
    public static final int senderCommentFileType = R.attr.senderCommentFileType;
    public static final int senderFileBackground = R.attr.senderFileBackground;
    public static final int senderFileName = R.attr.senderFileName;
    public static final int senderFileSize = R.attr.senderFileSize;
    public static final int senderFileType = R.attr.senderFileType;
    public static final int senderTimeText = R.attr.senderTimeText;
    public static final int sent_message_time_color = R.attr.sent_message_time_color;
    public static final int shareSendButtonColor = R.attr.shareSendButtonColor;
    public static final int single_selection_background = R.attr.single_selection_background;
    public static final int single_selection_text = R.attr.single_selection_text;
    public static final int sliderBackgroundColor = R.attr.sliderBackgroundColor;
    /**
     * Selected and unselected star ratings use separate attributes, so the theme sets each state's
     * colour.
     */
    public static final int star_rating_selected = R.attr.star_rating_selected;
    public static final int star_rating_unselected = R.attr.star_rating_unselected;
    /**
     * submitButtonColor and submit_button_background are distinct attributes despite their similar
     * names, so a theme defines each separately.
     */
    public static final int submitButtonColor = R.attr.submitButtonColor;
    public static final int submit_button_background = R.attr.submit_button_background;
    public static final int timeTextColor = R.attr.timeTextColor;
    /**
     * The disabled and enabled voice icon states are separate attributes, so they can take
     * different colours.
     */
    public static final int voice_icon_disabled = R.attr.voice_icon_disabled;
    public static final int voice_icon_enabled = R.attr.voice_icon_enabled;
    /**
     * B2 and u2 keep their generated attribute names as they stand.
     */
    public static final int B2 = R.attr.B2;
    public static final int u2 = R.attr.u2;
    /**
     * These four fields all hold R.attr.dialogButtonColor, the same id as dialogButtonColor above,
     * so every one resolves to the same colour.
     */
    public static final int dialogButton = R.attr.dialogButtonColor;
    public static final int dialog_button_color = R.attr.dialogButtonColor;
    public static final int dialog_button_text = R.attr.dialogButtonColor;
    public static final int positiveButtonColor = R.attr.dialogButtonColor;
    /**
     * accent_color holds R.attr.accentColor, the same id as accentColor at the top.
     */
    public static final int accent_color = R.attr.accentColor;

    /**
     * Private so the holder is never instantiated; all access is through the static fields.
     */
    private ColorIds() {
    }
}
