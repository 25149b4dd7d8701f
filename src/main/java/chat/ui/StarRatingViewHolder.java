/*
 * Renders a rating card whose row of star slots appears only on the last message while the chat
 * status is 2, 5 or 6. bind reads the star count from the input card's level. showStars then tags
 * every slot with its 1-based value and reveals the first N slots. After that, bind resets those
 * stars to the unselected color, and updateStarSizes shrinks the stars as the count grows so the
 * row fits the card. A tap on a star reads the value back from the slot's tag, colors the stars up
 * to it as selected and the rest as unselected, and then sends the value to the listener as a
 * WidgetStarRating response.
 */
package chat.ui;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.ChatDrawables;
import com.zoho.livechat.android.ColorIds;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageAdapter;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import common.UiUtils;

import images.ImageLoaderKt;

import listeners.CardClickListener;
import listeners.ChatActionListener;

public class StarRatingViewHolder extends BaseMessageViewHolder implements View.OnClickListener {

    private ConstraintLayout cardLayout;
    private ImageView imageView;
    private TextView titleView;
    private ChatActionListener listener;
    private LinearLayout starsContainer;
    /**
     * There are ten fixed slots, one for each star_layout id. Index i holds the slot whose star
     * value is i + 1.
     */
    private RelativeLayout[] starLayouts = new RelativeLayout[10];
    /**
     * This array runs parallel to starLayouts: starImages[i] is the icon inside starLayouts[i].
     */
    private ImageView[] starImages = new ImageView[10];
    private LinearLayout footerLayout;
    private TextView timeView;
    private ConstraintLayout bottomLayout;
    private TextView footerText;
    private CardClickListener clickCallback;

    public StarRatingViewHolder(View itemView, boolean isOutgoing, ChatActionListener listener, CardClickListener clickCallback) {
        super(itemView, isOutgoing);
        super.setActionListener(listener);
        this.listener = listener;
        this.clickCallback = clickCallback;
        cardLayout = itemView.findViewById(ViewIds.star_rating_card_layout);
        // The card starts at the maximum card width, and bind later adjusts only its max width.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) cardLayout.getLayoutParams();
        layoutParams.width = getMaxCardWidth();
        cardLayout.setLayoutParams(layoutParams);
        imageView = itemView.findViewById(ViewIds.card_image);
        titleView = itemView.findViewById(ViewIds.card_message);
        titleView.setTypeface(UiUtils.getRegularTypeface());
        setupMessageText(titleView);
        starsContainer = itemView.findViewById(ViewIds.star_rating_container);
        starLayouts[0] = itemView.findViewById(ViewIds.star_layout_1);
        starLayouts[1] = itemView.findViewById(ViewIds.star_layout_2);
        starLayouts[2] = itemView.findViewById(ViewIds.star_layout_3);
        starLayouts[3] = itemView.findViewById(ViewIds.star_layout_4);
        starLayouts[4] = itemView.findViewById(ViewIds.star_layout_5);
        starLayouts[5] = itemView.findViewById(ViewIds.star_layout_6);
        starLayouts[6] = itemView.findViewById(ViewIds.star_layout_7);
        starLayouts[7] = itemView.findViewById(ViewIds.star_layout_8);
        starLayouts[8] = itemView.findViewById(ViewIds.star_layout_9);
        starLayouts[9] = itemView.findViewById(ViewIds.star_layout_10);

        starImages[0] = itemView.findViewById(ViewIds.star_image_1);
        starImages[1] = itemView.findViewById(ViewIds.star_image_2);
        starImages[2] = itemView.findViewById(ViewIds.star_image_3);
        starImages[3] = itemView.findViewById(ViewIds.star_image_4);
        starImages[4] = itemView.findViewById(ViewIds.star_image_5);
        starImages[5] = itemView.findViewById(ViewIds.star_image_6);
        starImages[6] = itemView.findViewById(ViewIds.star_image_7);
        starImages[7] = itemView.findViewById(ViewIds.star_image_8);
        starImages[8] = itemView.findViewById(ViewIds.star_image_9);
        starImages[9] = itemView.findViewById(ViewIds.star_image_10);
        footerLayout = itemView.findViewById(ViewIds.star_rating_footer);
        timeView = itemView.findViewById(ViewIds.star_rating_time);
        timeView.setTypeface(UiUtils.getRegularTypeface());
        bottomLayout = itemView.findViewById(ViewIds.star_rating_bottom_layout);
        footerText = itemView.findViewById(ViewIds.star_rating_footer_text);
        footerText.setTypeface(UiUtils.getRegularTypeface());
    }

