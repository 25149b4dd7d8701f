/*
 * Gathers drawable resource ids as static constants so callers can refer to them through one
 * class; nothing here loads or decodes a drawable, and the class cannot be instantiated. The ids
 * are assigned by the build, so a number saved from one build may point at a different drawable
 * after a rebuild.
 */
package com.zoho.livechat.android;

/**
 * Drawables (R.drawable); camelCase names point at snake_case files.
 */
public final class ChatDrawables {
    /**
     * These three fields keep their generated names as they stand; U2 and Q2 differ in case from
     * the resource names they point at.
     */
    public static final int n3 = R.drawable.n3;
    public static final int U2 = R.drawable.u2;
    public static final int Q2 = R.drawable.q2;
    public static final int ic_email = R.drawable.ic_email;
    public static final int ic_end_chat = R.drawable.ic_end_chat;
    public static final int ic_feedback = R.drawable.ic_feedback;
    /**
     * From here the field name may differ from the file name, for example filePlaceholder maps to
     * file_placeholder.
     */
    public static final int filePlaceholder = R.drawable.file_placeholder;
    /**
     * sendIcon and ic_send further down both hold R.drawable.ic_send, so they name the same
     * drawable.
     */
    public static final int sendIcon = R.drawable.ic_send;
    public static final int attachmentDownload = R.drawable.attachment_download;
    public static final int attachmentDownloaded = R.drawable.attachment_downloaded;
    public static final int attachmentFailed = R.drawable.attachment_failed;
    public static final int attachmentFile = R.drawable.attachment_file;
    public static final int attachmentInProgress = R.drawable.attachment_in_progress;
    public static final int avatarPlaceholderDark = R.drawable.avatar_placeholder_dark;
    public static final int avatarPlaceholderLight = R.drawable.avatar_placeholder_light;
    public static final int category_icon_dark = R.drawable.category_icon_dark;
    public static final int category_icon_light = R.drawable.category_icon_light;
    public static final int dialog_background = R.drawable.dialog_background;
    public static final int downloadIcon = R.drawable.download_icon;
    public static final int failedStatusIcon = R.drawable.failed_status_icon;
    public static final int gifIcon = R.drawable.gif_icon;
    public static final int ic_play = R.drawable.ic_play;
    public static final int imageIcon = R.drawable.image_icon;
    public static final int inProgressIcon = R.drawable.in_progress_icon;
    public static final int playIcon = R.drawable.play_icon;
    public static final int retryIcon = R.drawable.retry_icon;
    public static final int sliderThumb = R.drawable.slider_thumb;
    public static final int star_rating_icon = R.drawable.star_rating_icon;
    public static final int videoIcon = R.drawable.video_icon;

    public static final int ic_send = R.drawable.ic_send;
    public static final int ic_voice_message = R.drawable.ic_voice_message;

    /**
     * Private so the holder is never instantiated.
     */
    private ChatDrawables() {
    }
}
