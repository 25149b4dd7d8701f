/*
 * Looks up the chat screen's widgets once, in the constructor, and keeps each reference in a final
 * field for the life of the holder. The getters hand back those same view objects, so callers
 * change the visible screen through them. Three helper methods switch the visibility of the input
 * row and the attachment area and the alpha of the attach icon. The constructor needs the inflated
 * root before any getter is used, and nothing here looks a view up again later.
 */
package holders;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;

/**
 * The views of the chat screen (layout {@code LayoutIds.w}), looked up once when the screen is inflated.
 */
public class ChatViewHolder {

    /**
     * Each field is assigned exactly once, in the constructor. A field holds null when its id is
     * not found under the root given there, and its getter then returns that null.
     */
    private final View rootLayout;
    private final EditText messageEditText;
    private final View messageInputLayout;
    private final View sendButton;
    private final ImageView sendImageView;
    private final View attachButton;
    private final ImageView actionIcon;
    private final View bottomLayout;
    private final View alternateBottomLayout;
    private final View bottomContainer;
    private final View reopenLayout;
    private final View reopenButton;
    /**
     * These five hold the recording widgets; the record touch target is not among them, because
     * getRecordButton returns the send button.
     */
    private final ImageView recordImageView;
    private final View recordingLayout;
    private final View recordSlideLayout;
    private final TextView timerView;
    private final View audioVisualizerView;
    /**
     * The only field typed as RecyclerView, so callers reach its adapter and scrolling without a
     * cast.
     */
    private final RecyclerView recyclerView;
    private final View waitingView;
    private final View emptyView;
    private final View contentView;
    private final View containerView;
    private final View chatLayout;
    private final View chatIcon;
    private final View progressLayout;
    private final View bannerView;
    private final View dividerView;
    private final View networkStatusLayout;
    private final View advertiseBadgeLayout;
    private final View advertiseBadgeView;
    private final TextView offlineMessageView;
    private final View connectedToLayout;
    /**
     * Private with no getter: its text changes only through setConnectedToName.
     */
    private final TextView connectedToName;
    /**
     * The queue group: a container layout and three text views, each returned by its own getter.
     */
    private final View queueLayout;
    private final TextView queuePositionText;
    private final TextView queueTimeText;
    private final TextView queueTextView;
    private final View endChatTimerLayout;
    private final TextView endChatTimerTextView;
    private final View handOffLayout;
    private final View handOffButton;
    private final TextView handOffTextView;
    private final TextView handOffAcknowledgementTextView;

    /**
     * findViewById searches root and all its descendants and returns null for an id it does not
     * find. Each result goes into a typed field, so a view of another class under one of these ids
     * fails with a ClassCastException here rather than at first use.
     */
    public ChatViewHolder(View root) {
        // The root layout is found by id too, so the view passed in may be that layout itself or
        // any ancestor of it.
        rootLayout = root.findViewById(R.id.chat_root_layout);
        messageEditText = root.findViewById(R.id.chat_message_edit_text);
        messageInputLayout = root.findViewById(R.id.chat_message_input_layout);
        sendButton = root.findViewById(R.id.chat_send_button);
        sendImageView = root.findViewById(R.id.chat_send_image);
        attachButton = root.findViewById(R.id.chat_attach_button);
        actionIcon = root.findViewById(R.id.chat_action_icon);
        bottomLayout = root.findViewById(R.id.chat_bottom_layout);
        alternateBottomLayout = root.findViewById(R.id.chat_alternate_bottom_layout);
        bottomContainer = root.findViewById(R.id.chat_bottom_container);
        reopenLayout = root.findViewById(R.id.chat_reopen_layout);
        reopenButton = root.findViewById(R.id.chat_reopen_button);
        recordImageView = root.findViewById(R.id.chat_record_image);
        recordingLayout = root.findViewById(R.id.chat_recording_layout);
        recordSlideLayout = root.findViewById(R.id.chat_record_slide_layout);
        timerView = root.findViewById(R.id.chat_recording_timer);
        audioVisualizerView = root.findViewById(R.id.chat_audio_visualizer);
        recyclerView = root.findViewById(R.id.chat_recycler_view);
        waitingView = root.findViewById(R.id.chat_waiting_view);
        emptyView = root.findViewById(R.id.chat_empty_view);
        contentView = root.findViewById(R.id.chat_content_view);
        containerView = root.findViewById(R.id.chat_container_view);
        // Named chatLayout but holds the input row; setVisibleTextMessageSection toggles this
        // view.
        chatLayout = root.findViewById(R.id.chat_input_row);
        chatIcon = root.findViewById(R.id.chat_icon);
        progressLayout = root.findViewById(R.id.chat_progress_layout);
        bannerView = root.findViewById(R.id.chat_banner_view);
        dividerView = root.findViewById(R.id.chat_divider_view);
        networkStatusLayout = root.findViewById(R.id.chat_network_status_layout);
        advertiseBadgeLayout = root.findViewById(R.id.chat_advertise_badge_layout);
        advertiseBadgeView = root.findViewById(R.id.chat_advertise_badge_view);
        offlineMessageView = root.findViewById(R.id.chat_offline_message);
        connectedToLayout = root.findViewById(R.id.chat_connected_to_layout);
        connectedToName = root.findViewById(R.id.chat_connected_to_name);
        queueLayout = root.findViewById(R.id.chat_queue_layout);
        queuePositionText = root.findViewById(R.id.chat_queue_position_text);
        queueTimeText = root.findViewById(R.id.chat_queue_time_text);
        queueTextView = root.findViewById(R.id.chat_queue_text);
        endChatTimerLayout = root.findViewById(R.id.chat_end_timer_layout);
        endChatTimerTextView = root.findViewById(R.id.chat_end_timer_text);
        handOffLayout = root.findViewById(R.id.chat_hand_off_layout);
        handOffButton = root.findViewById(R.id.chat_hand_off_button);
        handOffTextView = root.findViewById(R.id.chat_hand_off_text);
        handOffAcknowledgementTextView = root.findViewById(R.id.chat_hand_off_acknowledgement_text);
    }

