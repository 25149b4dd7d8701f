/*
 * Renders a bot widget message as a card with a title and an optional image or video thumbnail.
 * For the latest message it also adds tappable options taken from the message's input card. bind
 * resets the selection state, fills the card from message meta, rebuilds the option views through
 * createOptionView and places the time footer. In single-selection widgets a tap answers at once
 * through actionListener. Otherwise taps toggle entries in selectedLabels for plain string
 * options, or in selectedOptions for id/text objects, and tapping submit sends the collected
 * choices. The submit text's alpha doubles as its enabled state: 1.0 when enough are chosen, 0.38
 * otherwise.
 */
package chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.zoho.livechat.android.ChatDrawables;
import com.zoho.livechat.android.ColorIds;
import com.zoho.livechat.android.StringIds;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageAdapter;
import com.zoho.livechat.android.ui.customviews.FlowLayout;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import listeners.CardClickListener;
import listeners.ChatActionListener;

import common.UiUtils;

import images.ImageLoaderKt;
import json.GsonProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class WidgetCard extends BaseMessageViewHolder implements View.OnClickListener {

    private TextView titleView;
    private ImageView cardImage;
    private ConstraintLayout cardLayout;
    private FlowLayout optionsLayout;
    private LinearLayout submitLayout;
    private TextView submitText;
    /**
     * Chosen labels for options given as plain strings; it is filled only when the tapped option
     * has no id.
     */
    private ArrayList<String> selectedLabels = new ArrayList();
    /**
     * Chosen options given as JSON objects, each stored as a table with "id" and "text" keys. This
     * is the list serialized on submit when hasIdOptions is set.
     */
    private ArrayList<Hashtable<String, String>> selectedOptions = new ArrayList();
    /**
     * Set in bind when any option is a JSON object; onClick then submits selectedOptions instead
     * of selectedLabels.
     */
    private boolean hasIdOptions = false;
    private TextView footerText;
    private TextView bottomText;
    private Message.MessageType widgetType;
    private ChatActionListener actionListener;
    /**
     * Minimum number of choices from the last bound input card; onClick passes it to
     * showMinimumSelectionToast when submit is tapped too early.
     */
    private int minSelection = 1;
    private final RelativeLayout videoLayout;
    private final RelativeLayout playLayout;
    private ImageView playIcon;
    private CardClickListener linkClickListener;

    public WidgetCard(View itemView, boolean isOutgoing, ChatActionListener actionListener, Message.MessageType widgetType, CardClickListener linkClickListener) {
        super(itemView, isOutgoing);
        // The listener goes to setActionListener and is also kept in this class's own field, which
        // the option taps and submit read.
        setActionListener(actionListener);
        this.actionListener = actionListener;
        this.widgetType = widgetType;
        this.linkClickListener = linkClickListener;

        cardLayout = itemView.findViewById(ViewIds.card_layout);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) cardLayout.getLayoutParams();
        // The card width is fixed to getMaxCardWidth when the holder is created; bind also sets it
        // as the max width for each message.
        layoutParams.width = getMaxCardWidth();
        cardLayout.setLayoutParams(layoutParams);
        cardLayout.setOnClickListener(null);

        cardImage = itemView.findViewById(ViewIds.card_image);
        titleView = itemView.findViewById(ViewIds.card_title);
        titleView.setTypeface(UiUtils.getRegularTypeface());
        setupMessageText(titleView);
        optionsLayout = itemView.findViewById(ViewIds.options_layout);

        videoLayout = itemView.findViewById(ViewIds.video_layout);
        playLayout = itemView.findViewById(ViewIds.play_layout);
        playIcon = itemView.findViewById(ViewIds.play_icon);

        submitLayout = itemView.findViewById(ViewIds.submit_layout);
        // The tint is applied with SRC_ATOP over the layout's existing background, so the layout
        // must provide that background drawable.
        submitLayout.getBackground().setColorFilter(ThemeUtils.resolveColor(submitLayout.getContext(), ColorIds.submit_button_background), PorterDuff.Mode.SRC_ATOP);
        submitLayout.setOnClickListener(this);

        submitText = itemView.findViewById(ViewIds.submit_text);
        submitText.setTypeface(UiUtils.getMediumTypeface());

        footerText = itemView.findViewById(ViewIds.footer_text);
        footerText.setTypeface(UiUtils.getRegularTypeface());

        bottomText = itemView.findViewById(ViewIds.bottom_text);
        bottomText.setTypeface(UiUtils.getRegularTypeface());
    }

    /**
     * Builds one option chip: a RelativeLayout holding a CardView with 16dp rounded corners, which
     * clips a clickable LinearLayout with the label. A maxSelection of 0 means no upper limit in
     * the tap handler. id is null for plain string options, and that decides whether taps update
     * selectedLabels or selectedOptions.
     */
    private View createOptionView(String label, String id, int minSelection, int maxSelection) {
        // Create root layout
        RelativeLayout rootLayout = new RelativeLayout(optionsLayout.getContext());
        FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootLayoutParams);

        // Create card view
        CardView cardView = new CardView(optionsLayout.getContext());
        RelativeLayout.LayoutParams cardViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardView.setLayoutParams(cardViewParams);
        cardView.setRadius(UiUtils.dpToPx(16));
        cardView.setCardElevation(0.0f);
        cardView.setCardBackgroundColor(Color.TRANSPARENT);

        LinearLayout linearLayout = new LinearLayout(optionsLayout.getContext());
        FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(linearLayoutParams);
        LiveChatUtil.applySelectableItemBackground(linearLayout);
        linearLayout.setMinimumWidth(UiUtils.dpToPx(42));
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        if (widgetType == Message.MessageType.WidgetSingleSelection) {
            linearLayout.setBackgroundColor(ThemeUtils.resolveColor(linearLayout.getContext(), ColorIds.single_selection_background));
        } else {
            linearLayout.setBackgroundColor(ThemeUtils.resolveColor(linearLayout.getContext(), ColorIds.multi_selection_background));
        }
        linearLayout.setClickable(true);

        TextView textView = new TextView(optionsLayout.getContext());
        textView.setTypeface(UiUtils.getRegularTypeface());
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.setMargins(UiUtils.dpToPx(12), UiUtils.dpToPx(8), UiUtils.dpToPx(12), UiUtils.dpToPx(8));
        textView.setLayoutParams(textViewParams);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        if (widgetType == Message.MessageType.WidgetSingleSelection) {
            textView.setTextColor(ThemeUtils.resolveColor(textView.getContext(), ColorIds.single_selection_text));
        } else {
            textView.setTextColor(ThemeUtils.resolveColor(textView.getContext(), ColorIds.multi_selection_text));
        }
        textView.setText(label);
        textView.setTypeface(UiUtils.getRegularTypeface());

        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single selection sends the tapped label at once, as both display text and value,
                // together with the option id (null for plain strings). No local state changes.
                if (widgetType == Message.MessageType.WidgetSingleSelection) {
                    if (actionListener != null) {
                        actionListener.onRespond(label, Message.MessageType.WidgetSingleSelection, label, id);
                    }
                } else {
                    // Options with an id are tracked in selectedOptions and matched by their
                    // stored "text", ignoring case, rather than by id.
                    if (id != null) {
                        boolean valueSet = false;
                        for (int i = 0; i < selectedOptions.size(); i++) {
                            Hashtable<String, String> selectedOption = selectedOptions.get(i);
                            if (selectedOption != null && label.equalsIgnoreCase(LiveChatUtil.getString(selectedOption.get("text")))) {
                                // break follows the removal at once, so the index shift caused by
                                // remove is never read.
                                selectedOptions.remove(i);
                                valueSet = true;
                                linearLayout.setBackgroundColor(ThemeUtils.resolveColor(linearLayout.getContext(), ColorIds.multi_selection_background));
                                textView.setTextColor(ThemeUtils.resolveColor(textView.getContext(), ColorIds.multi_selection_text));
                                break;
                            }
                        }
                        if (!valueSet) {
                            // A tap that would add past maxSelection shows a toast and changes
                            // nothing. For example, with maxSelection 2 and two chosen, a third
                            // option is refused, but tapping a chosen one still removes it.
                            if (maxSelection != 0 && selectedOptions.size() == maxSelection) {
                                Toast.makeText(cardView.getContext(), StringIds.max_selection_reached, Toast.LENGTH_SHORT).show();
                            } else {
                                Hashtable<String, String> option = new Hashtable();
                                option.put("id", id);
                                option.put("text", label);
                                selectedOptions.add(option);
                                linearLayout.setBackgroundColor(ThemeUtils.resolveColor(linearLayout.getContext(), ColorIds.multi_selection_selected_background));
                                textView.setTextColor(ThemeUtils.resolveColor(textView.getContext(), ColorIds.multi_selection_selected_text));
                            }
                        }
                        // Re-checked after every tap. For example, minSelection 2 with one option
                        // chosen gives alpha 0.38, which onClick reads as not ready.
                        if (selectedOptions.size() < minSelection) {
                            submitText.setAlpha(0.38f);
                        } else {
                            submitText.setAlpha(1.0f);
                        }
                    } else {
                        // Plain string options are tracked by the label text alone, and
                        // remove(label) drops the first equal entry.
                        if (selectedLabels.contains(label)) {
                            selectedLabels.remove(label);
                            linearLayout.setBackgroundColor(ThemeUtils.resolveColor(linearLayout.getContext(), ColorIds.multi_selection_background));
                            textView.setTextColor(ThemeUtils.resolveColor(textView.getContext(), ColorIds.multi_selection_text));
                        } else {
                            if (maxSelection != 0 && selectedLabels.size() == maxSelection) {
                                Toast.makeText(cardView.getContext(), StringIds.max_selection_reached, Toast.LENGTH_SHORT).show();
                            } else {
                                selectedLabels.add(label);
                                linearLayout.setBackgroundColor(ThemeUtils.resolveColor(linearLayout.getContext(), ColorIds.multi_selection_selected_background));
                                textView.setTextColor(ThemeUtils.resolveColor(textView.getContext(), ColorIds.multi_selection_selected_text));
                            }
                        }
                        if (selectedLabels.size() < minSelection) {
                            submitText.setAlpha(0.38f);
                        } else {
                            submitText.setAlpha(1.0f);
                        }
                    }
                }
            }
        });
        linearLayout.addView(textView);
        cardView.addView(linearLayout);
        rootLayout.addView(cardView);
        return rootLayout;
    }

    private void openLink(Message message, View view) {
        if (linkClickListener != null) {
            if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getLinkInfo() != null && message.getMeta().getDisplayCard().getLinkInfo().getUrl() != null) {
                String url = message.getMeta().getDisplayCard().getLinkInfo().getUrl();
                LiveChatUtil.openUrl(LiveChatUtil.getString(url));
            }
        }
    }

    /**
     * Sets bottomText's bottom margin, converting the margin from dp to pixels.
     */
    private void setBottomMargin(int margin) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomText.getLayoutParams();
        layoutParams.bottomMargin = UiUtils.dpToPx(margin);
        bottomText.setLayoutParams(layoutParams);
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        // The title is limited to 28dp less than the card's max width.
        cardLayout.setMaxWidth(getMaxCardWidth());
        titleView.setMaxWidth(cardLayout.getMaxWidth() - UiUtils.dpToPx(28));
        // Selections belong to one bound message, so they are cleared before a recycled holder
        // shows another message's options.
        selectedLabels.clear();
        selectedOptions.clear();
        hasIdOptions = false;
        MessageAdapter.setMessageText(titleView, message.getMessage(), this.isOutgoing);
        boolean isImageGone = true;
        videoLayout.setVisibility(View.GONE);
        // The image area shows when the display card has an image URL or a link thumbnail URL.
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && (message.getMeta().getDisplayCard().getImage() != null || (message.getMeta().getDisplayCard().getLinkInfo() != null && message.getMeta().getDisplayCard().getLinkInfo().getThumbnailUrl() != null))) {
            String imageUrl = message.getMeta().getDisplayCard().getImage();
            // For video cards the link thumbnail URL replaces the image URL, and the play overlay
            // opens the link. For example, a video card with both an image and a thumbnail shows
            // the thumbnail.
            if (message.getMeta().getDisplayCard().getType() == Message.MessageType.WidgetVideo) {
                if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getLinkInfo() != null) {
                    imageUrl = message.getMeta().getDisplayCard().getLinkInfo().getThumbnailUrl();
                    imageUrl = LiveChatUtil.getString(imageUrl);
                }
                videoLayout.setVisibility(View.VISIBLE);
                playIcon.setImageResource(ChatDrawables.ic_play);
                playIcon.setPadding(0, 0, 0, 0);
                playLayout.setOnClickListener(view -> openLink(message, view));
            }
            cardImage.setVisibility(View.VISIBLE);
            ImageLoaderKt.loadImage(cardImage, imageUrl, 12f);
            isImageGone = false;
        } else {
            cardImage.setVisibility(View.GONE);
        }
        // The image tap handler is set on every bind, even when the image is hidden, and hands the
        // whole message to linkClickListener.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkClickListener.openBotCardImage(message);
            }
        });
        // Options and submit start hidden with no padding, so a message that is not the last, or
        // lacks an input card, shows nothing left over from a previous bind.
        optionsLayout.setVisibility(View.GONE);
        submitLayout.setVisibility(View.GONE);
        optionsLayout.setPadding(0, 0, 0, 0);
        // Options are built only for the last message, only when the chat status is 2, 5 or 6, and
        // only when an input card is present.
        if (message.getMeta() != null && message.isLastMessage() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) && message.getMeta().getInputCard() != null) {
            minSelection = message.getMeta().getInputCard().getMinimumSelection();
            // Old option views are removed only inside this branch; when it is skipped they stay
            // in the hidden layout.
            optionsLayout.removeAllViews();
            JsonArray options = null;
            if (message.getMeta().getInputCard().getOptions() != null) {
                options = message.getMeta().getInputCard().getOptions().getAsJsonArray();
            }
            if (options != null) {
                if (options.size() > 0) {
                    optionsLayout.setPadding(0, 0, 0, UiUtils.dpToPx(10));
                    optionsLayout.setVisibility(View.VISIBLE);
                    if (widgetType == Message.MessageType.WidgetMultiSelect) {
                        submitLayout.setVisibility(View.VISIBLE);
                        // Both lists were cleared above, so this compares zero with the minimum:
                        // the submit text starts at 0.38 whenever the minimum is above zero.
                        if (selectedLabels.size() < message.getMeta().getInputCard().getMinimumSelection()) {
                            submitText.setAlpha(0.38f);
                        } else {
                            submitText.setAlpha(1.0f);
                        }
                    }
                    for (int i = 0; i < options.size(); i++) {
                        JsonElement optionVal = options.get(i);
                        // Null and JSON null entries are skipped. An object entry must have "text"
                        // and "id" members, read as strings, and any other entry is read as a
                        // plain string label.
                        if (optionVal != null && !optionVal.isJsonNull()) {
                            View optionView = null;
                            if (optionVal.isJsonObject()) {
                                // A single object option is enough to switch submit to
                                // selectedOptions for the whole card.
                                hasIdOptions = true;
                                optionView = createOptionView(optionVal.getAsJsonObject().get("text").getAsString(), optionVal.getAsJsonObject().get("id").getAsString(), message.getMeta().getInputCard().getMinimumSelection(), message.getMeta().getInputCard().getMaximumSelection());
                            } else {
                                if (optionVal.isJsonNull()) {

                                } else {
                                    optionView = createOptionView(optionVal.getAsString(), null, message.getMeta().getInputCard().getMinimumSelection(), message.getMeta().getInputCard().getMaximumSelection());
                                }
                            }
                            if (optionView != null) {
                                optionsLayout.addView(optionView);
                            }
                        }
                    }
                    // showMessageTime receives isImageGone as false whenever an image or options are
                    // shown.
                    isImageGone = false;
                }
            }
        }
        if (this.isOutgoing) {
            footerText.setTextColor(ThemeUtils.resolveColor(footerText.getContext(), ColorIds.footer_text_sender));
        } else {
            footerText.setTextColor(ThemeUtils.resolveColor(footerText.getContext(), ColorIds.footer_text_receiver));
        }
        showMessageTime(message, isImageGone, cardLayout, footerText, bottomText, true);
        // The bottom text sits 4dp from the edge under a visible submit button and 10dp otherwise.
        if (submitLayout.getVisibility() == View.VISIBLE) {
            setBottomMargin(4);
        } else {
            setBottomMargin(10);
        }
    }

    @Override
    public void onClick(View view) {
        // In the constructor only the submit layout registers this listener, and the id check
        // ignores any other view.
        if (view.getId() == submitLayout.getId()) {
            // An exact comparison works here because this class only ever sets the submit alpha to
            // 1.0f or 0.38f.
            if (submitText.getAlpha() == 1f) {
                if (hasIdOptions) {
                    if (!selectedOptions.isEmpty() && this.actionListener != null) {
                        ArrayList<String> selectedTexts = new ArrayList();
                        for (int i = 0; i < selectedOptions.size(); i++) {
                            selectedTexts.add(selectedOptions.get(i).get("text"));
                        }
                        // Sends the texts joined by ", " for display and the id/text tables as
                        // JSON. For example, {id a, text Red} and {id b, text Blue} become "Red,
                        // Blue" plus a JSON array of two objects.
                        this.actionListener.onRespond(TextUtils.join(", ", selectedTexts), Message.MessageType.WidgetMultiSelect, GsonProvider.getGson().toJson(selectedOptions), null);
                    }
                } else {
                    if (!selectedLabels.isEmpty() && this.actionListener != null) {
                        // Plain options send the joined labels for display and a JSON array of the
                        // label strings as the value.
                        this.actionListener.onRespond(TextUtils.join(", ", selectedLabels), Message.MessageType.WidgetMultiSelect, GsonProvider.getGson().toJson(selectedLabels), null);
                    }
                }
            } else {
                // Reached when fewer than the minimum are chosen, since the alpha is then 0.38.
                showMinimumSelectionToast(minSelection);
            }
        }
    }
}
