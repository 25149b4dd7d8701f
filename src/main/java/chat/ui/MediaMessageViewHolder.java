/*
 * Binds a chat message that carries a playable media attachment into a list row, and drives its
 * upload, download and playback display. bind picks one of two footers, with or without comment
 * text, and colors the views for the message direction. It then picks a state from the message
 * status and the local file: pending or failed upload, not downloaded, downloading, or ready to
 * play. The download URL built for each message is the key shared with VoiceNotePlayer and
 * VoiceNoteProgress, and the progress callback, seek drags and play taps all go through it.
 * currentMessage and currentChat are set by each bind and read later by the click handlers, the
 * progress callback and updateUploadProgress.
 */
package chat.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ColorIds;
import com.zoho.livechat.android.j_2;
import com.zoho.livechat.android.m_2;
import com.zoho.livechat.android.n_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageAdapter;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout;
import com.zoho.livechat.android.utils.AttachmentUtils;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;
import com.zoho.livechat.android.utils.UploadManager;
import com.zoho.livechat.android.utils.VoiceNotePlayer;
import com.zoho.livechat.android.utils.VoiceNoteProgress;

import common.UiUtils;
import kotlin.Unit;
import network.ApiEndpoints;
import shapes.BackgroundShaper;
import listeners.CardClickListener;

import java.io.File;
import java.net.URLEncoder;

/**
 * The holder is reused by the RecyclerView, so any visibility, color or listener set for one
 * message stays on its views until a later bind overwrites it.
 */
public class MediaMessageViewHolder extends BaseMessageViewHolder {

    /**
     * Replaced at the start of every bind. The download click, onProgressUpdate and
     * updateUploadProgress read these later, possibly after the holder was rebound to a different
     * message.
     */
    private SalesIQChat currentChat;
    private Message currentMessage;

    private LinearLayout rootLayout;
    private LinearLayout contentLayout;
    private ConstraintLayout bubbleLayout;
    private ImageView iconView;
    private RelativeLayout backgroundLayout;

    /**
     * Each bind branch that sets these shows exactly one of them: the download control with its
     * progress ring, or the play control.
     */
    private RelativeLayout downloadLayout;
    private RelativeLayout playLayout;

    /**
     * Set to indeterminate while an upload or download has no known percentage.
     * updateUploadProgress switches it to determinate once a percentage arrives.
     */
    private CircularProgressView progressView;

    private ImageView actionIcon;
    /**
     * The maximum is the media duration and the progress is the playback position, both in the
     * milliseconds that formatDuration expects.
     */
    private SeekBar seekBar;
    /**
     * Shows the total duration, the current position as m:ss, or, before the file is stored
     * locally, the file size.
     */
    private TextView durationText;

    /**
     * The noComment views form the footer used when the message has no comment. The comment views
     * are used when it has one, and bind shows one set and hides the other.
     */
    private ConstraintLayout noCommentLayout;
    private MobilistenFlexboxLayout commentLayout;
    private TextView noCommentTimeText;
    private TextView commentTimeText;
    public ImageView noCommentStatusIcon;
    public ImageView commentStatusIcon;
    private TextView commentText;

