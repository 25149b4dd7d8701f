package chat.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ChatDrawables;
import com.zoho.livechat.android.ColorIds;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.StringIds;
import com.zoho.livechat.android.j_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import common.UiUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import listeners.CardClickListener;
import listeners.ChatActionListener;
import shapes.BackgroundShaper;

/**
 * Base of the message list's holders. isOutgoing is true for a message of the other party
 * (operator or bot): its bubble sits on the start side, in the "sender" colours, without a status
 * icon; the visitor's own messages sit on the end side and show their status.
 */
public abstract class BaseMessageViewHolder extends RecyclerView.ViewHolder {

    protected boolean isOutgoing;
    protected ChatActionListener actionListener;

    public BaseMessageViewHolder(View itemView, boolean isOutgoing) {
        super(itemView);
        this.isOutgoing = isOutgoing;
        // The bubble is the first child of the row; the side follows the sender.
        if (itemView instanceof ViewGroup && ((ViewGroup) itemView).getChildCount() > 0) {
            ViewGroup.LayoutParams params = ((ViewGroup) itemView).getChildAt(0).getLayoutParams();
            if (params instanceof ConstraintLayout.LayoutParams) {
                ((ConstraintLayout.LayoutParams) params).horizontalBias = isOutgoing ? 0f : 1f;
            }
        }
    }

    /** Shows message of chat (chat may be null before the chat is known). */
    public void bind(SalesIQChat chat, Message message) {
    }

    public void setActionListener(ChatActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /** The width of a card (image, buttons, widgets). */
    public int getCardWidth() {
        return Math.min(UiUtils.dpToPx(260f), getMaxCardWidth());
    }

    /** The widest a bubble may be: three quarters of the screen. */
    public int getMaxCardWidth() {
        return (int) (itemView.getResources().getDisplayMetrics().widthPixels * 0.75f);
    }

    /** Message text: selectable links in the accent colour. */
    public void setupMessageText(TextView textView) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setLinkTextColor(ThemeUtils.getAccentColor(textView.getContext()));
    }

    /** The delivery state of a visitor's message: sending, sent, read or failed. */
    public void setStatusIcon(ImageView statusIcon, Message.MessageStatus status, Boolean isRead) {
        if (status == null) {
            statusIcon.setImageDrawable(null);
            return;
        }
        switch (status) {
            case Failure:
                statusIcon.setImageResource(ChatDrawables.failedStatusIcon);
                break;
            case Sent:
                statusIcon.setImageResource(Boolean.TRUE.equals(isRead) ? R.drawable.siq_status_read : R.drawable.siq_status_sent);
                break;
            default:
                statusIcon.setImageResource(R.drawable.siq_status_sending);
                break;
        }
    }

    /**
     * Puts the message's time in timeView when compact (or when there is no second view), else in
     * secondTimeView, hiding the other one. colourTime paints it in the theme's time colour.
     */
    public void showMessageTime(Message message, boolean compact, ConstraintLayout container, TextView timeView, @Nullable TextView secondTimeView, boolean colourTime) {
        TextView shown = compact || secondTimeView == null ? timeView : secondTimeView;
        TextView hidden = shown == timeView ? secondTimeView : timeView;
        shown.setVisibility(View.VISIBLE);
        shown.setText(message.getFormattedClientTime());
        if (colourTime) {
            shown.setTextColor(ThemeUtils.resolveColor(shown.getContext(), isOutgoing ? ColorIds.senderTimeText : ColorIds.receiverTimeText));
        }
        if (hidden != null) {
            hidden.setVisibility(View.GONE);
        }
    }

    /** A rounded bubble background in the theme colour attr. */
    public void setBackgroundFromAttr(View view, int attr) {
        BackgroundShaper.setRoundedBackground(view, null, UiUtils.dpToPx(12f), ThemeUtils.resolveColor(view.getContext(), attr));
    }

    /**
     * The action button of an attachment: a failed message is handed to the listener to be sent
     * again (result false, nothing to redraw); otherwise the holder redraws message (result true).
     */
    public void handleAttachmentAction(SalesIQChat chat, Message message, ImageView actionIcon, CardClickListener listener, Function2<Boolean, Message, Unit> onResult) {
        if (message == null) return;
        if (message.getStatus() == Message.MessageStatus.Failure) {
            if (listener != null) {
                listener.onMessageRetry(message);
            }
            onResult.invoke(false, message);
        } else {
            onResult.invoke(true, message);
        }
    }

    public void showMinimumSelectionToast(int minimumSelection) {
        Context context = itemView.getContext();
        Toast.makeText(context, context.getString(StringIds.minimum_selection_required, minimumSelection), Toast.LENGTH_SHORT).show();
    }

    /** The download icon of a voice message, in the colour of its side and comment state. */
    public Drawable getIconDrawable(Context context, boolean isOutgoing, boolean hasComment) {
        int attr = isOutgoing ? (hasComment ? j_2.p : j_2.t) : (hasComment ? j_2.q : j_2.u);
        return LiveChatUtil.changeDrawableColor(context, ChatDrawables.downloadIcon, ThemeUtils.resolveColor(context, attr));
    }
}