    /**
     * The star size depends on the count. Three to five stars are 27dp with 9dp margins, six are
     * 25/8, seven are 23/6, eight are 22/6, and nine or more are 16/3. Counts below three leave
     * the images untouched. For example, five stars take about 5 × (27 + 18) = 225dp of width, and
     * ten stars take 10 × (16 + 6) = 220dp, so a larger count keeps the row about as wide.
     */
    private void updateStarSizes(int stars) {
        if(stars>=3 && stars<=5){
            for (int i = 0; i < stars; i++) {
                final ImageView starImage = starImages[i];
                // Fresh params replace whatever size and margins the image had from an earlier
                // bind with a different count.
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(UiUtils.dpToPx(27), UiUtils.dpToPx(27));
                int margins = UiUtils.dpToPx(9);
                rlp.setMargins(margins, margins, margins, margins);
                starImage.setLayoutParams(rlp);
            }
        }
        else if(stars==6){
            for (int i = 0; i < stars; i++) {
                final ImageView starImage = starImages[i];
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(UiUtils.dpToPx(25), UiUtils.dpToPx(25));
                int margins = UiUtils.dpToPx(8);
                rlp.setMargins(margins, margins, margins, margins);
                starImage.setLayoutParams(rlp);
            }
        }
        else if(stars==7){
            for (int i = 0; i < stars; i++) {
                final ImageView starImage = starImages[i];
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(UiUtils.dpToPx(23), UiUtils.dpToPx(23));
                int margins = UiUtils.dpToPx(6);
                rlp.setMargins(margins, margins, margins, margins);
                starImage.setLayoutParams(rlp);
            }
        }
        else if(stars==8){
            for (int i = 0; i < stars; i++) {
                final ImageView starImage = starImages[i];
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(UiUtils.dpToPx(22), UiUtils.dpToPx(22));
                int margins = UiUtils.dpToPx(6);
                rlp.setMargins(margins, margins, margins, margins);
                starImage.setLayoutParams(rlp);
            }
        }
        else if(stars>=9){
            for (int i = 0; i < stars; i++) {
                final ImageView starImage = starImages[i];
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(UiUtils.dpToPx(16), UiUtils.dpToPx(16));
                int margins = UiUtils.dpToPx(3);
                rlp.setMargins(margins, margins, margins, margins);
                starImage.setLayoutParams(rlp);
            }
        }
    }

