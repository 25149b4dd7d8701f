/*
 * Binds a chat message that carries a slider card: its text, an optional image, a single-value or
 * range seek bar with a submit button, and a timestamp. The constructor looks up and styles the
 * child views once, and bind fills them for each message. The seek bar and submit button are shown
 * only for the last message while the chat status is 2, 5 or 6, and that choice together with the
 * image decides between a compact layout and a card-width one. Moving a thumb refreshes the
 * selected-value label through updateSelectedText. Submit reads the seek bar's values at click
 * time and hands them to the action listener as both display text and an internal value.
 */
package chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.zoho.livechat.android.ChatDrawables;
import com.zoho.livechat.android.ColorIds;
import com.zoho.livechat.android.StringIds;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageType;
import com.zoho.livechat.android.modules.messages.ui.MessageAdapter;
import com.zoho.livechat.android.ui.customviews.slider.RangeSeekBar;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import listeners.CardClickListener;
import listeners.ChatActionListener;

import common.UiUtils;

import images.ImageLoaderKt;

import json.GsonProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * One holder serves one row type: messageType is fixed at construction and decides single-value
 * versus range behaviour for every message later bound to it.
 */
public class SliderMessageViewHolder extends BaseMessageViewHolder {

    private TextView messageText;
    private ChatActionListener actionListener;
    private MessageType messageType;
    private TextView firstValueText, lastValueText, timeText, selectedValueText;
    private TextView submitLabel;
    private RangeSeekBar rangeSeekBar;
    private ConstraintLayout sliderContainer;
    private ImageView cardImage;
    private LinearLayout timeContainer;
    private LinearLayout buttonContainer;
    private ConstraintLayout bubbleLayout;
    private LinearLayout submitButton;
    private RelativeLayout sliderRoot;
    private TextView readTimeText;
    private CardClickListener cardListener;

    public SliderMessageViewHolder(View itemView, boolean isOutgoing, ChatActionListener actionListener, MessageType messageType, CardClickListener cardClickListener) {
        super(itemView, isOutgoing);
        super.setActionListener(actionListener);
        // A local copy is kept because the submit click handler reads this field directly and
        // skips the send when it is null.
        this.actionListener = actionListener;
        this.messageType = messageType;
        this.cardListener = cardClickListener;
        sliderContainer = itemView.findViewById(ViewIds.sliderContainer);
        sliderContainer.setOnClickListener(null);
        cardImage = itemView.findViewById(ViewIds.cardImage);
        messageText = itemView.findViewById(ViewIds.messageText);
        messageText.setTypeface(UiUtils.getRegularTypeface());
        setupMessageText(messageText);
        buttonContainer = itemView.findViewById(ViewIds.buttonContainer);
        bubbleLayout = itemView.findViewById(ViewIds.bubbleLayout);
        submitButton = itemView.findViewById(ViewIds.submitButton);
        submitLabel = itemView.findViewById(ViewIds.submitLabel);
        // SRC_ATOP paints the themed colour only over the background's existing pixels, so its
        // shape is kept and only its colour changes.
        submitButton.getBackground().setColorFilter(ThemeUtils.resolveColor(submitButton.getContext(), ColorIds.submitButtonColor), PorterDuff.Mode.SRC_ATOP);
        submitLabel.setTypeface(UiUtils.getMediumTypeface());
        submitLabel.setText(StringIds.submit);
        submitLabel.setTextColor(ThemeUtils.getButtonTextColor(submitLabel.getContext()));
        rangeSeekBar = itemView.findViewById(ViewIds.rangeSeekBar);
        sliderRoot = itemView.findViewById(ViewIds.sliderRoot);

        // Each holder builds its own drawable: 4dp corner radius, filled with the themed slider
        // background colour.
        ViewCompat.setBackground(sliderRoot, createRoundedBackground());

        selectedValueText = itemView.findViewById(ViewIds.selectedValueText);
        selectedValueText.setTypeface(UiUtils.getRegularTypeface());
        firstValueText = itemView.findViewById(ViewIds.firstValueText);
        firstValueText.setTypeface(UiUtils.getRegularTypeface());
        lastValueText = itemView.findViewById(ViewIds.lastValueText);
        lastValueText.setTypeface(UiUtils.getRegularTypeface());
        timeContainer = itemView.findViewById(ViewIds.timeContainer);
        readTimeText = itemView.findViewById(ViewIds.readTimeText);
        readTimeText.setTypeface(UiUtils.getRegularTypeface());
        timeText = itemView.findViewById(ViewIds.timeText);
        timeText.setTypeface(UiUtils.getRegularTypeface());
    }

