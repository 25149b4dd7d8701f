/*
 * Binds a chat message that carries location card data into a fixed-width card showing a rounded
 * preview image, the message text as its title, a client-side time and a delivery status icon. The
 * constructor looks up and styles the views once. bind fills them for each message, but only when
 * card data is present. Tapping the image builds a maps query from the message text and the card's
 * coordinates, then launches any app that can view it.
 */
package chat.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.ColorIds;
import com.zoho.livechat.android.j_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.n_2;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import common.UiUtils;
import images.ImageLoaderKt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MapCardHolder extends BaseMessageViewHolder {

    private ConstraintLayout cardContainer;
    private ConstraintLayout contentLayout;
    private ImageView cardImage;
    private TextView cardTitle;
    private TextView cardTimeText;
    private ImageView statusIcon;

    public MapCardHolder(View itemView, boolean isOutgoing) {
        super(itemView, isOutgoing);
        cardContainer = itemView.findViewById(n_2.V6);
        // Width is fixed to the card maximum once at construction; the height wraps its content.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) cardContainer.getLayoutParams();
        layoutParams.width = getMaxCardWidth();
        layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        cardContainer.setLayoutParams(layoutParams);
        contentLayout = itemView.findViewById(n_2.W6);
        contentLayout.setBackgroundColor(ThemeUtils.resolveColor(itemView.getContext(), ColorIds.bubbleBackgroundColor));
        cardImage = itemView.findViewById(n_2.n6);
        cardTitle = itemView.findViewById(n_2.w6);
        cardTitle.setTypeface(UiUtils.getRegularTypeface());
        cardTimeText = itemView.findViewById(n_2.x6);
        cardTimeText.setTypeface(UiUtils.getRegularTypeface());
        statusIcon = itemView.findViewById(n_2.m6);
    }

    private void openInMaps(Message message, Message.Meta.CardData.Value value, View view){
        StringBuilder builder = new StringBuilder();
        builder.append("https://maps.google.com/maps?");
        builder.append("q=");

        try {
            builder.append(URLEncoder.encode(message.getMessage(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 encoding fails, the error is only logged and the query holds just the
            // coordinates.
            LiveChatUtil.log(e);
        }

        builder.append("@").append(value.getLatitude()).append(",").append(value.getLongitude());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(builder.toString()));
        // When no installed activity can handle the URL, the tap does nothing instead of letting
        // startActivity throw.
        if( intent.resolveActivity(itemView.getContext().getPackageManager()) != null){
            itemView.getContext().startActivity(intent);
        }
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        cardContainer.setMaxWidth(getMaxCardWidth());

        Message.Meta.CardData.Value value = null;
        // Each level of meta is null-checked. If any level is missing, value stays null and the
        // views keep whatever an earlier bind of this holder put in them.
        if (message.getMeta() != null && message.getMeta().getCardData() != null && message.getMeta().getCardData().getValue()!=null) {
            value = message.getMeta().getCardData().getValue();
        }
        if (value != null) {
            ImageLoaderKt.loadRoundedImage(cardImage, value.getImage(), 12F);
            cardTitle.setText(message.getMessage());
            // Outgoing and incoming bubbles use different theme colors for the time text.
            if (isOutgoing) {
                cardTimeText.setTextColor(ThemeUtils.resolveColor(cardTimeText.getContext(), j_2.l1));
            } else {
                cardTimeText.setTextColor(ThemeUtils.resolveColor(cardTimeText.getContext(), j_2.m1));
            }
            // The lambda needs an effectively final copy because value is reassigned above.
            Message.Meta.CardData.Value finalValue = value;
            cardImage.setOnClickListener(v -> {
                openInMaps(message, finalValue, v);
            });

            cardTimeText.setText(message.getFormattedClientTime());
            // A null read flag is treated as unread.
            setStatusIcon(statusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
        }
    }
}