    /**
     * All ten slots are hidden first, so a recycled holder doesn't keep extra stars from a
     * previous, larger count.
     */
    private void showStars(int stars) {

        // Each layout's tag holds its 1-based star value, read back in onClick
        for(int i = 0; i < starLayouts.length; i++) {
            RelativeLayout layout = starLayouts[i];
            // The tag is an Integer, and onClick reads it back through LiveChatUtil.getInteger to
            // learn which star was tapped.
            layout.setTag(i + 1);
            layout.setVisibility(View.GONE);
        }

        // The cases fall through on purpose. With stars = 5, execution enters case 5 and reveals
        // indices 4, 3, 2, 1 and 0 before the break. A count outside 3–10 reveals no slot.
        switch (stars) {
            case 10:
                starLayouts[9].setVisibility(View.VISIBLE);
            case 9:
                starLayouts[8].setVisibility(View.VISIBLE);
            case 8:
                starLayouts[7].setVisibility(View.VISIBLE);
            case 7:
                starLayouts[6].setVisibility(View.VISIBLE);
            case 6:
                starLayouts[5].setVisibility(View.VISIBLE);
            case 5:
                starLayouts[4].setVisibility(View.VISIBLE);
            case 4:
                starLayouts[3].setVisibility(View.VISIBLE);
            // Case 3 reveals the first three slots itself, so any count from 3 to 10 shows at
            // least three stars.
            case 3:
                starLayouts[2].setVisibility(View.VISIBLE);
                starLayouts[1].setVisibility(View.VISIBLE);
                starLayouts[0].setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }


    @Override
    public void bind(SalesIQChat chat, final Message message) {
        super.bind(chat, message);
        // This stays true only when neither the image nor the star row is shown, and it controls
        // the width choice below.
        boolean setTimeOnImage = true;
        MessageAdapter.setMessageText(titleView, message.getMessage(), this.isOutgoing);
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            imageView.setVisibility(View.VISIBLE);
            ImageLoaderKt.loadRoundedImage(imageView, message.getMeta().getDisplayCard().getImage(), 12);
            setTimeOnImage = false;
        } else {
            imageView.setVisibility(View.GONE);
        }

        // The listener is rebound on every bind so it captures the current message.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickCallback.openBotCardImage(message);
            }
        });

        // The star row appears only for the last message while the chat status is 2, 6 or 5.
        // Otherwise the whole container is hidden.
        if (message.isLastMessage() && (chat.getStatus()==2 || chat.getStatus()==6 || chat.getStatus() == 5)) {
            starsContainer.setVisibility(View.VISIBLE);
            // The input card's level gives the number of stars to display.
            int stars = message.getMeta().getInputCard().getLevel();
            showStars(stars);
            // The first `stars` icons are reset to the unselected color on every bind, so a
            // recycled holder loses any highlight from an earlier tap.
            for(int i=0;i<stars;i++){
                starImages[i].setImageDrawable(LiveChatUtil.changeDrawableColor(itemView.getContext(), ChatDrawables.star_rating_icon, ThemeUtils.resolveColor(itemView.getContext(), ColorIds.star_rating_unselected)));
            }
            // Sizing runs after the slots are shown and uses the same count.
            updateStarSizes(stars);

            // Only the visible slots get this holder as their click listener. Hidden slots can't
            // be tapped while they are GONE.
            for(RelativeLayout layout : starLayouts){
                if (layout.getVisibility()==View.VISIBLE){
                    layout.setOnClickListener(this);
                }
            }
            // A visible star row forces the fixed card width, just as an image does.
            setTimeOnImage = false;
        } else {
            starsContainer.setVisibility(View.GONE);
        }
        // Without an image or stars the card may grow to the maximum width. Otherwise it is capped
        // at getCardWidth(). In both cases the title is dpToPx(28) narrower than that width.
        if(setTimeOnImage){
            cardLayout.setMaxWidth(getMaxCardWidth());
            titleView.setMaxWidth(getMaxCardWidth()-UiUtils.dpToPx(28));
        }
        else{
			cardLayout.setMaxWidth(getCardWidth());
			titleView.setMaxWidth(getCardWidth()-UiUtils.dpToPx(28));
		}

        // showMessageTime receives the footer text and time views together with the image flag to
        // lay out the time.
        showMessageTime(message, setTimeOnImage, cardLayout, footerText, timeView, true);
    }

    @Override
    public void onClick(View view) {
        // The tapped star's value comes from the tag set in showStars, and a view without a tag is
        // ignored.
        final int position;
        if (view.getTag()==null){
            return;
        } else {
            position = LiveChatUtil.getInteger(view.getTag());
        }
        // Stars 1 through position turn selected and the rest turn unselected. For example,
        // tapping the slot tagged 4 colors indices 0–3 as selected and 4–9 as unselected. A tap on
        // 10 selects every star.
        for(int i=0; i<position; i++){
            starImages[i].setImageDrawable(LiveChatUtil.changeDrawableColor(itemView.getContext(), ChatDrawables.star_rating_icon, ThemeUtils.resolveColor(itemView.getContext(), ColorIds.star_rating_selected)));
        }
        if(position!=10){
            for(int i=position; i<10; i++){
                starImages[i].setImageDrawable(LiveChatUtil.changeDrawableColor(itemView.getContext(), ChatDrawables.star_rating_icon, ThemeUtils.resolveColor(itemView.getContext(), ColorIds.star_rating_unselected)));
            }
        }
        // The highlight changes immediately, but the reply goes out 100 ms later on the clicking
        // thread's looper. Its text and value are both the star number as a string, and its id is
        // null.
        if (listener != null) {
            Handler handler= new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    listener.onRespond(String.valueOf(position), Message.MessageType.WidgetStarRating, String.valueOf(position), null);
                }
            }, 100);

        }
    }
}