    /**
     * Each getter returns the stored reference, not a fresh lookup, so setting text on this
     * EditText changes the field the visitor sees.
     */
    public EditText getMessageEditText() { return messageEditText; }

    public View getMessageInputLayout() { return messageInputLayout; }

    public View getSendButton() { return sendButton; }

    public ImageView getSendImageView() { return sendImageView; }

    public View getAttachButton() { return attachButton; }

    public ImageView getActionIcon() { return actionIcon; }

    public View getBottomLayout() { return bottomLayout; }

    public View getAlternateBottomLayout() { return alternateBottomLayout; }

    public View getBottomContainer() { return bottomContainer; }

    public View getReopenLayout() { return reopenLayout; }

    public View getReopenButton() { return reopenButton; }

    /** The send button: it carries the record touch listener, so a release sent here stops a recording. */
    public View getRecordButton() { return sendButton; }

    public ImageView getRecordImageView() { return recordImageView; }

    public View getRecordingLayout() { return recordingLayout; }

    public View getRecordSlideLayout() { return recordSlideLayout; }

    public TextView getTimerView() { return timerView; }

    public View getAudioVisualizerView() { return audioVisualizerView; }

    public RecyclerView getRecyclerView() { return recyclerView; }

    public View getWaitingView() { return waitingView; }

    public View getEmptyView() { return emptyView; }

    public View getContentView() { return contentView; }

    public View getContainerView() { return containerView; }

    public View getRootLayout() { return rootLayout; }

    public View getChatLayout() { return chatLayout; }

    public View getChatIcon() { return chatIcon; }

    public View getProgressLayout() { return progressLayout; }

    public View getBannerView() { return bannerView; }

    public View getDividerView() { return dividerView; }

    public View getNetworkStatusLayout() { return networkStatusLayout; }

    public View getAdvertiseBadgeLayout() { return advertiseBadgeLayout; }

    public View getAdvertiseBadgeView() { return advertiseBadgeView; }

    public TextView getOfflineMessageView() { return offlineMessageView; }

    public View getConnectedToLayout() { return connectedToLayout; }

    /**
     * Writes straight into the private name view; a null name leaves the TextView showing empty
     * text.
     */
    public void setConnectedToName(String name) { connectedToName.setText(name); }

    public View getQueueLayout() { return queueLayout; }

    public TextView getQueuePositionText() { return queuePositionText; }

    public TextView getQueueTimeText() { return queueTimeText; }

    public TextView getQueueTextView() { return queueTextView; }

    /**
     * The end-chat timer layout and its text view, returned as stored; this class never writes to
     * them itself.
     */
    public View getEndChatTimerLayout() { return endChatTimerLayout; }

    public TextView getEndChatTimerTextView() { return endChatTimerTextView; }

    /**
     * The hand-off group: the layout, its button and two text views, each returned as stored and
     * left unchanged by this class.
     */
    public View getHandOffLayout() { return handOffLayout; }

    public View getHandOffButton() { return handOffButton; }

    public TextView getHandOffTextView() { return handOffTextView; }

    public TextView getHandOffAcknowledgementTextView() { return handOffAcknowledgementTextView; }

    /** Shows or hides the text input row. */
    public void setVisibleTextMessageSection(boolean visible) {
        // GONE rather than INVISIBLE, so the row gives up its space and the views around it close
        // the gap; true restores it.
        chatLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Shows or hides the area under the input that holds attachment choices. */
    public void updateAttachmentScrollView(boolean visible) {
        // The same GONE/VISIBLE switch, applied to alternateBottomLayout; bottomLayout and
        // bottomContainer are left as they are.
        alternateBottomLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Full strength when attaching is possible, dimmed (38 %) otherwise. */
    public void setAddAttachmentButtonColor(boolean enabled) {
        // Changes only the icon's alpha: false gives 0.38 and true gives 1.0. Click handling is
        // not touched here.
        actionIcon.setAlpha(enabled ? 1.0f : 0.38f);
    }
}
