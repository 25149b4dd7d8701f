/*
 * Renders a chat message as a picker card with title text, an optional rounded image and a button
 * that opens a selection dialog. The constructor finds and styles the views. bind fills them for
 * each message, stores the message, and then sizes the card according to whether an image or a
 * button is visible. onClick reads the stored message, passes its metadata as JSON to a
 * SelectionDialogFragment and forwards the dialog's choice to the ChatActionListener after a 200
 * ms delay. Unlike the action card, this holder writes the time directly into its own time view
 * instead of calling showMessageTime.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.ColorIds;
import com.zoho.livechat.android.StringIds;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageAdapter;
import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout;
import com.zoho.livechat.android.utils.ThemeUtils;

import common.UiUtils;

import dialogs.SelectionDialogFragment;

import images.ImageLoaderKt;

import json.GsonProvider;

import listeners.CardClickListener;
import listeners.ChatActionCallback;
import listeners.ChatActionListener;

public class PickerViewHolder extends BaseMessageViewHolder implements View.OnClickListener{
	private ConstraintLayout cardLayout;
	private ImageView imageView;
	private TextView titleView;
    MobilistenFlexboxLayout optionsLayout;
	private View buttonView;
	private TextView buttonText;
	private TextView timeView;
	private Message message;
	private ChatActionListener listener;
	private CardClickListener clickCallback;
	

	/**
	 * No width is set here, because bind picks either wrap-content or a fixed width for each
	 * message.
	 */
	public PickerViewHolder(View itemView, boolean isOutgoing, ChatActionListener listener, int chatType, CardClickListener clickCallback) {
		super(itemView, isOutgoing);
		super.setActionListener(listener);
		this.listener = listener;
		this.clickCallback = clickCallback;
        cardLayout = itemView.findViewById(ViewIds.picker_card_layout);
        optionsLayout = itemView.findViewById(ViewIds.picker_options_layout);
        imageView = itemView.findViewById(ViewIds.card_image);
		titleView = itemView.findViewById(ViewIds.card_message);
		titleView.setTypeface(UiUtils.getRegularTypeface());
		setupMessageText(titleView);
		buttonView = itemView.findViewById(ViewIds.picker_button);
		buttonView.getBackground().setColorFilter(ThemeUtils.resolveColor(
				buttonView.getContext(), ColorIds.card_button_background), PorterDuff.Mode.SRC_ATOP);
		buttonText = itemView.findViewById(ViewIds.card_button_text);
		buttonText.setTypeface(UiUtils.getMediumTypeface());
		timeView = itemView.findViewById(ViewIds.picker_time);
		timeView.setTypeface(UiUtils.getRegularTypeface());
	}

	@Override
	public void bind(SalesIQChat chat, final Message message){
		super.bind(chat, message);
		// The max width is reapplied on every bind because holders are recycled across messages.
		cardLayout.setMaxWidth(getMaxCardWidth());
		// This stays true only when neither the image nor the button is shown. Either branch below
		// clears it, and it then drives the width choice further down.
		boolean setTimeOnImage = true;
		// The message is stored so the later onClick serializes the metadata of the message
		// currently bound.
		this.message = message;
		MessageAdapter.setMessageText(titleView,message.getMessage(),this.isOutgoing);
		if (message.getMeta()!=null && message.getMeta().getDisplayCard()!=null && message.getMeta().getDisplayCard().getImage()!=null){
			imageView.setVisibility(View.VISIBLE);
			ImageLoaderKt.loadRoundedImage(imageView, message.getMeta().getDisplayCard().getImage(), 12);
			setTimeOnImage = false;
		} else {
			imageView.setVisibility(View.GONE);
		}

		// The listener is rebound on every bind so it opens the image of the current message.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickCallback.openBotCardImage(message);
			}
		});

		// The button is shown only for the last message while the chat status is 2, 6 or 5.
		if (message.isLastMessage() && (chat.getStatus()==2 || chat.getStatus()==6 || chat.getStatus() == 5)) {
			buttonView.setVisibility(View.VISIBLE);
			String label = message.getMeta().getInputCard().getLabel();
			if(label==null){
				// A null label falls back to the default picker button string.
				buttonText.setText(StringIds.picker_button_label);
			}else{
				buttonText.setText(label);
			}
			buttonView.setOnClickListener(this);
			// A visible button also forces the fixed card width, even when there is no image.
			setTimeOnImage = false;
		} else {
			buttonView.setVisibility(View.GONE);
		}
        // The time is always shown in timeView, whatever layout branch is taken below.
        String formattedTime = message.getFormattedClientTime();
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) cardLayout.getLayoutParams();
        // With neither an image nor a button, the card shrinks to its text.
        // Otherwise it uses the fixed getCardWidth().
        if(setTimeOnImage) {
			layoutParams.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            // In both branches the title's max width is the card width minus dpToPx(28), so it
            // leaves that much room inside the card.
            titleView.setMaxWidth(getMaxCardWidth()-UiUtils.dpToPx(28));
        }
        else {
			layoutParams.width = getCardWidth();
            titleView.setMaxWidth(getCardWidth()-UiUtils.dpToPx(28));
        }
		timeView.setVisibility(View.VISIBLE);
		timeView.setText(formattedTime);
		// The layout params are applied once, after the width is chosen, so one layout request
		// covers both branches.
		cardLayout.setLayoutParams(layoutParams);
	}

	@Override
	public void onClick(View view) {
			// Ids are compared because this holder is the click listener only for the button.
			if(view.getId()==buttonView.getId()){
				final Handler handler= new Handler();
				// The handler uses the looper of the clicking thread, and the dialog opens 200 ms
				// after the tap.
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run() {
						// The callback forwards the dialog's selection to the listener and skips
						// it when the listener is null.
						final ChatActionCallback chatActionCallback = new ChatActionCallback() {
							@Override
							public void onAction(String text, Message.MessageType type, String value, String id) {
								if (listener != null) {
									listener.onRespond(text,type,value,id);
								}
							}
						};

						// The button's context must be an AppCompatActivity, or this cast throws
						// ClassCastException.
						androidx.fragment.app.FragmentManager fragmentManager = ((androidx.appcompat.app.AppCompatActivity) buttonView.getContext()).getSupportFragmentManager();
						SelectionDialogFragment dialogFragment = new SelectionDialogFragment();
						dialogFragment.setActionCallback(chatActionCallback);
						Bundle bundle = new Bundle();
						// The dialog receives the message metadata as a Gson JSON string under the
						// key "data".
						bundle.putString("data", GsonProvider.getGson().toJson(message.getMeta()));
						dialogFragment.setArguments(bundle);
						// The dialog is added over the activity's content view and placed on the
						// back stack, so pressing Back dismisses it.
						fragmentManager.beginTransaction()
								.add(android.R.id.content, dialogFragment)
								.addToBackStack(null)
								.commit();
					}
				}, 200);
        }
	}
}