    /**
     * Finds every child view once and fixes the root width to getMaxCardWidth with a wrap-content
     * height. The download click handler is attached here rather than in bind. It reads
     * currentChat and currentMessage when it is clicked, not when it is attached.
     */
    public MediaMessageViewHolder(View view, boolean isOutgoing, CardClickListener cardClickListener) {
        super(view, isOutgoing);
        this.isOutgoing = isOutgoing;

        rootLayout = view.findViewById(n_2.P6);
        // The cast needs rootLayout's parent to be a ConstraintLayout, because the layout params
        // come from that parent.
        ConstraintLayout.LayoutParams rootParams = (ConstraintLayout.LayoutParams) rootLayout.getLayoutParams();
        rootParams.width = getMaxCardWidth();
        rootParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        rootLayout.setLayoutParams(rootParams);

        contentLayout = view.findViewById(n_2.H0);
        bubbleLayout = view.findViewById(n_2.N0);
        iconView = view.findViewById(n_2.x0);
        backgroundLayout = view.findViewById(n_2.A0);
        downloadLayout = view.findViewById(n_2.B0);
        playLayout = view.findViewById(n_2.B);

        progressView = view.findViewById(n_2.I0);

        actionIcon = view.findViewById(n_2.y0);
        seekBar = view.findViewById(n_2.J0);
        durationText = view.findViewById(n_2.C0);
        durationText.setTypeface(UiUtils.getMediumTypeface());

        noCommentLayout = view.findViewById(n_2.L0);
        commentLayout = view.findViewById(n_2.D0);
        noCommentTimeText = view.findViewById(n_2.M0);
        noCommentTimeText.setTypeface(UiUtils.getRegularTypeface());
        commentTimeText = view.findViewById(n_2.F0);
        commentTimeText.setTypeface(UiUtils.getRegularTypeface());
        noCommentStatusIcon = view.findViewById(n_2.K0);
        commentStatusIcon = view.findViewById(n_2.E0);
        commentText = view.findViewById(n_2.z0);

        downloadLayout.setOnClickListener(v -> onDownloadClick(cardClickListener, v));
    }

    /**
     * Picks one of four color attributes from the message direction and whether it has a comment.
     * For example, outgoing with a comment gives j_2.p, and incoming without a comment gives
     * j_2.u. bind uses the same four attributes for the progress ring and the action icon, so the
     * play and pause icons match them.
     */
    private static int textColorFor(boolean isOutgoing, boolean hasComment) {
        return isOutgoing
                ? (hasComment ? j_2.p : j_2.t)
                : (hasComment ? j_2.q : j_2.u);
    }

    // Converts a millisecond value to "m:ss".
    private static String formatDuration(String durationStr) {
        if (durationStr == null) return null;
        // Integer division drops the sub-second part. "75500" becomes 75 seconds, which is 1
        // minute and 15, giving "1:15". "5000" gives "0:05" because of the zero pad. Minutes are
        // not folded into hours, so "3725000" gives "62:05". Callers here pass "" plus an int
        // position, so the parse always gets digits.
        long duration = Long.valueOf(durationStr) / 1000;
        long minutes = duration / 60;
        long seconds = duration % 60;
        return "" + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    /**
     * The color is resolved against playLayout's context on every call, using the same attribute
     * choice as textColorFor.
     */
    private Drawable tintPlayIcon(boolean isOutgoing, boolean hasComment) {
        return LiveChatUtil.changeDrawableColor(playLayout.getContext(),
                m_2.j3,
                ThemeUtils.resolveColor(playLayout.getContext(), textColorFor(isOutgoing, hasComment)));
    }

    private Drawable tintPauseIcon(boolean isOutgoing, boolean hasComment) {
        return LiveChatUtil.changeDrawableColor(playLayout.getContext(),
                m_2.k3,
                ThemeUtils.resolveColor(playLayout.getContext(), textColorFor(isOutgoing, hasComment)));
    }

    /**
     * On any exception this returns whatever was built so far, which may be "" or a URL without
     * the file name. The same message must always yield the same string, because it is reused as
     * the first argument to the VoiceNotePlayer and VoiceNoteProgress calls in this class.
     */
    private String buildDownloadUrl(SalesIQChat salesIQChat, Message.Attachment attachment) {
        String downloadUrl = "";
        try {
            // The screen name and visitor id become path segments.
            downloadUrl = ApiEndpoints.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), salesIQChat.getVisitorid());
            // The attachment url and size go into the query as they are. Only the file name is
            // percent-encoded, as UTF-8, in the next step.
            downloadUrl = downloadUrl + "?url=" + attachment.getUrl() + "&file_size=" + attachment.getSize();
            downloadUrl = downloadUrl + "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return downloadUrl;
    }

    /**
     * Returns Unit because it serves as the callback body given to handleAttachmentAction. Only a
     * true confirmation rebinds the row, using the message the callback supplies and the chat
     * stored at the last bind. confirmed is unboxed, so it must not be null.
     */
    private Unit onDownloadConfirmed(Boolean confirmed, Message message) {
        if (confirmed) {
            bind(currentChat, message);
        }
        return Unit.INSTANCE;
    }

