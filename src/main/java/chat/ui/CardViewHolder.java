/*
 * Renders a bot card message made of text, an optional image and an input card whose tap opens
 * ResourceFragment over the activity's content. bind sets the widths, text, image and input card
 * visibility, and records whether anything besides text is shown so showMessageTime can lay out
 * the footer. onClick serializes the bound message's meta to JSON for the fragment and registers a
 * callback on it. Choices made in the fragment come back through submitAction to the
 * ChatActionListener given to the constructor. onClick reads the message field, so it depends on
 * bind having run for this holder.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.zoho.livechat.android.ColorIds;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.StringIds;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageAdapter;
import com.zoho.livechat.android.utils.ThemeUtils;

import fragments.ResourceFragment;
import images.ImageLoaderKt;
import json.GsonProvider;
import listeners.CardClickListener;
import listeners.ChatActionListener;
import common.UiUtils;

public class CardViewHolder extends BaseMessageViewHolder implements View.OnClickListener {
    /**
     * Set by bind and read by onClick.
     */
    private Message message;
    /**
     * Kept here as well as passed to setActionListener, because submitAction forwards the
     * fragment's choices to it.
     */
    private ChatActionListener listener;
    private ConstraintLayout contentLayout, cardContainer;
    private TextView messageText, inputLabel, footerText;
    private ImageView cardImage, inputIcon;
    private LinearLayout inputCardLayout;
    private CardClickListener cardClickListener;

    public CardViewHolder(View itemView, boolean isOutgoing, ChatActionListener chatActionListener, CardClickListener cardClickListener) {
        super(itemView, isOutgoing);
        setActionListener(chatActionListener);
        this.listener = chatActionListener;
        this.cardClickListener = cardClickListener;
        
        contentLayout = itemView.findViewById(ViewIds.cardContentLayout);
        cardContainer = itemView.findViewById(ViewIds.cardContainer);
        // The cast needs contentLayout's parent to be a ConstraintLayout.
        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
        params.width = getMaxCardWidth();
        contentLayout.setLayoutParams(params);
        cardImage = itemView.findViewById(ViewIds.cardImage);
        messageText = itemView.findViewById(ViewIds.cardMessageText);
        messageText.setTypeface(UiUtils.getRegularTypeface());
        setupMessageText(messageText);
        inputCardLayout = itemView.findViewById(ViewIds.inputCardLayout);
        inputCardLayout.getBackground().setColorFilter(ThemeUtils.resolveColor(inputCardLayout.getContext(), ColorIds.inputCardBackgroundColor), PorterDuff.Mode.SRC_ATOP);
        inputLabel = itemView.findViewById(ViewIds.inputCardLabel);
        inputLabel.setTypeface(UiUtils.getMediumTypeface());
        inputIcon = itemView.findViewById(ViewIds.inputCardIcon);
        inputIcon.setColorFilter(ThemeUtils.getTintColor(itemView.getContext()));
        footerText = itemView.findViewById(ViewIds.cardFooterText);
        footerText.setTypeface(UiUtils.getRegularTypeface());
    }

    @Override
    public void bind(SalesIQChat chat, final Message msg) {
        super.bind(chat, msg);
        message = msg;
        // Widths are reapplied on every bind; the text gets 28dp less than the card, e.g. at 2x
        // density 56px, so an 800px card allows 744px of text.
        contentLayout.setMaxWidth(getMaxCardWidth() );
        messageText.setMaxWidth(getMaxCardWidth() - UiUtils.dpToPx(28));
        cardContainer.setMaxWidth(getMaxCardWidth());
        MessageAdapter.setMessageText(messageText, msg.getMessage() , isOutgoing);
        // Stays true unless the image or the input card is shown. showMessageTime then lays the footer
        // out for an empty card.
        boolean cardEmpty = true;
        // The image is shown only when meta, its display card and that card's image are all
        // present, and it loads with rounded corners of 12.
        if (msg.getMeta() != null && msg.getMeta().getDisplayCard() != null && msg.getMeta().getDisplayCard().getImage() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoaderKt.loadRoundedImage(cardImage, msg.getMeta().getDisplayCard().getImage(), 12);
            cardEmpty = false;
        } else {
            cardImage.setVisibility(View.GONE);
        }
        // Set even when the image is hidden, which is harmless because a GONE view receives no
        // taps.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardClickListener.openBotCardImage(msg);
            }
        });

        // The input card appears only on the chat's last message, and only while the chat status
        // is 2, 5 or 6.
        if (msg.isLastMessage() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            inputCardLayout.setVisibility(View.VISIBLE);
            String label = msg.getMeta().getInputCard().getLabel();
            // A null label falls back to the default label string.
            if (label == null) inputLabel.setText(StringIds.inputCardDefaultLabel);
            else inputLabel.setText(label);
            if(chat.getStatus() == 4 || chat.getStatus() == 3){
                inputCardLayout.setVisibility(View.GONE);
            }else {
                // Taps go to this holder's onClick, which checks the view id before acting.
                inputCardLayout.setOnClickListener(this);
            }
            cardEmpty = false;
        } else {
            inputCardLayout.setVisibility(View.GONE);
        }
        // cardEmpty is false here whenever the image or the input card is visible.
        showMessageTime(msg,cardEmpty,contentLayout,footerText,null,true);
    }

    @Override
    public void onClick(View view) {
        // A tap with no meta on the bound message opens nothing.
        if (view.getId() == inputCardLayout.getId() && message.getMeta() != null) {
            // The cast needs the item view's context to be an AppCompatActivity.
            FragmentManager fragmentManager = ((AppCompatActivity) inputCardLayout.getContext()).getSupportFragmentManager();
            ResourceFragment fragment = new ResourceFragment();
            Bundle bundle = new Bundle();
            // The fragment receives the meta as JSON under the key "data".
            bundle.putString("data", GsonProvider.getGson().toJson(message.getMeta()));
            fragment.setArguments(bundle);
            // Added over android.R.id.content and put on the back stack, so pressing back removes
            // the fragment.
            fragmentManager.beginTransaction().add(android.R.id.content, fragment).addToBackStack(ResourceFragment.class.getName()).commit();
            // commit only schedules the transaction, so setting the listener right after it still
            // happens before the fragment runs.
            fragment.setActionListener((buttonId, messageType, btnType, chatId) -> submitAction(buttonId, messageType, btnType, chatId));
        }
    }

    private void submitAction(String buttonId, Message.MessageType messageType, String btnType, String chatId) {
        // Choices are dropped when no listener was given or the button id is null.
        if (listener == null || buttonId == null) return;
        listener.onRespond(buttonId, messageType, btnType, chatId);
    }
}
