/*
 * Renders a chat message that carries a dropdown input card, and runs the selection dialog that
 * answers it. bind fills the message text, the optional card image and the time row. When the
 * message is the last one and the chat is in an allowed state, bind also shows a tappable field
 * and loads the card's options, selection limits and any preselected option into fields. Tapping
 * the field builds a dialog whose option list, search box and chip row all share the one
 * selectedValues list and the preselectedValue field. The adapter reports each change through a
 * SelectionListener that redraws the chips. Done sends the joined labels and the JSON of the
 * selection to the action handler. bind must run before the dialog opens, since the dialog reads
 * options, multiple and the limits from fields.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zoho.livechat.android.ChatDrawables;
import com.zoho.livechat.android.ColorIds;
import com.zoho.livechat.android.LayoutIds;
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
import dialogs.ThemeUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DropdownMessageHolder extends BaseMessageViewHolder {
    private ConstraintLayout container;
    private ImageView cardImage;
    private TextView messageView;
    private RelativeLayout dropdownLayout;
    private TextView inputView;
    private ImageView arrowIcon;
    private LinearLayout inputLayout;
    private TextView timeView, statusView;
    private CardClickListener listener;
    /**
     * Replaced on each bind that shows an input card, with the card's options or with null. The
     * dialog adapter, the search filter and the text watcher all read it.
     */
    private JsonArray options = new JsonArray();
    private ChatActionListener actionHandler;
    /**
     * One list shared by the dialog, the chip row and every option row. It is cleared when a
     * dialog opens, after a successful Done and on Cancel. Membership tests rely on the equality
     * of the value type.
     */
    private ArrayList<Message.RespondedMessage.Value> selectedValues = new ArrayList<>();
    /**
     * Recreated each time a dialog opens. refreshAdapter and the single-select branch use
     * whichever instance was built last.
     */
    OptionsAdapter adapter = null;
    /**
     * Starts true but is overwritten on every bind that shows an input card. A card with no
     * multiple flag, or a null one, gives single-select.
     */
    boolean multiple = true;
    /**
     * A maximum of 0 means there is no upper limit, because the cap check is skipped when it is 0.
     * The minimum is enforced only when Done is tapped.
     */
    int maximumSelection = 0, minimumSelection = 0;
    /**
     * Cleared at the start of each bind and set from the card's options. Option taps, chip
     * removals and an emptied selection clear it while a dialog is open.
     */
    Message.RespondedMessage.Value preselectedValue = null;
    private String selectLabel;

    /**
     * Looks up every child view once and fixes the card container to getCardWidth. The holder
     * keeps both listeners for callbacks made later from bind and from the dialog.
     */
    public DropdownMessageHolder(View view, boolean isOutgoing, ChatActionListener actionHandler, CardClickListener listener) {
        super(view, isOutgoing);

        this.listener = listener;
        this.actionHandler = actionHandler;

        container = view.findViewById(ViewIds.dropdown_card_container);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        params.width = getCardWidth();
        container.setLayoutParams(params);
        cardImage = view.findViewById(ViewIds.card_image);
        messageView = view.findViewById(ViewIds.message_text);
        messageView.setTypeface(UiUtils.getRegularTypeface());
        setupMessageText(messageView);
        inputView = view.findViewById(ViewIds.dropdown_input);
        inputView.setBackground(ThemeUtils.createRoundedBackground(GradientDrawable.RECTANGLE, ThemeUtils.resolveColor(inputView.getContext(), ColorIds.dropdown_input_background), UiUtils.dpToPx(4), 0, 0));
        inputView.setTypeface(UiUtils.getRegularTypeface());
        inputLayout = view.findViewById(ViewIds.dropdown_input_layout);

        dropdownLayout = view.findViewById(ViewIds.dropdown_layout);
        arrowIcon= view.findViewById(ViewIds.dropdown_arrow);
        arrowIcon.setColorFilter(ThemeUtils.resolveColor(arrowIcon.getContext(), ColorIds.dropdown_arrow_color), PorterDuff.Mode.SRC_ATOP);

        timeView = view.findViewById(ViewIds.message_time);
        timeView.setTypeface(UiUtils.getRegularTypeface());
        statusView = view.findViewById(ViewIds.message_status);
        statusView.setTypeface(UiUtils.getRegularTypeface());
    }

    /**
     * Builds a value from the option's "value" and "label" keys, so both must be present with
     * string values. Options missing either key cannot be parsed here.
     */
    private Message.RespondedMessage.Value parseValue(JsonObject optionObj) {
        return new Message.RespondedMessage.Value(
                optionObj.get("value").getAsString(),
                optionObj.get("label").getAsString());
    }

    /**
     * Runs for each message this recycled holder shows, so every view state set in one branch is
     * reset in the other branch.
     */
    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat,message);
        // Cleared first so a preselection from the message this holder showed before cannot leak
        // into this one.
        preselectedValue = null;

        MessageAdapter.setMessageText(messageView, message.getMessage(), true);
        boolean showTime = true;

        // An image on the display card hides the time row and loads the image with a 12f corner
        // value.
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            showTime = false;
            cardImage.setVisibility(View.VISIBLE);
            ImageLoaderKt.loadImage(cardImage, message.getMeta().getDisplayCard().getImage(), 12f);
        } else {
            showTime = true;
            cardImage.setVisibility(View.GONE);
        }

        // The image click handler is set even when the image is hidden; it always opens the
        // current message's image.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.openBotCardImage(message);
            }
        });

        // The input field appears only for the last message, only when it has an input card, and
        // only when the chat status is 2, 5 or 6. Otherwise the field is hidden and no dialog can
        // open.
        if (message.isLastMessage() && message.getMeta() != null && message.getMeta().getInputCard() != null &&
                (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            inputLayout.setVisibility(View.VISIBLE);
            inputView.setText(message.getMeta().getInputCard().getPlaceholder());
            // options becomes null when the card has none. The dialog then shows zero rows,
            // because getItemCount returns 0 and filterOptions returns an empty array.
            options = message.getMeta().getInputCard().getOptions() != null ? message.getMeta().getInputCard().getOptions().getAsJsonArray() : null;
            if (options != null) {
                // Remember the option that arrives preselected
                for (int s = 0; s < options.size(); s++) {
                    JsonElement element = options.get(s);
                    if (element.isJsonObject()) {
                        JsonObject optionObj = element.getAsJsonObject();
                        if (optionObj.has("selected") && Boolean.TRUE.equals(optionObj.get("selected").getAsBoolean())) {
                            preselectedValue = parseValue(optionObj);
                        }
                    }
                }
            }
            // Only an explicit true enables multi-select. Both a null flag and false give
            // single-select.
            multiple = message.getMeta().getInputCard().isMultiple() != null && Boolean.TRUE.equals(message.getMeta().getInputCard().isMultiple());
            maximumSelection = message.getMeta().getInputCard().getMaximumSelection();
            minimumSelection = message.getMeta().getInputCard().getMinimumSelection();
            selectLabel = message.getMeta().getInputCard().getSelectLabel();
            // The lambdas capture the preselection as it stood at bind time. Later changes to
            // preselectedValue do not change what the dialog is seeded with.
            Message.RespondedMessage.Value finalPreselectedValue = preselectedValue;
            inputLayout.setOnClickListener(view -> showSelectionDialog(finalPreselectedValue, view));
            dropdownLayout.setOnClickListener(view -> showSelectionDialog(finalPreselectedValue, view));
            showTime = false;
        } else {
            inputLayout.setVisibility(View.GONE);
        }

        // showTime stays true only when neither the image nor the input field is shown; such a
        // card may grow to the larger maximum width. In both cases the text is kept 28dp narrower
        // than the card.
        if (showTime) {
            container.setMaxWidth(getMaxCardWidth());
            messageView.setMaxWidth(getMaxCardWidth() - UiUtils.dpToPx(28));
        } else {
            container.setMaxWidth(getCardWidth());
            messageView.setMaxWidth(getCardWidth() - UiUtils.dpToPx(28));
        }

        // Passes the final showTime so the time and status views match the card layout chosen
        // above.
        showMessageTime(message, showTime, container, timeView, statusView, true);
    }

    /**
     * Builds a new dialog on every tap, so nothing from an earlier open dialog carries over except
     * the fields. Clearing first drops any selection that was left without Done or Cancel.
     */
    private void showSelectionDialog(Message.RespondedMessage.Value value, View view) {
        selectedValues.clear();

        AlertDialog.Builder alertBuilder = ThemeUtil.createDialogBuilder(view.getContext());

        // The view's context must be an AppCompatActivity, or this cast throws.
        LayoutInflater layoutInflater = ((AppCompatActivity) view.getContext()).getLayoutInflater();
        View alertView = layoutInflater.inflate(LayoutIds.dropdown_dialog, null);
        alertBuilder.setView(alertView);
        View placeholder = alertView.findViewById(ViewIds.selection_placeholder);
        FlowLayout chipsLayout = alertView.findViewById(ViewIds.selected_chips);
        TextView doneTextView = alertView.findViewById(ViewIds.dialog_done);
        // The Done label is replaced only by a non-empty select label; otherwise the layout's own
        // text stays.
        if (selectLabel != null && selectLabel.length() > 0) doneTextView.setText(selectLabel);
        doneTextView.setTypeface(UiUtils.getMediumTypeface());
        // Done starts in the tertiary color. The chip redraw switches it to the active color
        // whenever at least one chip is drawn.
        doneTextView.setTextColor(ThemeUtils.resolveColor(doneTextView.getContext(), android.R.attr.textColorTertiary));
        TextView cancelTextView = alertView.findViewById(ViewIds.dialog_cancel);
        cancelTextView.setTypeface(UiUtils.getMediumTypeface());
        cancelTextView.setTextColor(ThemeUtils.resolveColor(cancelTextView.getContext(), android.R.attr.textColorTertiary));
        int vPadding = UiUtils.dpToPx(10);
        int hPadding = UiUtils.dpToPx(12);
        cancelTextView.setPadding(hPadding, vPadding, hPadding, vPadding);
        doneTextView.setPadding(hPadding, vPadding, hPadding, vPadding);
        LiveChatUtil.applySelectableItemBackground(cancelTextView);
        LiveChatUtil.applySelectableItemBackground(doneTextView);
        EditText searchEdittext = alertView.findViewById(ViewIds.search_edittext);
        searchEdittext.setTypeface(UiUtils.getRegularTypeface());
        RelativeLayout searchLayout = alertView.findViewById(ViewIds.search_layout);
        // Tints the search field's existing background drawable in place instead of replacing it.
        searchLayout.getBackground().setColorFilter(ThemeUtils.resolveColor(searchLayout.getContext(), ColorIds.field_background_color), PorterDuff.Mode.SRC_ATOP);
        TextView noResultsView = alertView.findViewById(ViewIds.no_results);
        noResultsView.setVisibility(View.GONE);
        RecyclerView optionsList = alertView.findViewById(ViewIds.options_list);

        // The dialog is created before the listeners below so that Done and Cancel can capture it
        // and dismiss it.
        AlertDialog alertDialog = alertBuilder.create();
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawableResource(ChatDrawables.dialog_background);

        // Seeds the cleared list with the bind-time preselection, so it shows as checked and as a
        // chip as soon as its row binds. Values with an empty or null label are not seeded.
        if (value != null && value.getLabel() != null && value.getLabel().length() > 0 && !selectedValues.contains(value))
            selectedValues.add(value);

        // The adapter starts on the same options array the field holds. Each selection change is
        // routed to renderSelectedChips with views from this dialog.
        adapter = new OptionsAdapter(this.options, (selected, listener) -> {
            renderSelectedChips(chipsLayout, placeholder, doneTextView, selected, listener);
        });
        optionsList.setAdapter(adapter);
        optionsList.setHasFixedSize(true);
        optionsList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        searchEdittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A blank or whitespace-only query restores the full list. Any other query swaps
                // in a filtered copy and shows the no-results text when the copy is empty.
                if (s.toString().trim().length() > 0) {
                    if (filterOptions(s, options).size() == 0) {
                        noResultsView.setVisibility(View.VISIBLE);
                    } else {
                        noResultsView.setVisibility(View.GONE);
                    }
                    adapter.setItems(filterOptions(s, options));
                } else {
                    adapter.setItems(options);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // With a selection smaller than the minimum, Done shows a toast and keeps the dialog open.
        // For example, with a minimum of 2 and one chip, it toasts; with two chips, it dismisses
        // and answers. An empty selection always toasts, even when the minimum is 0.
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedValues.size() > 0) {
                    if (selectedValues.size() < minimumSelection) {
                        Toast.makeText(itemView.getContext(), itemView.getContext().getString(StringIds.minimum_selection_required, minimumSelection), Toast.LENGTH_SHORT).show();
                    } else {
                        alertDialog.dismiss();
                        // Sends the labels joined by ", ", such as "Red, Blue", together with the
                        // selection serialized as JSON. The list is cleared only after the
                        // response is sent.
                        actionHandler.onRespond(TextUtils.join(", ", Message.RespondedMessage.Value.getLabels(selectedValues)), Message.MessageType.WidgetInputDropdown, GsonProvider.getGson().toJson(selectedValues), null);
                        selectedValues.clear();
                    }
                } else {
                    showMinimumSelectionToast(minimumSelection);
                }
            }
        });
        // Cancel clears the selection but leaves preselectedValue as it is. The next dialog is
        // seeded from the value captured at bind time anyway.
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedValues.clear();
                alertDialog.dismiss();
            }
        });

        // After the dialog is shown, its window is sized to the screen minus 50dp in each
        // dimension.
        alertDialog.show();
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setLayout(UiUtils.getScreenWidth() - UiUtils.dpToPx(50), UiUtils.getScreenHeight() - UiUtils.dpToPx(50));
    }

    // Rebuilds the chip row; a preselected value not yet in the list is added and shown first
    private void renderSelectedChips(FlowLayout chipsLayout, View placeholder, TextView doneTextView, ArrayList selectedValues, SelectionListener listener) {
        // Read from the field on every redraw, so once a tap or removal clears preselectedValue it is
        // no longer added back.
        Message.RespondedMessage.Value preselected = preselectedValue;
        // Starts from the empty look: no chips, placeholder showing, Done in the tertiary color.
        // Each chip drawn below switches these back.
        chipsLayout.removeAllViews();
        placeholder.setVisibility(View.VISIBLE);
        chipsLayout.setVisibility(View.GONE);
        doneTextView.setTextColor(ThemeUtils.resolveColor(doneTextView.getContext(), android.R.attr.textColorTertiary));
        if (preselected != null && preselected.getLabel() != null && preselected.getLabel().length() > 0 && !selectedValues.contains(preselected)) {
            selectedValues.add(preselected);
            doneTextView.setTextColor(ThemeUtils.resolveColor(doneTextView.getContext(), ColorIds.done_button_active_color));
            LayoutInflater layoutInflater = LayoutInflater.from(itemView.getContext());
            View chipView = layoutInflater.inflate(LayoutIds.selection_chip, null);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout containerLayout = chipView.findViewById(ViewIds.chip_container);
            containerLayout.setLayoutParams(layoutParams);
            containerLayout.setBackground(ThemeUtils.createRoundedBackground(GradientDrawable.RECTANGLE, ThemeUtils.resolveColor(containerLayout.getContext(), ColorIds.field_background_color), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), ThemeUtils.resolveColor(containerLayout.getContext(), ColorIds.chip_stroke_color)));
            ImageView removeIcon = chipView.findViewById(ViewIds.chip_remove);
            removeIcon.setColorFilter(ThemeUtils.resolveColor(removeIcon.getContext(), ColorIds.chip_remove_icon_color));
            TextView chipText = chipView.findViewById(ViewIds.chip_text);
            chipText.setTextColor(ThemeUtils.resolveColor(chipText.getContext(), android.R.attr.textColorPrimary));
            chipText.setTypeface(UiUtils.getRegularTypeface());
            chipText.setText(preselected.getLabel());
            placeholder.setVisibility(View.INVISIBLE);
            chipsLayout.setVisibility(View.VISIBLE);
            chipsLayout.addView(chipView);
            removeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the preselected value in or out of the list and clears the
                    // preselection once the list is empty. The adapter refresh re-binds the rows,
                    // and checked rows fire the listener, which redraws the chips.
                    refreshAdapter();

                    if (!selectedValues.contains(preselected)) {
                        selectedValues.add(preselected);
                    } else {
                        selectedValues.remove(preselected);
                    }
                    if (selectedValues.isEmpty()) {
                        preselectedValue = null;
                    }
                }
            });

            // This call re-enters renderSelectedChips. On that pass preselected is already in the list,
            // so this block is skipped and the recursion stops after one level.
            listener.onSelectionChanged(selectedValues, listener);
        }
        // Draws one chip per list entry, in list order. Each chip again marks Done as active and
        // hides the placeholder.
        for (int i = 0; i < selectedValues.size(); i++) {
            doneTextView.setTextColor(ThemeUtils.resolveColor(doneTextView.getContext(), ColorIds.done_button_active_color));
            LayoutInflater layoutInflater = LayoutInflater.from(itemView.getContext());
            View chipView = layoutInflater.inflate(LayoutIds.selection_chip, null);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout containerLayout = chipView.findViewById(ViewIds.chip_container);
            containerLayout.setLayoutParams(layoutParams);
            containerLayout.setBackground(ThemeUtils.createRoundedBackground(GradientDrawable.RECTANGLE, ThemeUtils.resolveColor(containerLayout.getContext(), ColorIds.field_background_color), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), ThemeUtils.resolveColor(containerLayout.getContext(), ColorIds.chip_stroke_color)));
            ImageView removeIcon = chipView.findViewById(ViewIds.chip_remove);
            removeIcon.setColorFilter(ThemeUtils.resolveColor(removeIcon.getContext(), ColorIds.chip_remove_icon_color));
            TextView chipText = chipView.findViewById(ViewIds.chip_text);
            chipText.setTextColor(ThemeUtils.resolveColor(chipText.getContext(), android.R.attr.textColorPrimary));
            chipText.setTypeface(UiUtils.getRegularTypeface());
            chipText.setText(((Message.RespondedMessage.Value) selectedValues.get(i)).getLabel());
            placeholder.setVisibility(View.INVISIBLE);
            chipsLayout.setVisibility(View.VISIBLE);
            chipsLayout.addView(chipView);
            // The index is captured when the chip is drawn. It stays valid because every change
            // redraws all chips through the listener.
            int index = i;
            removeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Requests a rebind so the matching row's checkbox follows the chip removal.
                    // The list change below happens before the rebind is laid out.
                    refreshAdapter();
                    Message.RespondedMessage.Value data = (Message.RespondedMessage.Value) selectedValues.get(index);
                    if (!selectedValues.contains(data)) {
                        selectedValues.add(data);
                    } else {
                        selectedValues.remove(data);
                    }
                    // Same rule as for the preselected chip: an empty list clears preselectedValue
                    // before the chips are redrawn.
                    if (selectedValues.isEmpty()) {
                        preselectedValue = null;
                    }
                    // Redraws the chips at once from the updated list.
                    listener.onSelectionChanged(selectedValues, listener);
                }
            });
        }
    }

    /**
     * Re-binds every visible row from selectedValues. It needs a dialog to have been opened first,
     * since adapter starts as null.
     */
    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Passes itself along with the list so that a receiver can fire the same listener again, as
     * renderSelectedChips does.
     */
    interface SelectionListener {
        public void onSelectionChanged(ArrayList<Message.RespondedMessage.Value> selectedValues, SelectionListener listener);
    }

    /**
     * Case-insensitive substring match on each option's label. The query is quoted, so regex
     * characters match literally: "c++" matches "Intro to C++". Non-object entries and entries
     * without a label are dropped. The result is a new array, and the input is left unchanged. A
     * card without options (null) matches nothing.
     */
    public JsonArray filterOptions(CharSequence query, JsonArray options) {
        JsonArray filteredModelList = new JsonArray();
        for (int s = 0; options != null && s < options.size(); s++) {
            JsonElement element = options.get(s);
            if (element.isJsonObject()) {
                JsonObject optionObj = element.getAsJsonObject();
                if (optionObj.get("label") != null && optionObj.get("label").getAsString() != null) {
                    // find() accepts a match anywhere in the label, so "blu" matches "Light Blue".
                    final Matcher matcher = Pattern.compile(Pattern.quote(query.toString()), Pattern.CASE_INSENSITIVE).matcher(optionObj.get("label").getAsString());
                    if (matcher.find()) {
                        filteredModelList.add(optionObj);
                    }
                }
            }
        }
        return filteredModelList;
    }

    /**
     * Lists option rows from items, which is either the full options array or a filtered copy.
     * Checked state comes from the outer selectedValues, so it survives filtering, scrolling and
     * row reuse.
     */
    class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionViewHolder> {
        JsonArray items;
        SelectionListener listener;

        OptionsAdapter(JsonArray items, SelectionListener listener) {
            this.items = items;
            this.listener = listener;
        }

        @NonNull
        @Override
        public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row inflates the option item layout attached to the list's parent parameters.
            return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.dropdown_option_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
            // Entries that are not JSON objects leave the row unbound.
            JsonElement element = items.get(position);
            if (element.isJsonObject()) {
                JsonObject optionObj = element.getAsJsonObject();
                String label = null;
                // A JSON null label leaves the row's text null. The value is still parsed from the
                // same object below.
                if (!optionObj.get("label").isJsonNull()) {
                    label = optionObj.get("label").getAsString();
                }
                Message.RespondedMessage.Value data = parseValue(optionObj);
                holder.label.setText(label);

                // A row shows as checked only while its value is in the shared list. A checked row
                // also fires the listener; this is how the chips for a seeded preselection first
                // appear when the list binds.
                if (!selectedValues.contains(data)) {
                    holder.checkBox.setChecked(false);
                } else {
                    holder.checkBox.setChecked(true);
                    listener.onSelectionChanged(selectedValues, listener);
                }
                String labelValue = label;
                // Multi-select adds the value unless the cap is reached; with a maximum of 3 and 3
                // selected, a fourth tap only toasts. Unselecting clears the preselection when its
                // label equals this row's label, ignoring case.
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (multiple) {
                            if (!selectedValues.contains(data)) {
                                if (maximumSelection != 0 && selectedValues.size() == maximumSelection) {
                                    Toast.makeText(holder.container.getContext(), StringIds.maximum_selection_reached, Toast.LENGTH_SHORT).show();
                                } else {
                                    holder.checkBox.setChecked(true);
                                    selectedValues.add(data);
                                }
                            } else {
                                holder.checkBox.setChecked(false);
                                selectedValues.remove(data);
                                if (preselectedValue != null && preselectedValue.getLabel() != null && preselectedValue.getLabel().equalsIgnoreCase(labelValue)) {
                                    preselectedValue = null;
                                }
                            }
                        } else {
                            // Single-select always drops the preselection and replaces the whole
                            // list with this value, or empties it on a second tap. The full
                            // refresh then unchecks any other visible row.
                            preselectedValue = null;
                            if (!selectedValues.contains(data)) {
                                selectedValues.clear();
                                selectedValues.add(data);
                                holder.checkBox.setChecked(true);
                            } else {
                                selectedValues.clear();
                                holder.checkBox.setChecked(false);
                            }
                            adapter.notifyDataSetChanged();
                        }
                        // Every tap ends by redrawing the chips, even when the cap blocked the
                        // change.
                        listener.onSelectionChanged(selectedValues, listener);
                    }
                });
                // Mirrors the row tap. The one difference is on a blocked add: the checkbox has
                // already toggled itself when clicked, so it is unchecked again here.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (multiple) {
                            if (!selectedValues.contains(data)) {
                                if (maximumSelection != 0 && selectedValues.size() == maximumSelection) {
                                    Toast.makeText(holder.container.getContext(), StringIds.maximum_selection_reached, Toast.LENGTH_SHORT).show();
                                    holder.checkBox.setChecked(false);
                                } else {
                                    holder.checkBox.setChecked(true);
                                    selectedValues.add(data);
                                }
                            } else {
                                holder.checkBox.setChecked(false);
                                selectedValues.remove(data);
                                if (preselectedValue != null && preselectedValue.getLabel() != null && preselectedValue.getLabel().equalsIgnoreCase(labelValue)) {
                                    preselectedValue = null;
                                }
                            }
                        } else {
                            // As a tap on the row: single-select drops the preselection.
                            preselectedValue = null;
                            if (!selectedValues.contains(data)) {
                                selectedValues.clear();
                                selectedValues.add(data);
                                holder.checkBox.setChecked(true);
                            } else {
                                selectedValues.clear();
                                holder.checkBox.setChecked(false);
                            }
                            adapter.notifyDataSetChanged();
                        }
                        listener.onSelectionChanged(selectedValues, listener);
                    }
                });
            }
        }

        /**
         * Keeps the given array reference without copying it and re-binds every row. A null array
         * gives an empty list.
         */
        public void setItems(JsonArray items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A card without options yields zero rows rather than failing.
            return items == null ? 0 : items.size();
        }

        /**
         * Caches the row's three views and sets the label typeface and color once per created row,
         * not on every bind.
         */
        public class OptionViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout container;
            AppCompatCheckBox checkBox;
            TextView label;

            public OptionViewHolder(@NonNull View itemView) {
                super(itemView);

                container = itemView.findViewById(ViewIds.option_container);
                checkBox = itemView.findViewById(ViewIds.option_checkbox);
                label = itemView.findViewById(ViewIds.option_label);
                label.setTypeface(UiUtils.getRegularTypeface());
                label.setTextColor(ThemeUtils.resolveColor(label.getContext(), ColorIds.option_text_color));
            }
        }
    }
}