    private void onDownloadClick(CardClickListener cardClickListener, View v) {
        // The stored chat and message and the action icon are handed to the inherited
        // handleAttachmentAction, which decides whether to call back with a confirmation.
        handleAttachmentAction(currentChat, currentMessage, actionIcon, cardClickListener,
                (confirmed, msg) -> onDownloadConfirmed(confirmed, msg));
    }

    /**
     * This runs from the VoiceNoteProgress callback, possibly after the holder was recycled or the screen
     * closed. It updates views only while the activity is live and the holder still has an adapter
     * position (-1 means none) and still shows message. The cast requires the item view's context
     * to be a ChatActivity.
     */
    private void onProgressUpdate(Message message, int position, boolean stopped) {
        ChatActivity activity = (ChatActivity) itemView.getContext();
        // The callback captured the message that was current when it was registered. If the holder
        // has since been rebound, currentMessage has another id and the update is dropped.
        // getAdapterPosition also drops updates for a detached holder.
        if (activity != null && LiveChatUtil.isActivityLive(activity) && getAdapterPosition() != RecyclerView.NO_POSITION && currentMessage.getId().equals(message.getId())) {
            seekBar.setProgress(position);
            // A position of 0 shows the message's own duration text instead of "0:00".
            if (position != 0) {
                durationText.setText(formatDuration("" + position));
            } else {
                durationText.setText(message.getExtras().getMediaDurationText());
            }
            // Only the stopped flag chooses between the two tinted icons. Whether the message has
            // a comment only chooses their color.
            if (stopped) {
                iconView.setImageDrawable(tintPauseIcon(isOutgoing, message.getComment() != null));
            } else {
                iconView.setImageDrawable(tintPlayIcon(isOutgoing, message.getComment() != null));
            }
        }
    }

    private void onFileClick(String downloadUrl, Message message, File file, View v) {
        String playingUrl = VoiceNotePlayer.getPlayingUrl();
        // Stop the notifying of another clip that is currently playing
        if (playingUrl != null && !playingUrl.equals(downloadUrl)) {
            VoiceNoteProgress.Listener playbackListener = VoiceNoteProgress.getListener(playingUrl);
            if (playbackListener != null) {
                // The other clip's listener gets its saved position with stopped set to true, so
                // that row, if it still shows that clip, redraws its icon and bar.
                playbackListener.onProgress(VoiceNoteProgress.getPosition(playingUrl), true);
                VoiceNoteProgress.setPosition("" + playingUrl, VoiceNoteProgress.getPosition(playingUrl));
            }
        }
        // When this URL is already playing, playOrPause receives -1 instead of a position.
        // Otherwise it receives the seek bar's progress, so playback starts from where the bar
        // stands.
        if (VoiceNotePlayer.isPlaying(downloadUrl)) {
            iconView.setImageDrawable(tintPauseIcon(isOutgoing, message.getComment() != null));
            VoiceNotePlayer.playOrPause(downloadUrl, Uri.fromFile(file), -1);
        } else {
            iconView.setImageDrawable(tintPlayIcon(isOutgoing, message.getComment() != null));
            VoiceNotePlayer.playOrPause(downloadUrl, Uri.fromFile(file), seekBar.getProgress());
        }
    }