    /**
     * Single-value mode shows only the first entry; range mode joins them all, so ["10", "40"] is
     * shown as "10 - 40".
     */
    private void updateSelectedText(ArrayList<String> values) {
        if (messageType == MessageType.WidgetSlider) {
            selectedValueText.setText(values.get(0));
        } else {
            selectedValueText.setText(TextUtils.join(" - ", values));
        }
    }

    private GradientDrawable createRoundedBackground() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(UiUtils.dpToPx(4.0f));
        gradientDrawable.setColor(ThemeUtils.resolveColor(itemView.getContext(), ColorIds.sliderBackgroundColor));
        return gradientDrawable;
    }

    @Override
    public void bind(SalesIQChat chat, final Message message) {
        // The base bind runs first so the shared message state is set before this holder's views
        // are filled.
        super.bind(chat, message);
        setBackgroundFromAttr(sliderContainer, ColorIds.bubbleBackgroundColor);
        bubbleLayout.setMaxWidth(getMaxCardWidth());
        MessageAdapter.setMessageText(messageText, message.getMessage(), isOutgoing);
        // Compact layout only when there is neither an image nor an active slider
        boolean shortMessage;
        // The image counts only when the meta, its display card and the card's image are all
        // non-null; otherwise the image view is hidden.
        if(message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoaderKt.loadImage(cardImage, message.getMeta().getDisplayCard().getImage(), 12.0f);
            shortMessage = false;
        }else {
            shortMessage = true;
            cardImage.setVisibility(View.GONE);
        }
        // The click handler is set on every bind so it captures the message being bound now, not
        // the one a recycled view last showed.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardListener.openBotCardImage(message);
            }
        });
        // The seek bar is interactive only on the newest message and only for chat statuses 2, 5
        // or 6; older messages show just text and time.
        if (message.isLastMessage() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            buttonContainer.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
            int primaryColor = ThemeUtils.resolveColor(itemView.getContext(), ColorIds.accentColor);
            // The progress track and dots use alpha-adjusted copies of the accent colour, and the
            // light dots use an alpha-adjusted white.
            int progressColor = ThemeUtils.adjustAlpha(primaryColor, 14);
            int dotColor = ThemeUtils.adjustAlpha(primaryColor, 54);
            int dotColorLight = ThemeUtils.adjustAlpha(Color.WHITE, 54);
            // An empty default means a card without an input card gives the seek bar zero tick
            // labels.
            List<Object> sliderValues = new ArrayList<>();
            if (message.getMeta() != null && message.getMeta().getInputCard() != null) {
                sliderValues = message.getMeta().getInputCard().getValues();
            }
            // Mode 1 selects a single value, mode 2 selects a range
            if (messageType == MessageType.WidgetSlider) {
                rangeSeekBar.setSeekBarMode(1);
                // Each value is stored into a String array, so the input card's values are
                // expected to be strings.
                rangeSeekBar.setTickMarkTextArray(sliderValues.toArray(new String[sliderValues.size()]));
            } else {
                rangeSeekBar.setSeekBarMode(2);
                rangeSeekBar.setTickMarkTextArray(sliderValues.toArray(new String[sliderValues.size()]));
                rangeSeekBar.setRangeInterval(1.0f);
            }
            rangeSeekBar.setIndicatorShowMode(1);
            rangeSeekBar.setIndicatorBackgroundColor(primaryColor);
            rangeSeekBar.setProgressColors(progressColor, primaryColor);
            rangeSeekBar.setDotColor(dotColor);
            rangeSeekBar.setDotColorLight(dotColorLight);
            rangeSeekBar.setProgressHeight(UiUtils.dpToPx(4.0f));
            rangeSeekBar.setThumbDrawable(LiveChatUtil.changeDrawableColor(rangeSeekBar.getContext(), ChatDrawables.sliderThumb, primaryColor));
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Values are read when the button is pressed, so the response reflects the
                    // thumbs' final position.
                    ArrayList<String> selectedValues = rangeSeekBar.getValues();
                    if (selectedValues.size() > 0 && actionListener != null) {
                        String selectedValuesText;
                        String internalValue;
                        MessageType selectedMessageType = messageType;
                        if(messageType == MessageType.WidgetSlider) {
                            selectedValuesText = selectedValues.get(0);
                            internalValue = selectedValues.get(0);
                        }else {
                            // Any type other than WidgetSlider is reported as WidgetRangeSlider in
                            // the response, whatever the holder's own type is.
                            selectedMessageType = MessageType.WidgetRangeSlider;
                            selectedValuesText = TextUtils.join(" - ", selectedValues);
                            // The display text joins the values while the internal value is their
                            // JSON array, so ["10", "40"] is sent as "10 - 40" and ["10","40"].
                            internalValue = GsonProvider.getGson().toJson(selectedValues);
                        }
                        // The last argument is always null for slider responses.
                        actionListener.onRespond(selectedValuesText, selectedMessageType, internalValue, null);
                    }
                }
            });
            // A card without values has no ends to show and nothing selected.
            if (!sliderValues.isEmpty()) {
                firstValueText.setText(sliderValues.get(0).toString());
                lastValueText.setText(sliderValues.get(sliderValues.size() - 1).toString());
                // The label is seeded from the seek bar's current values so it shows a selection
                // before the user drags anything.
                updateSelectedText(rangeSeekBar.getValues());
            }
            // The listener is replaced on each bind, so label updates go to this holder's current
            // views.
            rangeSeekBar.setOnRangeChangeListener(new RangeSeekBar.OnRangeChangeListener() {
                @Override
                public void onRangeChange(ArrayList<String> values) {
                    updateSelectedText(values);
                }
            });
            // An active slider needs the full card width, so it overrides the compact layout even
            // when there is no image.
            shortMessage = false;
        } else {
            submitButton.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.GONE);
        }
        String time = message.getFormattedClientTime();
        // The existing layout params are edited in place and then set again below, which makes the
        // view lay itself out with the new width.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) sliderContainer.getLayoutParams();
        if(shortMessage){
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(time);
            timeContainer.setVisibility(View.GONE);
            // The 28dp subtracted leaves room inside the bubble; for example, with a 300px max
            // card width at density 3 the text may span 300 - 84 = 216px.
            messageText.setMaxWidth(getMaxCardWidth() - UiUtils.dpToPx(28.0f));
        }else {
            params.width = getCardWidth();
            messageText.setMaxWidth(getCardWidth() - UiUtils.dpToPx(28.0f));
            // Among card-width rows, only the last message shows its time in the separate time
            // container; earlier ones use the inline time text.
            if (message.isLastMessage()) {
                timeContainer.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.GONE);
                readTimeText.setText(time);
            } else {
                timeContainer.setVisibility(View.GONE);
                timeText.setVisibility(View.VISIBLE);
                timeText.setText(time);
            }
        }
        // Height always wraps content in both layouts, so a recycled view never keeps a fixed
        // height from an earlier binding.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        sliderContainer.setLayoutParams(params);
    }
}
