/*
 * Renders one image or video attachment message in a chat list and keeps its download or upload
 * state on screen. bind does most of the work. It resets the views, picks the type icon and the
 * time/status row, then compares the local file size with the attachment size to choose a branch:
 * open on tap, blurred preview with a download action, or upload/failure. startDownload hands the
 * transfer to the UploadManager singleton and rebinds. updateStatus and updateUploadProgress
 * refresh parts of the row between binds. The chat and message fields hold the last bound values,
 * which the click handlers read when they fire.
 */
package chat.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ChatColors;
import com.zoho.livechat.android.ChatDrawables;
import com.zoho.livechat.android.ColorIds;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageAdapter;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.utils.AttachmentUtils;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;
import com.zoho.livechat.android.utils.UploadManager;

import listeners.CardClickListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import shapes.BackgroundShaper;

import common.UiUtils;

import network.ApiEndpoints;

import images.ImageLoaderKt;

import kotlin.Unit;

public class ImageAttachmentViewHolder extends BaseMessageViewHolder {
    /**
     * Gets openFile/openAttachment calls from taps on downloaded content and is passed into
     * handleAttachmentAction. If it is null, taps on downloaded content do nothing.
     */
    private final CardClickListener listener;

    /**
     * Set on every bind and read later by requestDownload and onDownloadResult, so both are null
     * until the first bind.
     */
    private SalesIQChat chat;
    public Message message;
    private final RelativeLayout contentLayout;
    private final ImageView thumbnail;
    private final View blurOverlay;
    private final RelativeLayout statusLayout;
    public RelativeLayout downloadLayout;
    private final CircularProgressView progressView;
    private final ImageView actionIcon;
    private final TextView commentText;

    private final RelativeLayout infoLayout;
    private final ImageView typeIcon;
    private final TextView sizeText;
    private final ConstraintLayout timeLayout;
    /**
     * Status icon of the plain time row; commentStatusIcon is its twin in the row shown under a
     * comment.
     */
    public final ImageView statusIcon;
    private final TextView timeText;
    private ConstraintLayout commentLayout;
    public ImageView commentStatusIcon;
    private TextView commentTimeText;
    /**
     * isOutgoing picks the color set for the card, the action tint, the progress color and the comment
     * text.
     */
    public ImageAttachmentViewHolder(View itemView, boolean isOutgoing, CardClickListener listener) {
        super(itemView,isOutgoing);
        this.listener = listener;
        // Fixed message width from the base holder, height wraps the content
        final LinearLayout messageLayout = itemView.findViewById(ViewIds.messageLayout);
        final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) messageLayout.getLayoutParams();
        layoutParams.width = getMaxCardWidth();
        layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        messageLayout.setLayoutParams(layoutParams);

        // Needed only here to set the card background color, so it is not kept as a field.
        CardView card = itemView.findViewById(ViewIds.attachmentCard);
        contentLayout = itemView.findViewById(ViewIds.contentLayout);
        thumbnail = itemView.findViewById(ViewIds.thumbnail);

        blurOverlay = itemView.findViewById(ViewIds.blurOverlay);
        // The overlay and the thumbnail use the same radius so the overlay's corners match the
        // image's.
        int radius = UiUtils.dpToPx(12.0F);
        BackgroundShaper.setRoundedBackground(
                blurOverlay,
                null,
                radius,
                ResourcesCompat.getColor(
                        blurOverlay.getResources(),
                        ChatColors.attachmentOverlay,
                        blurOverlay.getContext().getTheme()
                )
        );

        BackgroundShaper.setRoundedCorners(thumbnail,null,radius);

