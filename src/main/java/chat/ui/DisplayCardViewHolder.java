/*
 * Binds a display-card message: its text becomes the card title, and an optional rounded image
 * opens through the card listener. While the chat status allows, it also shows a row of phrase
 * chips, and each chip sends its text back through the action listener when tapped. Without an
 * image the card is as wide as its content; with one it takes the maximum card width. Views are
 * looked up once in the constructor and filled again on every bind, because holders are reused.
 */
package chat.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.ColorIds;
import com.zoho.livechat.android.LayoutIds;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageAdapter;
import com.zoho.livechat.android.ui.customviews.FlowLayout;
import com.zoho.livechat.android.utils.ThemeUtils;

import common.UiUtils;
import images.ImageLoaderKt;
import listeners.CardClickListener;
import listeners.ChatActionListener;

import java.util.List;

public class DisplayCardViewHolder extends BaseMessageViewHolder implements View.OnClickListener {

    private CardClickListener cardListener;
    private ChatActionListener actionListener;
    private FlowLayout phraseContainer;
    private ImageView cardImage;
    private TextView cardTitle;
    private TextView cardTime;
    private ConstraintLayout cardLayout;

    /**
     * The action listener is given to the base class and also kept here, where the phrase chips
     * use it.
     */
    public DisplayCardViewHolder(View view, boolean isOutgoing, ChatActionListener actionListener, CardClickListener cardListener) {
        super(view, isOutgoing);
        super.setActionListener(actionListener);
        this.actionListener = actionListener;
        this.cardListener = cardListener;
        cardImage = view.findViewById(ViewIds.displayCardImage);
        cardLayout = view.findViewById(ViewIds.displayCardLayout);
        cardTitle = view.findViewById(ViewIds.displayCardTitle);
        cardTitle.setTypeface(UiUtils.getRegularTypeface());
        setupMessageText(cardTitle);
        phraseContainer = view.findViewById(ViewIds.displayCardPhrases);
        cardTime = view.findViewById(ViewIds.displayCardTime);
        cardTime.setTypeface(UiUtils.getRegularTypeface());
    }

    /**
     * Does nothing; image and phrase taps are handled by their own listeners set in bind and
     * createPhraseView.
     */
    @Override
    public void onClick(View view) {
    }


    /**
     * Inflates one chip with a null parent, so the bubble gets explicit wrap_content FrameLayout
     * params and a rounded background of 20dp radius with a 1.5dp border. A tap passes the phrase
     * text as both the first and third argument of onRespond, with the WidgetInputDropdown type.
     */
    private View createPhraseView(final String text) {
        View phraseItem = LayoutInflater.from(itemView.getContext()).inflate(LayoutIds.phraseItem, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout phraseBubble = phraseItem.findViewById(ViewIds.phraseBubble);
        phraseBubble.setLayoutParams(params);
        phraseBubble.setBackground(ThemeUtils.createRoundedBackground(GradientDrawable.RECTANGLE, ThemeUtils.resolveColor(phraseBubble.getContext(), ColorIds.phraseBackground), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), ThemeUtils.resolveColor(phraseBubble.getContext(), ColorIds.phraseBorder)));
        RelativeLayout layout = phraseItem.findViewById(ViewIds.phraseClickArea);

        final TextView phraseTextView = phraseItem.findViewById(ViewIds.phraseText);
        phraseTextView.setTypeface(UiUtils.getRegularTypeface());
        phraseTextView.setText(text);

        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionListener.onRespond(text, Message.MessageType.WidgetInputDropdown, text, null);
            }
        });
        return phraseItem;
    }

    @Override
    public void bind(SalesIQChat chat, final Message message) {
        super.bind(chat, message);
        MessageAdapter.setMessageText(cardTitle, message.getMessage(), isOutgoing);
        ConstraintLayout.LayoutParams layoutParams;
        boolean noImage = true;
        // The image is shown only when meta, display card and image are all non-null; it loads
        // with a 12 corner radius and marks the card as having an image for the width step below.
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoaderKt.loadRoundedImage(cardImage, message.getMeta().getDisplayCard().getImage(), 12.0f);
            noImage = false;
        } else {
            cardImage.setVisibility(View.GONE);
        }

        // The listener is set even when the image is hidden, but a GONE view gets no taps. It
        // captures this bind's message.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardListener.openBotCardImage(message);
            }
        });


        // Hidden first so a reused holder shows no old phrases. removeAllViews runs only inside
        // the branch, so when the status check fails, the old chips stay attached but hidden.
        phraseContainer.setVisibility(View.GONE);
        // Suggested phrases are only offered while the chat is in one of these states
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            phraseContainer.removeAllViews();
            List<Message.Meta.DisplayCard.Phrase> phraseList = message.getMeta().getDisplayCard().getPhrases();
            if (phraseList != null && phraseList.size() > 0) {
                phraseContainer.setVisibility(View.VISIBLE);
                for (int i = 0; i < phraseList.size(); i++) {
                    Message.Meta.DisplayCard.Phrase displayCardPhrase = phraseList.get(i);
                    // Phrases with null or empty text are skipped; if all are skipped, the
                    // container is visible but empty.
                    if (displayCardPhrase.getText() != null && !displayCardPhrase.getText().isEmpty()) {
                        phraseContainer.addView(createPhraseView(displayCardPhrase.getText()));
                    }
                }
            }
        }

        // Width follows the image check above: wrap_content with no image, the maximum card width
        // with one. Height always wraps the content.
        layoutParams = (ConstraintLayout.LayoutParams) cardLayout.getLayoutParams();
        if (noImage) {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            layoutParams.width = getMaxCardWidth();
        }
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        cardLayout.setLayoutParams(layoutParams);
        cardTime.setText(message.getFormattedClientTime());
    }

}
