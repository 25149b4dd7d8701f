/*
 * Binds a file-attachment chat message into a reused list row, showing its file name, size and
 * extension. bind picks the comment layout or the plain layout and colours it by direction. It
 * then decides from the message status whether tapping opens a complete local copy, starts a
 * download through UploadManager, or does nothing while a spinner or failed icon shows. The
 * message and chat fields stored by bind are read later by the download button handler and by
 * updateUploadProgress, so bind must run before either fires. Starting a download and a successful
 * download result both call bind again to redraw the row.
 */
package chat.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ColorIds;
import com.zoho.livechat.android.ChatDrawables;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageAdapter;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.StringIds;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.utils.AttachmentUtils;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;
import com.zoho.livechat.android.utils.UploadManager;

import common.UiUtils;
import kotlin.Unit;
import listeners.CardClickListener;
import network.ApiEndpoints;

import java.io.File;
import java.net.URLEncoder;

import shapes.BackgroundShaper;

public class AttachmentViewHolder extends BaseMessageViewHolder {

    /**
     * Status icon for the comment layout; bind shows and updates it only when isOutgoing is false.
     */
    public ImageView commentStatusIcon;
    /**
     * Status icon for the plain layout, also updated by bind only for the receiver side;
     * showFailedState hides it.
     */
    public ImageView statusIcon;
    private ConstraintLayout container;
    private ConstraintLayout plainLayout;
    private TextView time;
    /**
     * Holds the last bound message, or the copy returned by a download result; read at click time
     * by the download button and by updateUploadProgress.
     */
    private Message message;
    /**
     * Set by every bind and reused by the download button handler and by the rebind after a
     * successful download.
     */
    private SalesIQChat chat;
    private CardClickListener listener;
    private ConstraintLayout commentLayout;
    private ImageView fileIcon;
    private TextView fileNameText;
    private TextView fileSizeText;
    private CircularProgressView progressView;
    private RelativeLayout bubble;
    private RelativeLayout downloadButton;
    private RelativeLayout progressLayout;
    private ImageView actionIcon;
    private TextView fileTypeText;
    private TextView commentText;
    private View fileBackground;
    private TextView commentTime;


    /**
     * Only the container and time colours, which depend only on isOutgoing, are set here. Everything
     * that depends on the message is set again in bind, because a holder is reused across
     * messages.
     */
    public AttachmentViewHolder(View view, boolean isOutgoing, final CardClickListener listener) {
        super(view, isOutgoing);
        this.listener = listener;
        container = view.findViewById(ViewIds.attachmentContainer);
        plainLayout = view.findViewById(ViewIds.attachmentPlainLayout);
        time = view.findViewById(ViewIds.attachmentTime);
        commentLayout = view.findViewById(ViewIds.attachmentCommentLayout);
        fileIcon = view.findViewById(ViewIds.attachmentFileIcon);
        fileNameText = view.findViewById(ViewIds.attachmentFileName);
        fileNameText.setTypeface(UiUtils.getMediumTypeface());
        fileSizeText = view.findViewById(ViewIds.attachmentFileSize);
        fileSizeText.setTypeface(UiUtils.getRegularTypeface());
        downloadButton = view.findViewById(ViewIds.attachmentDownloadButton);
        progressLayout = view.findViewById(ViewIds.attachmentProgressLayout);
        actionIcon = view.findViewById(ViewIds.attachmentActionIcon);
        progressView = view.findViewById(ViewIds.attachmentProgress);
        bubble = view.findViewById(ViewIds.attachmentBubble);
        fileTypeText = view.findViewById(ViewIds.attachmentFileType);
        fileTypeText.setTypeface(UiUtils.getRegularTypeface());
        fileBackground = view.findViewById(ViewIds.attachmentFileBackground);
        commentText = view.findViewById(ViewIds.attachmentComment);
        commentText.setTypeface(UiUtils.getRegularTypeface());
        commentText.setTextColor(ThemeUtils.resolveColor(commentText.getContext(), android.R.attr.textColorPrimary));
        commentStatusIcon = view.findViewById(ViewIds.attachmentCommentStatusIcon);
        statusIcon = view.findViewById(ViewIds.attachmentStatusIcon);
        commentTime = view.findViewById(ViewIds.attachmentCommentTime);
        commentTime.setTypeface(UiUtils.getRegularTypeface());

        if (isOutgoing) {
            setBackgroundFromAttr(container, ColorIds.senderBubbleBackground);
            commentText.setBackgroundColor(ThemeUtils.resolveColor(commentText.getContext(), ColorIds.senderBubbleBackground));
            // The comment status icon stays hidden for senders. bind makes it visible only
            // in the receiver branch.
            commentStatusIcon.setVisibility(View.GONE);
            time.setTextColor(ThemeUtils.resolveColor(time.getContext(), ColorIds.senderTimeText));
        } else {
            setBackgroundFromAttr(container, ColorIds.receiverBubbleBackground);
            time.setTextColor(ThemeUtils.resolveColor(time.getContext(), ColorIds.receiverTimeText));
        }

        // The lambda reads the message and chat fields when clicked, not when the holder is built,
        // so it always acts on whatever bind or onDownloadResult stored last.
        downloadButton.setOnClickListener(v -> onDownloadClick(listener, v));
        setupMessageText(commentText);

    }