    /**
     * The UploadManager call runs before the views change and before the rebind at the end, so bind sees any
     * state that call records. The stored name comes from AttachmentUtils, built from the attachment name and
     * the numeric message id.
     */
    private void onDownloadStart(Message message, String downloadUrl, SalesIQChat salesIQChat, View view) {
        UploadManager.getInstance().download(message.getChatId(), message.getId(), downloadUrl,
                AttachmentUtils.INSTANCE.getFileName(message.getAttachment().getFileName(), LiveChatUtil.getLong(message.getId())),
                message.getAttachment().getSize());
        // The row shows the download control with a white action icon and the progress ring
        // straight away, before the rebind below.
        downloadLayout.setVisibility(View.VISIBLE);
        playLayout.setVisibility(View.GONE);
        actionIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(actionIcon.getContext(), m_2.W2, Color.WHITE));
        progressView.setVisibility(View.VISIBLE);
        // The rebind runs the full state choice again. What it draws depends on what UploadManager
        // now reports for this message id.
        bind(salesIQChat, message);
    }

    @Override
    public void bind(SalesIQChat salesIQChat, Message message) {
        super.bind(salesIQChat, message);

        currentMessage = message;
        currentChat = salesIQChat;

        commentText.setVisibility(View.GONE);
        if (message.getAttachment() != null) {
            // The comment footer's status icon is shown only when isOutgoing is false. Its time
            // color also depends on direction.
            if (isOutgoing) {
                commentStatusIcon.setVisibility(View.GONE);
                commentTimeText.setTextColor(ThemeUtils.resolveColor(progressView.getContext(), j_2.l1));
            } else {
                commentTimeText.setTextColor(ThemeUtils.resolveColor(progressView.getContext(), j_2.m1));
                commentStatusIcon.setVisibility(View.VISIBLE);
                setStatusIcon(commentStatusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
            }

            // The bar is reset so a recycled row never keeps the previous clip's position. The
            // ready-to-play branch restores the saved position for this URL.
            seekBar.setProgress(0);

            // This is rebuilt on every bind. Because the same message gives the same string, it
            // matches the key already used by VoiceNotePlayer and VoiceNoteProgress.
            String downloadUrl = buildDownloadUrl(salesIQChat, message.getAttachment());
            String displayTime = message.getFormattedClientTime();
            // With a comment, the comment footer is used and the content has 10dp padding on all
            // sides. Without one, the no-comment footer is used and the bottom padding is 0.
            if (message.getComment() != null) {
                noCommentLayout.setVisibility(View.GONE);
                commentLayout.setVisibility(View.VISIBLE);

                contentLayout.setPadding(UiUtils.dpToPx(10), UiUtils.dpToPx(10), UiUtils.dpToPx(10), UiUtils.dpToPx(10));

                commentText.setVisibility(View.VISIBLE);
                MessageAdapter.setMessageText(commentText, message.getComment(), isOutgoing);
                commentTimeText.setText(displayTime);

                if (isOutgoing) {
                    // The outgoing and incoming branches set the same views, each with its own
                    // paired color attributes.
                    progressView.setColor(ThemeUtils.resolveColor(progressView.getContext(), j_2.p));
                    actionIcon.setColorFilter(ThemeUtils.resolveColor(progressView.getContext(), j_2.p));
                    bubbleLayout.setBackgroundResource(m_2.D1);
                    bubbleLayout.setBackgroundColor(ThemeUtils.resolveColor(bubbleLayout.getContext(), j_2.c1));
                    seekBar.getProgressDrawable().setColorFilter(ThemeUtils.resolveColor(seekBar.getContext(), j_2.v), android.graphics.PorterDuff.Mode.SRC_IN);
                    backgroundLayout.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.resolveColor(backgroundLayout.getContext(), j_2.n)));
                    commentText.setTextColor(ThemeUtils.resolveColor(commentText.getContext(), android.R.attr.textColorPrimary));
                    durationText.setTextColor(ThemeUtils.resolveColor(durationText.getContext(), j_2.D));
                    // Drawable.setTint needs API 21, so on older devices the thumb keeps its
                    // default color.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        seekBar.getThumb().setTint(ThemeUtils.resolveColor(seekBar.getContext(), j_2.x));
                    }
                } else {
                    progressView.setColor(ThemeUtils.resolveColor(progressView.getContext(), j_2.q));
                    actionIcon.setColorFilter(ThemeUtils.resolveColor(progressView.getContext(), j_2.q));
                    bubbleLayout.setBackgroundResource(m_2.D1);
                    bubbleLayout.setBackgroundColor(ThemeUtils.resolveColor(bubbleLayout.getContext(), j_2.d1));
                    seekBar.getProgressDrawable().setColorFilter(ThemeUtils.resolveColor(seekBar.getContext(), j_2.w), android.graphics.PorterDuff.Mode.SRC_IN);
                    backgroundLayout.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.resolveColor(backgroundLayout.getContext(), j_2.o)));
                    commentText.setTextColor(ThemeUtils.resolveColor(commentText.getContext(), j_2.k1));
                    durationText.setTextColor(ThemeUtils.resolveColor(durationText.getContext(), j_2.E));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        seekBar.getThumb().setTint(ThemeUtils.resolveColor(seekBar.getContext(), j_2.y));
                    }
                }

                if (!isOutgoing) {
                    commentStatusIcon.setVisibility(View.VISIBLE);
                    setStatusIcon(commentStatusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
                }

                float cornerRadius = UiUtils.dpToPx(10);
                // The content background is rounded with a radius of 10dp, and only the first four
                // of the eight radius values are non-zero.
                BackgroundShaper.setRoundedBackground(contentLayout, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0}, null, ThemeUtils.resolveColor(contentLayout.getContext(), j_2.j));
            } else {
                commentText.setVisibility(View.GONE);
                noCommentLayout.setVisibility(View.VISIBLE);
                commentLayout.setVisibility(View.GONE);

                // The bottom padding is 0 here, so the content sits directly on the no-comment
                // footer.
                contentLayout.setPadding(UiUtils.dpToPx(10), UiUtils.dpToPx(10), UiUtils.dpToPx(10), 0);

                noCommentTimeText.setText(displayTime);
                if (isOutgoing) {
                    progressView.setColor(ThemeUtils.resolveColor(progressView.getContext(), j_2.t));
                    actionIcon.setColorFilter(ThemeUtils.resolveColor(progressView.getContext(), j_2.t));
                    bubbleLayout.setBackgroundResource(m_2.D1);
                    bubbleLayout.setBackgroundColor(ThemeUtils.resolveColor(bubbleLayout.getContext(), j_2.c1));
                    seekBar.getProgressDrawable().setColorFilter(ThemeUtils.resolveColor(seekBar.getContext(), j_2.B), android.graphics.PorterDuff.Mode.SRC_IN);
                    backgroundLayout.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.resolveColor(backgroundLayout.getContext(), j_2.r)));
                    noCommentLayout.setBackgroundColor(ThemeUtils.resolveColor(bubbleLayout.getContext(), j_2.c1));
                    noCommentTimeText.setTextColor(ThemeUtils.resolveColor(noCommentTimeText.getContext(), j_2.l1));
                    contentLayout.setBackgroundColor(ThemeUtils.resolveColor(contentLayout.getContext(), j_2.c1));
                    durationText.setTextColor(ThemeUtils.resolveColor(durationText.getContext(), j_2.F));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        seekBar.getThumb().setTint(ThemeUtils.resolveColor(seekBar.getContext(), j_2.z));
                    }
                } else {
                    progressView.setColor(ThemeUtils.resolveColor(progressView.getContext(), j_2.u));
                    actionIcon.setColorFilter(ThemeUtils.resolveColor(progressView.getContext(), j_2.u));
                    bubbleLayout.setBackgroundResource(m_2.D1);
                    bubbleLayout.setBackgroundColor(ThemeUtils.resolveColor(bubbleLayout.getContext(), j_2.d1));
                    seekBar.getProgressDrawable().setColorFilter(ThemeUtils.resolveColor(seekBar.getContext(), j_2.C), android.graphics.PorterDuff.Mode.SRC_IN);
                    backgroundLayout.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.resolveColor(backgroundLayout.getContext(), j_2.s)));
                    // Only this incoming no-comment case takes the content background from
                    // ColorIds.bubbleBackgroundColor.
                    contentLayout.setBackgroundColor(ThemeUtils.resolveColor(contentLayout.getContext(), ColorIds.bubbleBackgroundColor));
                    noCommentLayout.setBackgroundColor(ThemeUtils.resolveColor(bubbleLayout.getContext(), j_2.d1));
                    noCommentTimeText.setTextColor(ThemeUtils.resolveColor(noCommentTimeText.getContext(), j_2.m1));
                    durationText.setTextColor(ThemeUtils.resolveColor(durationText.getContext(), j_2.G));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        seekBar.getThumb().setTint(ThemeUtils.resolveColor(seekBar.getContext(), j_2.A));
                    }
                }

                if (!isOutgoing) {
                    noCommentStatusIcon.setVisibility(View.VISIBLE);
                    setStatusIcon(noCommentStatusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
                }
            }

            // The upload branch runs only when the status is not Sent and isRead is not TRUE. For
            // example, Sent with isRead null, or Sending with isRead true, both go to the file
            // branch. Inside, only Sending, Uploading and Failure change the views. Any other
            // status leaves them as set above.
            if (!(message.getStatus() == Message.MessageStatus.Sent || Boolean.TRUE.equals(message.isRead()))) {
                if (message.getStatus() == Message.MessageStatus.Sending || message.getStatus() == Message.MessageStatus.Uploading || message.getStatus() == Message.MessageStatus.Failure) {
                    durationText.setText(message.getExtras().getMediaDurationText());
                    // Before the message is sent, dragging the bar and tapping the play area are
                    // both disabled.
                    setSeekBarTouchable(false);
                    backgroundLayout.setOnClickListener(null);
                    if (message.getStatus() == Message.MessageStatus.Failure) {
                        // A failed message shows the action icon m_2.l3 with no progress ring and
                        // no status icons.
                        showDownloadState();
                    } else {
                        downloadLayout.setVisibility(View.VISIBLE);
                        playLayout.setVisibility(View.GONE);
                        progressView.setVisibility(View.VISIBLE);
                        if (isOutgoing) {
                            actionIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(actionIcon.getContext(), m_2.W2, ThemeUtils.resolveColor(actionIcon.getContext(), j_2.t)));
                        } else {
                            actionIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(actionIcon.getContext(), m_2.W2, ThemeUtils.resolveColor(actionIcon.getContext(), j_2.u)));
                        }
                        // updateUploadProgress flips the ring back to determinate when a
                        // percentage arrives for this message.
                        if (!progressView.isIndeterminate()) {
                            progressView.setIndeterminate(true);
                        }
                    }
                }
            } else {
                File downloadedFile = null;
                // If extras is null, downloadedFile stays null. The first test below then
                // short-circuits, so getLocalFileSize is never called on null extras.
                if (message.getExtras() != null && message.getExtras().getLocalFilePath() != null) {
                    downloadedFile = new File(message.getExtras().getLocalFilePath());
                }
                // The file is only playable once it is fully stored locally
                if (downloadedFile == null || !downloadedFile.exists() || (message.getAttachment() != null && message.getExtras().getLocalFileSize() < message.getAttachment().getSize())) {
                    durationText.setText(LiveChatUtil.getDisplayFileSize(rootLayout.getContext(), "" + message.getAttachment().getSize()));
                    setSeekBarTouchable(false);
                    // isInProgress is keyed by the message id that onDownloadStart passes to
                    // UploadManager.download, so a download started from this row is detected
                    // here.
                    if (UploadManager.getInstance().isInProgress(message.getId())) {
                        downloadLayout.setVisibility(View.VISIBLE);
                        playLayout.setVisibility(View.GONE);
                        if (isOutgoing) {
                            actionIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(actionIcon.getContext(), m_2.W2, ThemeUtils.resolveColor(actionIcon.getContext(), j_2.t)));
                        } else if (message.getComment() != null) {
                            actionIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(actionIcon.getContext(), m_2.W2, ThemeUtils.resolveColor(actionIcon.getContext(), j_2.a)));
                        } else {
                            actionIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(actionIcon.getContext(), m_2.W2, ThemeUtils.resolveColor(actionIcon.getContext(), j_2.u)));
                        }
                        progressView.setVisibility(View.VISIBLE);
                        if (!progressView.isIndeterminate()) {
                            progressView.setIndeterminate(true);
                        }
                        backgroundLayout.setOnClickListener(null);
                    } else {
                        downloadLayout.setVisibility(View.GONE);
                        playLayout.setVisibility(View.VISIBLE);
                        iconView.setImageDrawable(getIconDrawable(actionIcon.getContext(), isOutgoing, message.getComment() != null));
                        // Tapping the play area starts the download. The download then triggers a
                        // rebind that shows the in-progress state.
                        backgroundLayout.setOnClickListener(v -> onDownloadStart(message, downloadUrl, salesIQChat, v));
                    }
                } else {
                    downloadLayout.setVisibility(View.GONE);
                    playLayout.setVisibility(View.VISIBLE);
                    setSeekBarTouchable(true);
                    if (VoiceNotePlayer.isPlaying(downloadUrl)) {
                        iconView.setImageDrawable(tintPlayIcon(isOutgoing, message.getComment() != null));
                    } else {
                        iconView.setImageDrawable(tintPauseIcon(isOutgoing, message.getComment() != null));
                    }
                    // The maximum is the media duration, and the string from
                    // LiveChatUtil.getString must parse as an int.
                    seekBar.setMax(Integer.parseInt(LiveChatUtil.getString(message.getExtras().getMediaDuration())));
                    int progress = VoiceNoteProgress.getPosition(downloadUrl);
                    // The bar goes to 0 first. A saved position is applied only when it is
                    // non-zero; otherwise the duration text is shown in place of "0:00".
                    seekBar.setProgress(0);
                    if (progress != 0) {
                        seekBar.setProgress(progress);
                        durationText.setText(formatDuration("" + progress));
                    } else {
                        durationText.setText(message.getExtras().getMediaDurationText());
                    }
                    // The callback is registered under downloadUrl and captures this message,
                    // which lets onProgressUpdate ignore updates after the holder is recycled.
                    VoiceNoteProgress.setListener(downloadUrl, (position, stopped) -> onProgressUpdate(message, position, stopped));
                    // downloadedFile is reassigned above, so it is not effectively final. The
                    // lambda and the anonymous listener need this final copy.
                    File finalDownloadedFile = downloadedFile;
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        // Only drags by the user are forwarded, so the programmatic setProgress
                        // calls do not write a position.
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean userInteraction) {
                            // Only drags by the user are forwarded. The setProgress calls in bind
                            // and onProgressUpdate report false here, so they never feed back into
                            // VoiceNoteProgress.setPosition or VoiceNotePlayer.playOrPause.
                            if (userInteraction) {
                                // The dragged position is stored under the URL, so a later tap or
                                // rebind starts from it. The new position reaches playOrPause only
                                // while this URL is playing.
                                VoiceNoteProgress.setPosition(downloadUrl, i);
                                if (i != 0) {
                                    durationText.setText(formatDuration("" + i));
                                } else {
                                    durationText.setText(message.getExtras().getMediaDurationText());
                                }
                                if (VoiceNotePlayer.isPlaying(downloadUrl)) {
                                    VoiceNotePlayer.playOrPause(downloadUrl, Uri.fromFile(finalDownloadedFile), i);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    // In the playable state the download control is hidden and its click handler
                    // is removed. The play area handles taps instead.
                    downloadLayout.setOnClickListener(null);
                    backgroundLayout.setOnClickListener(v -> onFileClick(downloadUrl, message, finalDownloadedFile, v));
                }
            }
        }
    }

    /**
     * The failed-upload state: the download control and action icon are shown with no progress
     * ring, and both status icons are hidden.
     */
    private void showDownloadState() {
        noCommentStatusIcon.setVisibility(View.GONE);
        commentStatusIcon.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        playLayout.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        actionIcon.setImageResource(m_2.l3);
    }

    // A listener that consumes the touch keeps the seek bar from being dragged.
    private void setSeekBarTouchable(boolean touchable) {
        // Returning false lets the SeekBar handle the touch itself. Returning true consumes the
        // touch, as described above.
        if (touchable) {
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
        } else {
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }
    }

    /**
     * Must run after a bind, because it reads currentMessage before it compares ids. It acts only
     * when this holder still shows messageId, has an adapter position, and the message is
     * Uploading or UploadManager reports the id in progress.
     */
    public void updateUploadProgress(String messageId, int progress) {
        if ((currentMessage.getStatus() == Message.MessageStatus.Uploading || UploadManager.getInstance().isInProgress(messageId)) && currentMessage.getId().equals(messageId) && getAdapterPosition() != RecyclerView.NO_POSITION) {
            // Negative values are ignored and leave the ring as it is. For example, 40 arriving
            // while the ring is indeterminate resets the animation, makes the ring determinate and
            // sets it to 40. A later 55 only sets 55.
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
