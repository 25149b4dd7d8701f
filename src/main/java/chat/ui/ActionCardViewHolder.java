/*
 * Renders a chat message as a card with title text, an optional rounded image and an action
 * button, and opens an options dialog when the button is tapped. The constructor finds and styles
 * the views once per holder. bind fills them for each message and stores that message in a field.
 * onClick later reads the stored message, serializes its metadata into the dialog's arguments and
 * hands the dialog a callback that forwards the chosen reply to the ChatActionListener. The button
 * appears only on the last message while the chat status is 2, 5 or 6.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.ColorIds;
import com.zoho.livechat.android.StringIds;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageAdapter;
import com.zoho.livechat.android.utils.ThemeUtils;

import common.UiUtils;

import dialogs.OptionsDialogFragment;

import images.ImageLoaderKt;

import json.GsonProvider;

import listeners.CardClickListener;
import listeners.ChatActionCallback;
import listeners.ChatActionListener;

public class ActionCardViewHolder extends BaseMessageViewHolder implements View.OnClickListener{

	private ConstraintLayout cardLayout;
	private ImageView imageView;
	private TextView titleView;
	private LinearLayout buttonLayout;
	private TextView buttonText;
	private ImageView iconView;
	private TextView footerView;
	private TextView timeView;
	private Message message;
	private ChatActionListener listener;
	private CardClickListener imageClickCallback;

	/**
	 * The listener is kept both in the base class and in a field, so the dialog callback built in
	 * onClick can forward replies. The card width is set to getCardWidth() once here, and bind
	 * reapplies the min and max widths on every bind.
	 */
	public ActionCardViewHolder(View itemView, boolean isOutgoing, ChatActionListener listener, int chatType,
								CardClickListener imageClickCallback) {
		super(itemView, isOutgoing);
		super.setActionListener(listener);
		this.listener = listener;
		this.imageClickCallback = imageClickCallback;
		cardLayout = itemView.findViewById(ViewIds.action_card_layout);
		ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) cardLayout.getLayoutParams();
		layoutParams.width = getCardWidth();
		cardLayout.setLayoutParams(layoutParams);
		imageView = itemView.findViewById(ViewIds.card_image);
		titleView = itemView.findViewById(ViewIds.action_card_message);
		titleView.setTypeface(UiUtils.getRegularTypeface());
		buttonLayout = itemView.findViewById(ViewIds.action_card_button);
		// SRC_ATOP tints the button background with the themed color while keeping the drawable's
		// own shape and transparency.
		buttonLayout.getBackground().setColorFilter(ThemeUtils.resolveColor(
				buttonLayout.getContext(), ColorIds.card_button_background), PorterDuff.Mode.SRC_ATOP);
		buttonText = itemView.findViewById(ViewIds.card_button_text);
		buttonText.setTypeface(UiUtils.getMediumTypeface());
		iconView = itemView.findViewById(ViewIds.action_card_button_icon);
		iconView.setColorFilter(ThemeUtils.resolveColor(itemView.getContext(), ColorIds.card_button_icon));
		setupMessageText(titleView);
		footerView = itemView.findViewById(ViewIds.action_card_footer);
		footerView.setTypeface(UiUtils.getRegularTypeface());
		timeView = itemView.findViewById(ViewIds.action_card_time);
		timeView.setTypeface(UiUtils.getRegularTypeface());
	}

	@Override
	public void bind(SalesIQChat chat, final Message message){
		super.bind(chat, message);
		// Widths are reapplied on each bind because a recycled holder may have been sized for
		// another message.
		cardLayout.setMaxWidth(getMaxCardWidth());
		cardLayout.setMinWidth(getCardWidth());
		// This stays true only when no image is shown, and showMessageTime uses it to decide where
		// the time goes.
		boolean setTimeOnImage = true;
		// The message is stored because onClick runs later and must serialize the metadata of the
		// message bound most recently.
		this.message = message;
		MessageAdapter.setMessageText(titleView,message.getMessage(),this.isOutgoing);
		if (message.getMeta()!=null && message.getMeta().getDisplayCard()!=null && message.getMeta().getDisplayCard().getImage()!=null){
			imageView.setVisibility(View.VISIBLE);
			ImageLoaderKt.loadRoundedImage(imageView, message.getMeta().getDisplayCard().getImage(), 12);
			setTimeOnImage = false;
		} else {
			imageView.setVisibility(View.GONE);
		}

		// The click listener is replaced on every bind so it captures the current message, even
		// when the image is hidden.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				imageClickCallback.openBotCardImage(message);
			}
		});

		// The button shows only for the last message when the chat status is 2, 6 or 5. For any
		// other message or status it is hidden.
		if (message.isLastMessage() && (chat.getStatus()==2 || chat.getStatus()==6 || chat.getStatus() == 5)) {
			String label = message.getMeta().getInputCard().getLabel();
			// A null label falls back to the default button string resource.
			if(label==null){
				buttonText.setText(StringIds.action_card_button_label);
			}else{
				buttonText.setText(label);
			}
			buttonLayout.setVisibility(View.VISIBLE);
			// The holder itself handles the click, and onClick filters by the button's id.
			buttonLayout.setOnClickListener(this);
		}
		else
			buttonLayout.setVisibility(View.GONE);
        showMessageTime(message, setTimeOnImage, cardLayout, footerView, timeView, false);
	}

	@Override
	public void onClick(View view) {
		if(view.getId()==buttonLayout.getId()){
			final Handler handler= new Handler();
			// new Handler() is bound to the looper of the thread that handles the click, so the
			// dialog opens on that thread 200 ms after the tap.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run() {

					// The dialog reports its selection through this callback, which does nothing
					// when the listener is null.
					ChatActionCallback chatActionCallback = new ChatActionCallback() {
						@Override
						public void onAction(String text, Message.MessageType type, String value,
									  String id) {
							if (listener != null) {
								listener.onRespond(text,type,value,id);
							}
						}
					};

					// The button's context must be an AppCompatActivity, or this cast throws
					// ClassCastException.
					androidx.fragment.app.FragmentManager fragmentManager = ((androidx.appcompat.app.AppCompatActivity) buttonLayout.getContext()).getSupportFragmentManager();
					OptionsDialogFragment bottomSheetFragment = new OptionsDialogFragment();
					bottomSheetFragment.setActionCallback(chatActionCallback);
					Bundle bundle = new Bundle();
					// The message metadata is passed to the dialog as a Gson JSON string under the
					// key "data".
					bundle.putString("data", GsonProvider.getGson().toJson(message.getMeta()));
					bottomSheetFragment.setArguments(bundle);

					// The fragment is added over the activity's content view and pushed onto the
					// back stack, so pressing Back removes it.
					fragmentManager.beginTransaction()
							.add(android.R.id.content, bottomSheetFragment)
							.addToBackStack(null)
							.commit();
				}
			}, 200);
		}
	}
}
