/*
 * Renders a chat message that points to a knowledge-base article as a tappable card. The
 * constructor looks up and styles each view once, and bind fills them from the message's meta
 * every time the holder is reused. bind chooses which author to show, preferring the last modifier
 * over the creator, and passes that person's id to loadAvatar. It then ties a tap on the whole
 * card to openArticle, which hands the meta's resource id to the knowledge base and shows a toast
 * only when opening fails.
 */
package chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.zoho.livechat.android.ChatDrawables;
import com.zoho.livechat.android.ColorIds;
import com.zoho.livechat.android.StringIds;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.knowledgebase.ui.listeners.OpenResourceListener;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.MobilistenUtil;
import com.zoho.livechat.android.utils.ThemeUtils;
import com.zoho.salesiqembed.ZohoSalesIQ;

import images.ImageLoaderKt;
import listeners.CardClickListener;
import listeners.ChatActionListener;
import network.ApiEndpoints;
import common.UiUtils;

/**
 * Taps on the card reach openArticle through the lambda that bind attaches to container, not
 * through this class's onClick.
 */
public class ArticleViewHolder extends BaseMessageViewHolder implements View.OnClickListener {
    // Card layout elements
    private LinearLayout container;
    private LinearLayout cardLayout;
    private TextView nameView, typeLabel, timeView, titleView;
    private ImageView avatarView;

    /**
     * Runs once per holder: all view lookups and fixed styling happen here, so bind only has to
     * set per-message content.
     */
    public ArticleViewHolder(View itemView, boolean isOutgoing, ChatActionListener chatActionListener, CardClickListener cardClickListener) {
        super(itemView, isOutgoing);
        setActionListener(chatActionListener);

        container = itemView.findViewById(ViewIds.articleContainer);
        // The cast needs the container's parent to be a ConstraintLayout. The width is fixed to
        // getMaxCardWidth() and the height wraps, so the card grows with its text rather than filling
        // the row.
        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        params.width = getMaxCardWidth();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(params);

        cardLayout = itemView.findViewById(ViewIds.articleCardLayout);
        // The 12dp value is converted with dpToPx so the rounded card background scales with
        // screen density.
        cardLayout.setBackground(ThemeUtils.createRoundedBackground(GradientDrawable.RECTANGLE, ThemeUtils.resolveColor(cardLayout.getContext(), ColorIds.cardBackgroundColor), UiUtils.dpToPx(12), 0, Color.WHITE));

        typeLabel = itemView.findViewById(ViewIds.articleTypeLabel);
        typeLabel.setTextColor(ThemeUtils.resolveColor(typeLabel.getContext(), ColorIds.articleTypeColor));
        typeLabel.setTypeface(UiUtils.getMediumTypeface());

        titleView = itemView.findViewById(ViewIds.articleTitle);
        // textColorPrimary is a theme attribute, so the title colour follows whichever theme the
        // view's context carries.
        titleView.setTextColor(ThemeUtils.resolveColor(titleView.getContext(), android.R.attr.textColorPrimary));
        titleView.setTypeface(UiUtils.getMediumTypeface());

        avatarView = itemView.findViewById(ViewIds.authorAvatar);
        nameView = itemView.findViewById(ViewIds.authorName);
        nameView.setTextColor(ThemeUtils.resolveColor(nameView.getContext(), android.R.attr.textColorSecondary));
        nameView.setTypeface(UiUtils.getRegularTypeface());

        timeView = itemView.findViewById(ViewIds.messageTime);
        timeView.setTextColor(ThemeUtils.resolveColor(timeView.getContext(), ColorIds.timeTextColor));
        timeView.setTypeface(UiUtils.getRegularTypeface());
    }

    private void openArticle(final Message message, View v) {
        // Without meta or a resource id a tap does nothing and gives no feedback.
        if(message.getMeta() == null || message.getMeta().getResourceId() == null) return;

        ZohoSalesIQ.KnowledgeBase.openResource(ZohoSalesIQ.ResourceType.Articles, message.getMeta().getResourceId(), new OpenResourceListener() {
            @Override
            public void onSuccess() {

            }

            // onSuccess is empty, so the only visible result of this call is the short failure
            // toast.
            @Override
            public void onFailure(int error, String description) {
                MobilistenUtil.showToast(itemView.getContext().getString(StringIds.resourceOpenFailed), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Shows a theme-matched placeholder first and only then requests the real avatar, so a reused
     * holder does not keep the previous author's picture while loading.
     */
    private void loadAvatar(final String profileId){
        avatarView.getBackground().setColorFilter(ThemeUtils.resolveColor(avatarView.getContext(), ColorIds.cardBackgroundColor), PorterDuff.Mode.SRC_ATOP);
        final Drawable placeholder;
        // Only a theme mode equal to "DARK", ignoring case, picks the dark placeholder; any other
        // value, including null, gets the light one.
        if ("DARK".equalsIgnoreCase(ThemeUtils.getThemeMode(avatarView.getContext()))) {
            placeholder = AppCompatResources.getDrawable(avatarView.getContext(), ChatDrawables.avatarPlaceholderDark);
        } else {
            placeholder = AppCompatResources.getDrawable(avatarView.getContext(), ChatDrawables.avatarPlaceholderLight);
        }
        avatarView.setImageDrawable(placeholder);
        // With a null profile id no image request is made and the placeholder set above remains.
        if (profileId != null) {
            ImageLoaderKt.loadImage(avatarView, ApiEndpoints.getAvatarUrl(profileId, false), null, true, true, new RequestListener<Drawable>() {
                // On failure the placeholder stays and the failure is treated as handled
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    avatarView.setImageDrawable(placeholder);
                    return true;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Returning false lets Glide put the loaded drawable into avatarView itself.
                    return false;
                }
            },placeholder,profileId);
        }
    }

    @Override
    public void bind(final SalesIQChat chat, final Message message) {
        super.bind(chat, message);

        // Without meta or a resource type none of the text views or the avatar are updated in this
        // call, while the click listener below is still set.
        if (message.getMeta() != null && message.getMeta().getResourceType() != null) {
            // The last modifier wins over the creator; when neither is present the name and avatar
            // are not updated.
            if (message.getMeta().getLastModifier() != null) {
                Message.User modifier = message.getMeta().getLastModifier();
                nameView.setText(modifier.getName());
                loadAvatar(LiveChatUtil.getString(modifier.getId()));
            } else if (message.getMeta().getCreator() != null) {
                Message.User creator = message.getMeta().getCreator();
                nameView.setText(creator.getName());
                loadAvatar(LiveChatUtil.getString(creator.getId()));
            }

            String resourceType = message.getMeta().getResourceType();
            // Only the type "article", in any letter case, sets the label; any other type leaves
            // the label text as it was.
            if (resourceType != null && resourceType.equalsIgnoreCase("article")) {
                typeLabel.setText(typeLabel.getContext().getResources().getString(StringIds.articleLabel));
            }

            titleView.setText(message.getMeta().getResourceTitle());

            timeView.setText(message.getFormattedClientTime());
        }

        // The lambda is set again on each bind and captures the current message, so a reused
        // holder opens the article it now shows.
        container.setOnClickListener(v -> openArticle(message,v));
    }

    @Override
    public void onClick(View view) {
        // Not used here, can be safely left empty
    }
}
