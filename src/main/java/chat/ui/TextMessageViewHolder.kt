/*
 * Renders a text bubble for sent or received messages, on top of the base holder's bind. Each bind
 * resets the width caps and the moderation icon. It then applies the sent or received text
 * appearance and time colour, pads the status area and sets the message text. Sent messages whose
 * meta marks content moderation get an indicator icon, a narrower width and the secondary text
 * colour. Long-pressing the text reports the message and its position to the listener.
 */
package chat.ui

import android.graphics.PorterDuff
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.StyleIds
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessageAdapter
import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ThemeUtils
import checks.NullChecks
import common.UiUtils
import listeners.CardClickListener

/**
 * When messageListener is null, long presses are still consumed but reported nowhere.
 */
internal class TextMessageViewHolder(view: View, isOutgoing: Boolean, private val messageListener: CardClickListener?) : BaseMessageViewHolder(view, isOutgoing) {
    private val messageLayout: MobilistenFlexboxLayout = view.findViewById(ViewIds.siq_message_layout)
    private val messageTextLayout: ConstraintLayout = view.findViewById(ViewIds.siq_msg_text_layout)
    private val messageText: TextView = view.findViewById<TextView>(ViewIds.siq_msg_text).also { setupMessageText(it) }
    private val generatedIndicatorIcon: ImageView = view.findViewById(ViewIds.siq_generated_indication_icon)
    private var statusIcon: ImageView = view.findViewById(ViewIds.siq_message_status_icon)
    private val timeText: TextView = itemView.findViewById(ViewIds.siq_message_timetextview)
    private val statusLayout: ConstraintLayout = itemView.findViewById(ViewIds.siq_message_status_layout)

    init {
        timeText.typeface = UiUtils.getRegularTypeface()
    }
    
    /**
     * Returning true consumes the long press, so no regular click follows it. adapterPosition can
     * be NO_POSITION (-1) if the holder has been detached.
     */
    private fun handleLongClick(holder: TextMessageViewHolder, message: Message, view: View) : Boolean{
        holder.messageListener?.onMessageClick(message, holder.adapterPosition)
        return true
    }

    override fun bind(chat: SalesIQChat?, message: Message) {
        // The base bind runs first, so the settings below win over any it made to the same views.
        super.bind(chat, message)

        // Both caps are reset from getMaxCardWidth on every bind, so the moderation branch
        // below subtracts from a fresh value. With 300 px and a density of 3, 28 dp (84 px) leaves
        // 216 px.
        messageLayout.maxWidth = getMaxCardWidth() - UiUtils.dpToPx(28f)
        messageText.maxWidth = getMaxCardWidth() - UiUtils.dpToPx(28f)
        messageText.visibility = View.VISIBLE
        // Only the moderation branch shows the icon, and a recycled holder may have shown it
        // before, so it is hidden on each bind.
        generatedIndicatorIcon.visibility = View.GONE

        var text = NullChecks.getDisplayText(message.message)
        if (isOutgoing) {
            // The context-free setTextAppearance exists from API 23. Older versions need the
            // overload that takes a context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                messageText.setTextAppearance(StyleIds.sent_message_text_appearance)
            } else {
                messageText.setTextAppearance(messageText.context, StyleIds.sent_message_text_appearance)
            }
            timeText.setTextColor(ThemeUtils.resolveColor(timeText.context, ColorIds.sent_message_time_color))
            statusIcon.visibility = View.GONE
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                messageText.setTextAppearance(StyleIds.received_message_text_appearance)
            } else {
                messageText.setTextAppearance(messageText.context, StyleIds.received_message_text_appearance)
            }
            timeText.setTextColor(ThemeUtils.resolveColor(timeText.context, ColorIds.received_message_time_color))
            statusIcon.visibility = View.VISIBLE
            // Only received messages show the status icon. A null isRead counts as unread.
            setStatusIcon(statusIcon, message.status, message.isRead == true)
        }

        // In RTL layouts the 12 dp gap goes on the right, and otherwise on the left.
        if (MobilistenUtil.isRtl()) {
            statusLayout.setPadding(0, 0, UiUtils.dpToPx(12f), 0)
        } else {
            statusLayout.setPadding(UiUtils.dpToPx(12f), 0, 0, 0)
        }

        messageText.typeface = UiUtils.getRegularTypeface()
        // When getDisplayText returns null, this whole block is skipped. The text, long-click
        // listener and time then keep whatever an earlier bind set.
        text?.let {
            // A non-null messageStringResourceId is read as a string resource and shown in place
            // of the message text.
            MessageAdapter.setMessageText(
                messageText,
                message.messageStringResourceId?.let { itemView.resources.getString(it.toInt()) } ?: text,
                isOutgoing
            )

            if (isOutgoing) {
                message.meta?.let {
                    // Only these three moderation types trigger the indicator. A null meta or any
                    // other type keeps the plain layout.
                    if (it.metaType == Message.Meta.MetaType.ContentModerationWaring || it.metaType == Message.Meta.MetaType.ContentModerationClose || it.metaType == Message.Meta.MetaType.ContentModerationBlock) {
                        generatedIndicatorIcon.visibility = View.VISIBLE
                        val iconWidth = UiUtils.dpToPx(24f) // room taken by the icon
                        // Continuing the 216 px example, 24 dp (72 px) leaves 144 px, and the text
                        // cap is set to match.
                        messageLayout.maxWidth -= iconWidth
                        messageText.maxWidth = messageLayout.maxWidth

                        // The left padding becomes 6 dp. The other three sides are copied from
                        // messageLayout, not from the text view.
                        messageText.setPadding(
                            UiUtils.dpToPx(6f), // add icon margin to padding
                            messageLayout.paddingTop,
                            messageLayout.paddingRight,
                            messageLayout.paddingBottom
                        )
                        // For moderated sent messages this replaces the padding chosen from isRtl()
                        // above; the padding always goes on the left.
                        statusLayout.setPadding(UiUtils.dpToPx(12f), 0, 0, 0)

                        // This replaces the colour from the text appearance with the theme's
                        // secondary text colour.
                        messageText.setTextColor(ThemeUtils.resolveColor(messageText.context,  android.R.attr.textColorSecondary))
                        // SRC_ATOP keeps the icon's shape and paints it in the resolved colour.
                        generatedIndicatorIcon.setColorFilter(
                            ThemeUtils.resolveColor(generatedIndicatorIcon.context, ColorIds.generated_indication_icon_color),
                            PorterDuff.Mode.SRC_ATOP
                        )
                    }
                }
            }

            messageText.setOnLongClickListener {
                handleLongClick(this, message, it)
            }

            timeText.text = message.formattedClientTime
        }
    }
    /**
     * Exposes the status icon view so code outside the holder can update it directly.
     */
    fun getStatusIcon() = statusIcon
}