        statusLayout = itemView.findViewById(ViewIds.statusLayout);
        downloadLayout = itemView.findViewById(ViewIds.downloadLayout);
        progressView = itemView.findViewById(ViewIds.progressView);
        actionIcon = itemView.findViewById(ViewIds.actionIcon);
        commentText = itemView.findViewById(ViewIds.commentText);
        if (isOutgoing) {
            card.setCardBackgroundColor(ThemeUtils.resolveColor(card.getContext(), ColorIds.selfCardBackground));
            actionIcon.setColorFilter(ThemeUtils.resolveColor(actionIcon.getContext(), ColorIds.selfActionTint));
            progressView.setColor(ThemeUtils.resolveColor(progressView.getContext(), ColorIds.selfActionTint));
            commentText.setTextColor(ThemeUtils.resolveColor(commentText.getContext(), android.R.attr.textColorPrimary));
        } else {
            card.setCardBackgroundColor(ThemeUtils.resolveColor(card.getContext(), ColorIds.otherCardBackground));
            actionIcon.setColorFilter(ThemeUtils.resolveColor(actionIcon.getContext(), ColorIds.otherActionTint));
            progressView.setColor(ThemeUtils.resolveColor(progressView.getContext(), ColorIds.otherActionTint));
            commentText.setTextColor(ThemeUtils.resolveColor(commentText.getContext(), android.R.attr.textColorPrimaryInverse));
        }
        setupMessageText(commentText);
        commentText.setTypeface(UiUtils.getRegularTypeface());
        infoLayout = itemView.findViewById(ViewIds.infoLayout);
        typeIcon = itemView.findViewById(ViewIds.typeIcon);
        typeIcon.setColorFilter(ThemeUtils.resolveColor(typeIcon.getContext(), ColorIds.attachmentInfoColor));
        sizeText = itemView.findViewById(ViewIds.sizeText);
        sizeText.setTextColor(ThemeUtils.resolveColor(sizeText.getContext(), ColorIds.attachmentInfoColor));
        sizeText.setTypeface(UiUtils.getRegularTypeface());

        timeLayout = itemView.findViewById(ViewIds.timeLayout);
        statusIcon = itemView.findViewById(ViewIds.statusIcon);
        timeText = itemView.findViewById(ViewIds.timeText);
        timeText.setTextColor(ThemeUtils.resolveColor(timeText.getContext(), ColorIds.attachmentInfoColor));
        timeText.setTypeface(UiUtils.getRegularTypeface());

        commentLayout = itemView.findViewById(ViewIds.commentLayout);
        commentStatusIcon = itemView.findViewById(ViewIds.commentStatusIcon);
        commentTimeText = itemView.findViewById(ViewIds.commentTimeText);

