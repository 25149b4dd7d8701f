/*
 * Renders a bot message with an optional rounded card image. When the message is the chat's last
 * one, it also shows a thumbs-up/thumbs-down row that sends a like rating back. The constructor
 * finds and styles the views once. bind then decides, for each message, which of two time labels
 * shows, whether the image and rating row are visible, and how wide the bubble is. Taps on the two
 * rating buttons arrive at onClick, which turns the pressed button into a response for the
 * ChatActionListener. Image taps go to the CardClickListener instead.
 */
package chat.ui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.j_2;
import com.zoho.livechat.android.m_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageAdapter;
import com.zoho.livechat.android.n_2;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import common.UiUtils;
import images.ImageLoaderKt;
import listeners.CardClickListener;
import listeners.ChatActionListener;

public class RatingWidgetHolder extends BaseMessageViewHolder implements View.OnClickListener {

    private ImageView cardImage, thumbsUpIcon, thumbsDownIcon;
    private LinearLayout ratingContainer, thumbsUpButton, thumbsDownButton;
    private TextView messageText, ratingLabel, likeCountLabel, idleTimeLabel, lastTimeLabel;
    private ConstraintLayout rootLayout;
    private ChatActionListener actionListener;
    private CardClickListener imageClickListener;

    public RatingWidgetHolder(View itemView, boolean isOutgoing, ChatActionListener actionListener, CardClickListener clickListener) {
        super(itemView, isOutgoing);
        // The listener is handed to the base class and also kept here, because onClick calls its
        // own copy.
        super.setActionListener(actionListener);
        this.actionListener = actionListener;
        this.imageClickListener = clickListener;

        rootLayout = itemView.findViewById(n_2.f3);
        cardImage = itemView.findViewById(n_2.F1);
        messageText = itemView.findViewById(n_2.U9);
        messageText.setTypeface(UiUtils.getRegularTypeface());
        setupMessageText(messageText);
        ratingContainer = itemView.findViewById(n_2.v2);
        thumbsUpButton = itemView.findViewById(n_2.u2);
        thumbsDownButton = itemView.findViewById(n_2.t1);
        thumbsUpIcon = itemView.findViewById(n_2.t2);
        thumbsDownIcon = itemView.findViewById(n_2.s1);
        // Both thumb icons are recolored to the same theme color once, at construction, not on
        // every bind.
        thumbsUpIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(thumbsUpIcon.getContext(), m_2.d3, ThemeUtils.resolveColor(thumbsUpIcon.getContext(), j_2.P)));
        thumbsDownIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(thumbsDownIcon.getContext(), m_2.Z2, ThemeUtils.resolveColor(thumbsDownIcon.getContext(), j_2.P)));
        ratingLabel = itemView.findViewById(n_2.w2);
        ratingLabel.setTypeface(UiUtils.getRegularTypeface());
        likeCountLabel = itemView.findViewById(n_2.u1);
        likeCountLabel.setTypeface(UiUtils.getRegularTypeface());
        // There are two time labels: idleTimeLabel for older messages and lastTimeLabel under the
        // rating row of the last message. bind shows exactly one of them.
        idleTimeLabel = itemView.findViewById(n_2.V9);
        idleTimeLabel.setTextColor(ThemeUtils.resolveColor(idleTimeLabel.getContext(), j_2.l1));
        idleTimeLabel.setTypeface(UiUtils.getRegularTypeface());
        lastTimeLabel = itemView.findViewById(n_2.W9);
        lastTimeLabel.setTextColor(ThemeUtils.resolveColor(lastTimeLabel.getContext(), j_2.l1));
        lastTimeLabel.setTypeface(UiUtils.getRegularTypeface());
    }

    /**
     * Orientation comes from the resources of MobilistenInitProvider.application(), not from this item
     * view's context.
     */
    private static int getScreenOrientation() {
        return MobilistenInitProvider.application().getResources().getConfiguration().orientation;
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        setBackgroundFromAttr(rootLayout, j_2.c1);
        rootLayout.setMaxWidth(getMaxCardWidth());
        MessageAdapter.setMessageText(messageText, message.getMessage(), isOutgoing);
        boolean noImage = false;
        // The image is shown only when meta, its display card and the card's image are all
        // present. Otherwise it is hidden and noImage lets the bubble shrink to wrap its text.
        if (message.getMeta() == null || message.getMeta().getDisplayCard() == null || message.getMeta().getDisplayCard().getImage() == null) {
            cardImage.setVisibility(View.GONE);
            noImage = true;
        } else {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoaderKt.loadRoundedImage(cardImage, message.getMeta().getDisplayCard().getImage(), 12F);
        }
        String time = message.getFormattedClientTime();
        // Click listeners are attached only on this branch. On other messages the rating row is
        // hidden, so its buttons cannot be tapped.
        if (message.isLastMessage()) {
            thumbsUpButton.setOnClickListener(this);
            thumbsDownButton.setOnClickListener(this);
            ratingContainer.setVisibility(View.VISIBLE);
            idleTimeLabel.setVisibility(View.GONE);
            lastTimeLabel.setVisibility(View.VISIBLE);
            lastTimeLabel.setText(time);
            // the bubble keeps a fixed width while the rating row is shown
            noImage = false;
        } else {
            lastTimeLabel.setVisibility(View.GONE);
            ratingContainer.setVisibility(View.GONE);
            idleTimeLabel.setVisibility(View.VISIBLE);
            idleTimeLabel.setText(time);
        }
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) rootLayout.getLayoutParams();
        // Width choice: wrap content when there is no image. Otherwise use 80 percent of the
        // system display height in landscape (a 1080-pixel height gives 864) or the card maximum
        // in portrait.
        if (noImage) {
            layoutParams.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        } else if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.width = (int) (0.80 * Resources.getSystem().getDisplayMetrics().heightPixels);
        } else {
            layoutParams.width = getMaxCardWidth();
        }
        rootLayout.setMaxWidth(getMaxCardWidth());
        // The text is capped 28 dp narrower than the card, converted to pixels. For example, a
        // 900-pixel card at density 2 leaves 844 pixels.
        messageText.setMaxWidth(getMaxCardWidth() - UiUtils.dpToPx(28f));
        rootLayout.setLayoutParams(layoutParams);
        // A new listener is set on each bind, so a tap opens the message currently bound rather
        // than one from an earlier bind.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageClickListener != null) {
                    imageClickListener.openBotCardImage(message);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        if (actionListener != null) {
            String value = null, ratingValue = null;
            // The buttons are told apart by view id: up sends ":thumbsup:" with rating "true", and
            // down sends ":thumbsdown:" with "false".
            if (v.getId() == thumbsUpButton.getId()) {
                value = ":thumbsup:";
                ratingValue = "true";
            } else if (v.getId() == thumbsDownButton.getId()) {
                value = ":thumbsdown:";
                ratingValue = "false";
            }
            // A view matching neither button still reaches onRespond, with both values null.
            // Nothing is sent when no action listener was given.
            actionListener.onRespond(value, Message.MessageType.WidgetLikeRating, ratingValue, null);
        }
    }
}