    /**
     * Takes the text after the last dot, e.g. report.final.pdf gives pdf. A name like .bashrc (dot
     * at index 0), a name with no dot, or a trailing dot such as name. leaves the extension null
     * or empty, and the default string resource is returned instead; a null name throws inside the
     * try and also falls back to the default.
     */
    private String getFileExtension(Context context, String fileName) {
        String textExtension = null;
        try {
            if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0) {
                textExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
            }
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return TextUtils.isEmpty(textExtension) ? context.getString(StringIds.defaultFileExtension) : textExtension;
    }

    /**
     * Builds the base URL plus a path holding the screen name and visitor id, then appends the
     * url, file_size and file_name query parameters in that order. Only the file name goes through
     * URLEncoder, e.g. my report.pdf becomes my+report.pdf. If a step throws, the URL built up to
     * that step is returned, or an empty string if the first step fails.
     */
    private String buildDownloadUrl(SalesIQChat chat, Message.Attachment attachment) {
        String url = "";
        try {
            url = ApiEndpoints.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid());

            url = url + "?url=" + attachment.getUrl();
            url = url + "&file_size=" + attachment.getSize();

            String fileName = URLEncoder.encode(attachment.getFileName(), "UTF-8");
            url = url + "&file_name=" + fileName;

        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return url;
    }

    /**
     * The returned message is stored even on failure, so the next click works on the latest copy.
     * A rebind happens only on success. The callback requires a Unit result.
     */
    private Unit onDownloadResult(Boolean isSuccess, Message msg) {
        this.message = msg;
        if (isSuccess) {
            bind(chat, msg);
        }
        return Unit.INSTANCE;
    }

    /**
     * Hands the stored chat and message to the base class handleAttachmentAction with the action
     * icon and listener; its result comes back through onDownloadResult.
     */
    private void onDownloadClick(CardClickListener listener, View view) {
        handleAttachmentAction(chat, message, actionIcon, listener, (result, msg) -> onDownloadResult(result, msg));
    }

    /**
     * Opening is left entirely to the listener; with no listener set, a tap on a downloaded file
     * does nothing.
     */
    private void onFileClick(File file, View view) {
        if (listener != null) {
            listener.openFile(file);
        }
    }

    /**
     * Restarts the transfer under this chat and message id, using a file name derived from the
     * attachment name and the numeric message id. Rebinding then lets bind show progress if
     * the manager reports the id as active.
     */
    private void onDownloadStart(Message message, String downloadUrl, Message.Attachment attachment, SalesIQChat chat, View view) {
        UploadManager.getInstance().download(message.getChatId(), message.getId(), downloadUrl, AttachmentUtils.INSTANCE.getFileName(attachment.getFileName(), LiveChatUtil.getLong(message.getId())), attachment.getSize());
        // This icon only lasts until the rebind below: bind keeps the in-progress icon if
        // UploadManager reports the id as active, otherwise it shows the download icon again.
        actionIcon.setImageResource(ChatDrawables.attachmentInProgress);
        bind(chat, message);
    }