        // The lambda reads the chat and message fields when tapped, so it acts on whatever message
        // was last bound rather than the one present when the holder was created.
        downloadLayout.setOnClickListener(v -> {
                            requestDownload(listener, v);
                });
    }

    /**
     * Joins the base URL, the screen name and the chat's visitor id into the download endpoint,
     * then appends the attachment's url, size and file name as query parameters; only the file
     * name is URL-encoded (UTF-8). Any exception, including a null chat, is logged and the string
     * built so far is returned, which stays empty if the first step fails.
     */
    private String buildDownloadUrl(SalesIQChat chat, Message.Attachment attachment) {
        String url = "";
        try {
            url = ApiEndpoints.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid());
            url += "?url="+attachment.getUrl()+"&file_size="+ attachment.getSize();
            url += "&file_name="+ URLEncoder.encode(attachment.getFileName(), "UTF-8");
        }
        catch (Exception ex) {
            LiveChatUtil.log(ex);
        }
        return url;
    }

    /**
     * Callback for handleAttachmentAction. On success it rebinds with the stored chat and the
     * message passed back. It returns Unit because the callee expects a Kotlin function type.
     */
    private Unit onDownloadResult(Boolean success, Message msg) {
        if (success) {
            bind(chat, msg);
        }
        return Unit.INSTANCE;
    }

    /**
     * Delegates to the base class with the currently bound chat and message and with
     * onDownloadResult as the completion callback.
     */
    private void requestDownload(CardClickListener listener, View view) {
        handleAttachmentAction(chat, message, actionIcon, listener, this::onDownloadResult);
    }

    /**
     * The isInProgress check on the message id stops repeated taps from starting a second transfer
     * of the same file. The local file name is built from the attachment name and the id parsed as
     * a long. After the in-progress icon is set with 4dp padding, the rebind reaches the
     * not-downloaded branch. If the manager now reports the id as running, that branch shows an
     * indeterminate spinner and clears the tap handler.
     */
    private void startDownload(Message message, String url, SalesIQChat chat, View view) {
        if (!UploadManager.getInstance().isInProgress(message.getId())) {
            UploadManager.getInstance().download(
                    message.getChatId(),
                    message.getId(),
                    url,
                    AttachmentUtils.INSTANCE.getFileName(message.getAttachment().getFileName(), LiveChatUtil.getLong(message.getId())),
                    message.getAttachment().getSize()
            );
            actionIcon.setImageResource(ChatDrawables.inProgressIcon);
            int padding = UiUtils.dpToPx(4.0F);
            actionIcon.setPadding(padding, padding, padding, padding);
            bind(chat, message);
        }
    }

    /**
     * Ready-to-download look: download icon without padding and no progress ring.
     */
    private void showIdleState() {
        progressView.setVisibility(View.GONE);
        actionIcon.setImageResource(ChatDrawables.downloadIcon);
        actionIcon.setPadding(0, 0, 0, 0);
    }

    /**
     * Puts the failed icon on both status icons and swaps the action to a padded retry icon.
     */
    private void showFailedState() {
        statusIcon.setImageResource(ChatDrawables.failedStatusIcon);
        commentStatusIcon.setImageResource(ChatDrawables.failedStatusIcon);
        actionIcon.setImageResource(ChatDrawables.retryIcon);
        int padding = UiUtils.dpToPx(4.0F);
        actionIcon.setPadding(padding, padding, padding, padding);
        progressView.setVisibility(View.GONE);
    }

    /**
     * With isInit true, the ring switches to indeterminate only if it is not already. With false,
     * the mode is left alone so determinate progress set by updateUploadProgress keeps showing.
     */
    private void showUploadingState(boolean isInit) {
        actionIcon.setImageResource(ChatDrawables.inProgressIcon);
        int padding = UiUtils.dpToPx(4.0F);
        actionIcon.setPadding(padding, padding, padding, padding);

        progressView.setVisibility(View.VISIBLE);
        if (isInit && !progressView.isIndeterminate()) {
            progressView.setIndeterminate(true);
        }
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        // Holders are reused, so each bind first hides the comment, overlay, progress and status
        // layout to drop state left by a previous message.
        super.bind(chat, message);
        this.message = message;
        this.chat = chat;
        commentText.setVisibility(View.GONE);
        blurOverlay.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);

        infoLayout.setVisibility(View.VISIBLE);
        // With no attachment, nothing below runs and only the resets above apply.
        if (message.getAttachment() != null) {

            // Video type gets the video icon. Otherwise a type string containing "gif", such as
            // "image/gif", gets the gif icon, and anything else, including a null type, gets the
            // image icon.
            if (message.getMessageType() == Message.MessageType.Video) {
                typeIcon.setImageDrawable(ResourcesCompat.getDrawable(typeIcon.getContext().getResources(), ChatDrawables.videoIcon, typeIcon.getContext().getTheme()));
            } else {
                if (message.getAttachment() != null && message.getAttachment().getType() != null && message.getAttachment().getType().contains("gif"))
                    typeIcon.setImageDrawable(ResourcesCompat.getDrawable(typeIcon.getContext().getResources(), ChatDrawables.gifIcon, typeIcon.getContext().getTheme()));
                else
                    typeIcon.setImageDrawable(ResourcesCompat.getDrawable(typeIcon.getContext().getResources(), ChatDrawables.imageIcon, typeIcon.getContext().getTheme()));
            }

            // Status icons appear only for messages that are not outgoing, and a Failure status hides
            // them.
            if (isOutgoing) {
                statusIcon.setVisibility(View.GONE);
                commentStatusIcon.setVisibility(View.GONE);
                commentTimeText.setTextColor(ThemeUtils.resolveColor(commentTimeText.getContext(), ColorIds.selfTimeColor));
            } else {
                statusIcon.setVisibility(View.VISIBLE);
                commentTimeText.setTextColor(ThemeUtils.resolveColor(commentTimeText.getContext(), ColorIds.otherTimeColor));
                commentStatusIcon.setVisibility(View.VISIBLE);

                setStatusIcon(statusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
                if (message.getStatus() == Message.MessageStatus.Failure) {
                    statusIcon.setVisibility(View.GONE);
                }
            }

            // One formatted time is used by whichever row, comment or plain, is shown.
            String timeString = message.getFormattedClientTime();

            // With a comment, time and status move into the row under the comment text and the
            // plain time row is hidden; without one it is the reverse.
            if (message.getAttachment()!=null && message.getComment() != null) {
                timeLayout.setVisibility(View.GONE);
                commentLayout.setVisibility(View.VISIBLE);

                commentText.setVisibility(View.VISIBLE);
                MessageAdapter.setMessageText(commentText, message.getComment(), isOutgoing);

                // The color is reapplied here because setMessageText runs just before it.
                if (isOutgoing) {
                    commentText.setTextColor(ThemeUtils.resolveColor(commentText.getContext(), android.R.attr.textColorPrimary));
                    commentStatusIcon.setVisibility(View.GONE);
                } else {
                    commentStatusIcon.setVisibility(View.VISIBLE);
                    commentText.setTextColor(ThemeUtils.resolveColor(commentText.getContext(), ColorIds.otherCommentColor));

                    setStatusIcon(commentStatusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
                    if (message.getStatus() == Message.MessageStatus.Failure) {
                        commentStatusIcon.setVisibility(View.GONE);
                    }
                }
                commentTimeText.setText(timeString);
            } else {
                timeLayout.setVisibility(View.VISIBLE);
                commentLayout.setVisibility(View.GONE);
                commentText.setVisibility(View.GONE);

                timeText.setText(timeString);

                if (isOutgoing) {
                    statusIcon.setVisibility(View.GONE);
                } else {
                    statusIcon.setVisibility(View.VISIBLE);
                    setStatusIcon(statusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));

                    if (message.getStatus() == Message.MessageStatus.Failure) {
                        statusIcon.setVisibility(View.GONE);
                    }
                }
            }

            // Shows the attachment's size from the message, not the local file's; for a downloaded
            // video it is later replaced by the duration.
            sizeText.setText(LiveChatUtil.getDisplayFileSize(infoLayout.getContext(), "" + message.getAttachment().getSize()));
            // localFileSize stays above 0 only when extras name an existing file with a positive
            // recorded size. In every other case it is 0, so the check below treats the file as
            // not downloaded.
            long localFileSize = 0;
            File file = null;
            Message.Extras extras = message.getExtras();
            if (extras != null) {
                localFileSize = extras.getLocalFileSize();
                file = extras.getLocalFilePath() != null ? new File(extras.getLocalFilePath()) : null;
                if (file != null && file.exists() && localFileSize > 0) {
                    ImageLoaderKt.loadImage(thumbnail, file, null, false, false, null, null, null, 10f);
                } else {
                    localFileSize = 0;
                }
            }
            // Picks the branch. For a Sent message, local 2048 and attachment 2048 means
            // downloaded, while local 1024 falls to the download branch. Any status other than
            // Sent goes to the upload/failure branch.
            if (message.getStatus() == Message.MessageStatus.Sent && message.getAttachment()!=null) {
                if (localFileSize >= message.getAttachment().getSize()) {
                    // A downloaded video gets a play icon, and its size text is replaced by the
                    // duration. If reading the duration throws, the error is logged and the size
                    // text stays.
                    if (message.getMessageType() == Message.MessageType.Video) {
                        statusLayout.setVisibility(View.VISIBLE);
                        actionIcon.setVisibility(View.VISIBLE);
                        actionIcon.setImageResource(ChatDrawables.playIcon);
                        actionIcon.setPadding(0, 0, 0, 0);
                        try {
                            sizeText.setText(extras.getMediaDurationText());
                        }
                        catch (Exception ex) {
                            LiveChatUtil.log(ex);
                        }
                    } else {
                        // A downloaded image needs no action icon or info strip, so only the
                        // picture shows.
                        actionIcon.setVisibility(View.GONE);
                        infoLayout.setVisibility(View.GONE);
                    }
                    // Copied into a final local so the anonymous listener below can capture it.
                    File finalFile = file;
                    contentLayout.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null) {
                                        Rect bounds = new Rect();
                                        contentLayout.getGlobalVisibleRect(bounds);
                                        // A video opens the local file; other types open from the
                                        // thumbnail view together with the message.
                                        if (message.getMessageType() == Message.MessageType.Video) {
                                            listener.openFile(finalFile);
                                        } else {
                                            listener.openAttachment(thumbnail, message);
                                        }
                                    }
                                }
                            }
                    );
                } else {
                    // Not fully downloaded: the overlay dims the preview and the action icon
                    // offers the download.
                    blurOverlay.setVisibility(View.VISIBLE);
                    statusLayout.setVisibility(View.VISIBLE);
                    actionIcon.setVisibility(View.VISIBLE);
                    // Built here so the tap handler set below can start the download with it.
                    String url = buildDownloadUrl(chat, message.getAttachment());
                    if (message.getAttachment().getBlurImage() != null) {
                        // The blur preview arrives as a Base64 string and is decoded into a bitmap
                        // for the thumbnail.
                        byte[] blurDecodedBytes = Base64.decode(message.getAttachment().getBlurImage(), Base64.DEFAULT);
                        WeakReference<Bitmap> weakBitmap = new WeakReference<>(BitmapFactory.decodeByteArray(blurDecodedBytes, 0, blurDecodedBytes.length));
                        thumbnail.setImageBitmap(weakBitmap.get());
                    }
                    // While a transfer is running the tap handler is cleared so a tap cannot start
                    // another. Otherwise the idle look is shown and a tap calls startDownload.
                    if (UploadManager.getInstance().isInProgress(message.getId())) {
                        showUploadingState(true);
                        contentLayout.setOnClickListener(null);
                    } else {
                        showIdleState();
                        contentLayout.setOnClickListener(v -> startDownload(message, url, chat, v));
                    }
                }
            } else {
                // Not yet sent: no overlay and no tap action. Failure shows the retry look; any
                // other status, such as Uploading, shows an indeterminate spinner.
                blurOverlay.setVisibility(View.GONE);
                statusLayout.setVisibility(View.VISIBLE);
                contentLayout.setOnClickListener(null);
                actionIcon.setVisibility(View.VISIBLE);
                if (message.getStatus() == Message.MessageStatus.Failure) {
                    showFailedState();
                } else {
                    showUploadingState(true);
                }
            }
        }
    }

    /**
     * Refreshes status without a full rebind and ignores a null message. The icon updated is the
     * comment row's when a comment exists, else the plain row's. Failure hides statusIcon and
     * shows the retry look, Uploading shows progress without forcing indeterminate, and other
     * statuses only change the icon.
     */
    public void updateStatus(Message message) {
        if (message != null) {
            this.message = message;
            if (message.getComment() != null) {
                super.setStatusIcon(commentStatusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
            } else {
                super.setStatusIcon(statusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
            }

            if (message.getStatus() == Message.MessageStatus.Failure) {
                statusIcon.setVisibility(View.GONE);
                showFailedState();
            }
            else if (message.getStatus() == Message.MessageStatus.Uploading) {
                showUploadingState(false);
            }
        }
    }

    // Shows determinate progress only for the bound message while its transfer is running
    public void updateUploadProgress(String messageId, int progress) {
        // Applies only when the bound message is uploading or the manager reports the id running,
        // the id matches the bound message, the holder still has an adapter position, and progress
        // is not negative. For example, progress 40 for the bound id sets the ring to 40. The
        // first such update resets the animation and leaves indeterminate mode.
        if ((message.getStatus() == Message.MessageStatus.Uploading || UploadManager.getInstance().isInProgress(messageId)) && message.getId().equals(messageId) && getAdapterPosition() != RecyclerView.NO_POSITION && progress > -1) {
            showUploadingState(false);
            if (progressView.isIndeterminate()) {
                progressView.resetAnimation();
                progressView.setIndeterminate(false);
            }
            progressView.setProgress(progress);
        } else if (message.getStatus() == Message.MessageStatus.Sent) {
            showIdleState();
        }
    }
}