    /**
     * Shared by the status-icon update and bind, so a failure looks the same whichever path
     * reports it.
     */
    private void showFailedState() {
        statusIcon.setVisibility(View.GONE);
        actionIcon.setImageResource(ChatDrawables.attachmentFailed);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Draws the status as the base class does, and on Failure also switches the attachment
     * controls to the failed look. Within this class bind calls it only when isOutgoing is false.
     */
    @Override
    public void setStatusIcon(ImageView statusIcon, Message.MessageStatus status, Boolean isSeen) {
        super.setStatusIcon(statusIcon, status, isSeen);
        if (status == Message.MessageStatus.Failure) {
            showFailedState();
        }
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        // Width is capped on every bind because the holder may be reused after a message of
        // another kind or size.
        container.setMaxWidth(getMaxCardWidth());
        this.message = message;
        this.chat = chat;
        // Hidden first so a reused holder that last showed a comment does not keep it; only the
        // comment branch makes it visible again.
        commentText.setVisibility(View.GONE);


        Message.Attachment attachment = message.getAttachment();
        // With no attachment, only the base bind, width cap and stored fields change, and every
        // other view keeps what the previous message left.
        if (attachment != null) {
            fileNameText.setText(attachment.getFileName());
            // The size is passed as its decimal string, e.g. a size of 2048 becomes "2048", and
            // formatting is left to getDisplayFileSize.
            fileSizeText.setText(LiveChatUtil.getDisplayFileSize(container.getContext(), attachment.getSize() + ""));
            fileTypeText.setText(getFileExtension(fileTypeText.getContext(), attachment.getFileName()));

            String timeText = message.getFormattedClientTime();


            // Any non-null comment, even an empty one, selects the comment layout; only null
            // selects the plain layout.
            if (message.getComment() != null) {
                plainLayout.setVisibility(View.GONE);
                commentLayout.setVisibility(View.VISIBLE);
                // The comment layout pads all four sides by 10dp, while the plain layout below
                // leaves the bottom at 0.
                bubble.setPadding(UiUtils.dpToPx(10), UiUtils.dpToPx(10), UiUtils.dpToPx(10), UiUtils.dpToPx(10));
                commentText.setVisibility(View.VISIBLE);

                MessageAdapter.setMessageText(commentText, message.getComment(), isOutgoing);
                commentTime.setText(timeText);

                // Every colour is set on every bind, for both directions, so nothing from a
                // previous message of the other direction or layout survives on a reused holder.
                // In this layout the time goes to commentTime, not time.
                if (isOutgoing) {
                    progressView.setColor(ThemeUtils.resolveColor(progressView.getContext(), ColorIds.senderCommentAttachmentIcon));
                    fileIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(fileIcon.getContext(), ChatDrawables.attachmentFile, ThemeUtils.resolveColor(fileIcon.getContext(), ColorIds.senderCommentAttachmentIcon)));
                    progressLayout.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.resolveColor(progressLayout.getContext(), ColorIds.senderCommentAttachmentButton)));
                    actionIcon.setColorFilter(ThemeUtils.resolveColor(actionIcon.getContext(), ColorIds.senderCommentAttachmentIcon));
                    fileBackground.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.resolveColor(fileNameText.getContext(), ColorIds.senderCommentFileBackground)));
                    fileTypeText.setTextColor(ThemeUtils.resolveColor(fileNameText.getContext(), ColorIds.senderCommentFileType));
                    commentTime.setTextColor(ThemeUtils.resolveColor(fileNameText.getContext(), ColorIds.senderTimeText));
                    downloadButton.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.resolveColor(downloadButton.getContext(), ColorIds.senderCommentAttachmentButton)));
                    commentText.setTextColor(ThemeUtils.resolveColor(commentText.getContext(), android.R.attr.textColorPrimary));
                    fileSizeText.setTextColor(ThemeUtils.resolveColor(fileNameText.getContext(), ColorIds.senderCommentFileSize));
                    fileNameText.setTextColor(ThemeUtils.resolveColor(fileNameText.getContext(), ColorIds.senderCommentFileName));
                } else {
                    progressView.setColor(ThemeUtils.resolveColor(progressView.getContext(), ColorIds.receiverCommentAttachmentIcon));
                    fileIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(fileIcon.getContext(), ChatDrawables.attachmentFile, ThemeUtils.resolveColor(fileIcon.getContext(), ColorIds.receiverCommentAttachmentIcon)));
                    progressLayout.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.resolveColor(progressLayout.getContext(), ColorIds.receiverCommentAttachmentButton)));
                    actionIcon.setColorFilter(ThemeUtils.resolveColor(actionIcon.getContext(), ColorIds.receiverCommentAttachmentIcon));
                    fileBackground.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.resolveColor(fileNameText.getContext(), ColorIds.receiverCommentFileBackground)));
                    fileTypeText.setTextColor(ThemeUtils.resolveColor(fileNameText.getContext(), ColorIds.receiverCommentFileType));
                    commentTime.setTextColor(ThemeUtils.resolveColor(fileNameText.getContext(), ColorIds.receiverTimeText));
                    downloadButton.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.resolveColor(downloadButton.getContext(), ColorIds.receiverCommentAttachmentButton)));
                    commentText.setTextColor(ThemeUtils.resolveColor(commentText.getContext(), ColorIds.receiverCommentText));
                    fileSizeText.setTextColor(ThemeUtils.resolveColor(fileNameText.getContext(), ColorIds.receiverCommentFileSize));
                    fileNameText.setTextColor(ThemeUtils.resolveColor(fileNameText.getContext(), ColorIds.receiverCommentFileName));
                    // The comment status icon is shown and updated only when isOutgoing is false.
                    commentStatusIcon.setVisibility(View.VISIBLE);
                    setStatusIcon(commentStatusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
                }


                // Only the top corners of the bubble are rounded
                float cornerRadius = UiUtils.dpToPx(10);
                BackgroundShaper.setRoundedBackground(bubble, new float[]{cornerRadius,
                                cornerRadius,
                                cornerRadius,
                                cornerRadius,
                                0,
                                0,
                                0,
                                0},
                        null,
                        ThemeUtils.resolveColor(container.getContext(), ColorIds.commentBubbleBackground));
            } else {
                // Both layouts are reset here because the holder may have last shown a comment,
                // which turned the plain layout off and the comment layout on.
                commentText.setVisibility(View.GONE);
                commentLayout.setVisibility(View.GONE);
                plainLayout.setVisibility(View.VISIBLE);
                // Here the bubble gets a flat bubble colour, which replaces the rounded top-corner
                // background the comment branch may have set earlier on this holder.
                if (isOutgoing) {
                    progressView.setColor(ThemeUtils.resolveColor(progressView.getContext(), ColorIds.senderAttachmentIcon));
                    fileIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(fileIcon.getContext(), ChatDrawables.attachmentFile, ThemeUtils.resolveColor(fileIcon.getContext(), ColorIds.senderAttachmentIcon)));
                    progressLayout.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.resolveColor(progressLayout.getContext(), ColorIds.senderAttachmentButton)));
                    actionIcon.setColorFilter(ThemeUtils.resolveColor(actionIcon.getContext(), ColorIds.senderAttachmentIcon));
                    fileBackground.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.resolveColor(fileNameText.getContext(), ColorIds.senderFileBackground)));
                    fileTypeText.setTextColor(ThemeUtils.resolveColor(fileNameText.getContext(), ColorIds.senderFileType));
                    downloadButton.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.resolveColor(downloadButton.getContext(), ColorIds.senderAttachmentButton)));
                    fileSizeText.setTextColor(ThemeUtils.resolveColor(fileNameText.getContext(), ColorIds.senderFileSize));
                    fileNameText.setTextColor(ThemeUtils.resolveColor(fileNameText.getContext(), ColorIds.senderFileName));
                    plainLayout.setBackgroundColor(ThemeUtils.resolveColor(plainLayout.getContext(), ColorIds.senderBubbleBackground));
                    bubble.setBackgroundColor(ThemeUtils.resolveColor(bubble.getContext(), ColorIds.senderBubbleBackground));
                } else {
                    progressView.setColor(ThemeUtils.resolveColor(progressView.getContext(), ColorIds.receiverAttachmentIcon));
                    fileIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(fileIcon.getContext(), ChatDrawables.attachmentFile, ThemeUtils.resolveColor(fileIcon.getContext(), ColorIds.receiverAttachmentIcon)));
                    progressLayout.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.resolveColor(progressLayout.getContext(), ColorIds.receiverAttachmentButton)));
                    actionIcon.setColorFilter(ThemeUtils.resolveColor(actionIcon.getContext(), ColorIds.receiverAttachmentIcon));
                    fileBackground.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.resolveColor(fileNameText.getContext(), ColorIds.receiverFileBackground)));
                    fileTypeText.setTextColor(ThemeUtils.resolveColor(fileNameText.getContext(), ColorIds.receiverFileType));
                    downloadButton.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.resolveColor(downloadButton.getContext(), ColorIds.receiverAttachmentButton)));
                    fileSizeText.setTextColor(ThemeUtils.resolveColor(fileNameText.getContext(), ColorIds.receiverFileSize));
                    fileNameText.setTextColor(ThemeUtils.resolveColor(fileNameText.getContext(), ColorIds.receiverFileName));
                    plainLayout.setBackgroundColor(ThemeUtils.resolveColor(plainLayout.getContext(), ColorIds.receiverBubbleBackground));
                    bubble.setBackgroundColor(ThemeUtils.resolveColor(bubble.getContext(), ColorIds.receiverBubbleBackground));
                }


                // Bottom padding is 0 here, unlike the 10dp of the comment layout.
                bubble.setPadding(UiUtils.dpToPx(10), UiUtils.dpToPx(10), UiUtils.dpToPx(10), 0);
                time.setText(timeText);
                // The plain status icon is shown and updated only for the receiver side; for
                // senders its visibility is not changed here.
                if (!isOutgoing) {
                    statusIcon.setVisibility(View.VISIBLE);
                    setStatusIcon(statusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
                }

            }

            // Sent offers open or download; Sending, Uploading and Failure show a spinner or the
            // failed look with no bubble tap. Any other status leaves the bubble listener, icons
            // and progress from the previous bind unchanged.
            if (message.getStatus() == Message.MessageStatus.Sent) {
                // With no extras or no stored path the file is null, so download is offered. A
                // local file of 500 bytes for an attachment of 1000 counts as incomplete and is
                // downloaded again; 1000 or more counts as complete.
                File attachmentFile = message.getExtras() != null && message.getExtras().getLocalFilePath() != null ? new File(message.getExtras().getLocalFilePath()) : null;
                // A complete local copy is opened directly instead of being downloaded again
                if (attachmentFile != null && attachmentFile.exists() && message.getExtras().getLocalFileSize() >= attachment.getSize()) {
                    downloadButton.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.VISIBLE);
                    actionIcon.setImageDrawable(actionIcon.getContext().getResources().getDrawable(ChatDrawables.attachmentDownloaded));
                    bubble.setOnClickListener(view -> onFileClick(attachmentFile, view));
                } else {
                    // The URL is built on every bind and captured by the download handler below, so a
                    // click uses the chat and attachment of this bind.
                    String downloadUrl = buildDownloadUrl(chat, attachment);
                    downloadButton.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    // While UploadManager reports this id as active, the bubble tap is cleared so
                    // a second tap does not call onDownloadStart again, and the spinner runs
                    // indeterminate until updateUploadProgress reports a value.
                    if (UploadManager.getInstance().isInProgress(message.getId())) {
                        actionIcon.setImageResource(ChatDrawables.attachmentInProgress);
                        progressView.setVisibility(View.VISIBLE);
                        // The check leaves an indeterminate state that is already running
                        // untouched.
                        if (!progressView.isIndeterminate()) {
                            progressView.setIndeterminate(true);
                        }
                        bubble.setOnClickListener(null);
                    } else {
                        actionIcon.setImageResource(ChatDrawables.attachmentDownload);
                        progressView.setVisibility(View.GONE);
                        // The lambda captures the message, URL, attachment and chat of this bind,
                        // so a tap starts the download for the message this row showed at bind
                        // time.
                        bubble.setOnClickListener(view -> onDownloadStart(message, downloadUrl, attachment, chat, view));
                    }
                }
            } else if (message.getStatus() == Message.MessageStatus.Sending || message.getStatus() == Message.MessageStatus.Uploading || message.getStatus() == Message.MessageStatus.Failure) {
                // No tap action while the message is being sent or has failed; the download button
                // stays visible to carry the in-progress or failed icon.
                bubble.setOnClickListener(null);
                downloadButton.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                if (message.getStatus() == Message.MessageStatus.Failure) {
                    showFailedState();
                } else {
                    actionIcon.setImageResource(ChatDrawables.attachmentInProgress);
                    progressView.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    if (!progressView.isIndeterminate()) {
                        progressView.setIndeterminate(true);
                    }
                }
            }
        }

    }

    /**
     * Applies only when the bound message has this id, is Uploading or is reported active by
     * UploadManager, and the holder still has an adapter position, since a recycled holder may now
     * show another message. A negative progress is ignored. The first non-negative value resets
     * the animation and leaves indeterminate mode, e.g. calls with -1, 0 and 40 keep the spinner
     * for -1, then show 0, then 40.
     */
    public void updateUploadProgress(String messageId, int progress) {
        if ((message.getStatus() == Message.MessageStatus.Uploading || UploadManager.getInstance().isInProgress(messageId)) && message.getId().equals(messageId) && getAdapterPosition() != RecyclerView.NO_POSITION) {
            if (progress > -1) {
                if (progressView.isIndeterminate()) {
                    progressView.resetAnimation();
                    progressView.setIndeterminate(false);
                }
                progressView.setProgress(progress);
            }
        }
    }


}
