/*
 * Turns a list of messages into RecyclerView rows, choosing a layout and holder for each row from
 * the message's content and sender. getItemViewType packs a content kind from kindOf and the side
 * from isOutgoing into one int, and onCreateViewHolder unpacks that int again, so the two must
 * keep the same encoding. Binding hands each holder the current chat and its message, and a null
 * entry is bound to its nearest message. A progress payload updates only the transfer progress of
 * attachment rows, and bound typing rows are tracked so their animation stops when they are
 * recycled.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import chat.ui.ActionCardViewHolder
import chat.ui.ArticleViewHolder
import chat.ui.AttachmentViewHolder
import chat.ui.ImageAttachmentViewHolder
import chat.ui.BaseMessageViewHolder
import chat.ui.CardViewHolder
import chat.ui.DisplayCardViewHolder
import chat.ui.DropdownMessageHolder
import chat.ui.EmptyViewHolder
import chat.ui.LoadMoreViewHolder
import chat.ui.MapCardHolder
import chat.ui.MediaMessageViewHolder
import chat.ui.PickerViewHolder
import chat.ui.RatingWidgetHolder
import chat.ui.SliderMessageViewHolder
import chat.ui.StarRatingViewHolder
import chat.ui.TextMessageViewHolder
import chat.ui.TypingIndicatorCard
import chat.ui.WidgetCard
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageType
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import listeners.CardClickListener
import listeners.ChatActionListener

/**
 * The chat's message list: one row per message, drawn by the holder of its kind. A null entry is
 * the load-more row. Each kind's holder is created twice over, for either side ([isOutgoing]).
 */
class MessageAdapter(
    messages: List<Message?>,
    chat: SalesIQChat?,
    private val stackFromEnd: Boolean,
    private val cardClickListener: CardClickListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Must be the first element of a payload list for the payload overload of onBindViewHolder to
     * read that list as a progress update.
     */
    enum class PayloadType { Progress }

    /**
     * The list is stored as given, not copied, and null entries count as rows, so list index n is
     * adapter position n.
     */
    private var messages: List<Message?> = messages
    private var currentChat: SalesIQChat? = chat
    /**
     * Read only when a holder is created, so a listener set later reaches only holders created
     * after that.
     */
    private var actionListener: ChatActionListener? = null

    /**
     * Read-only access to the chat last set by the constructor or by setChat.
     */
    val chat: SalesIQChat?
        get() = currentChat

    fun setChat(chat: SalesIQChat?) {
        currentChat = chat
        // Each row reads currentChat only when it is bound, so every existing row must be rebound
        // to show the new chat.
        notifyDataSetChanged()
    }

    fun setListener(listener: ChatActionListener?) {
        actionListener = listener
    }

    fun setMessages(list: List<Message?>) {
        messages = list
        // No diff is computed, so every row is rebound against the new list.
        notifyDataSetChanged()
    }

    /**
     * Has the same effect as setMessages: the new list becomes the data and all rows are rebound.
     */
    fun replaceMessages(list: List<Message?>) {
        messages = list
        notifyDataSetChanged()
    }

    /** The row of the message with [messageId], or -1. */
    fun getMessagePosition(messageId: String): Int = messages.indexOfFirst { it?.id == messageId }

    /**
     * Null load-more entries are counted as rows too.
     */
    override fun getItemCount(): Int = messages.size

    /**
     * For example, an outgoing image (IMAGE = 3) gives 3 * 2 + 1 = 7 and an incoming one gives 6.
     * The doubled kinds run from 2 to 39, so the negative LOAD_MORE and EMPTY, which are returned
     * unchanged, cannot clash with them.
     */
    override fun getItemViewType(position: Int): Int {
        // A null entry is a load-more row at any position.
        val message = messages[position] ?: return LOAD_MORE
        val kind = kindOf(message)
        return if (kind == LOAD_MORE || kind == EMPTY) kind else kind * 2 + if (isOutgoing(message)) 1 else 0
    }

    /**
     * Reverses getItemViewType: for 7, 7 % 2 = 1 marks the holder as outgoing and 7 / 2 = 3 picks
     * IMAGE.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The negative types must be handled first, because -1 / 2 = 0 and -2 / 2 = -1 match no
        // kind and would fall through to the typing card.
        if (viewType == LOAD_MORE) return LoadMoreViewHolder(inflater.inflate(R.layout.siq_item_load_more, parent, false), cardClickListener)
        if (viewType == EMPTY) return EmptyViewHolder(inflater.inflate(R.layout.siq_item_empty, parent, false))
        val outgoing = viewType % 2 == 1
        val listener = actionListener
        // Each layout is inflated against parent but not attached to it, since RecyclerView adds
        // the view itself.
        fun view(layout: Int) = inflater.inflate(layout, parent, false)
        // Of the kinds kindOf returns, only TYPING (19) has no branch, so it lands in else and
        // gets the typing card.
        return when (viewType / 2) {
            TEXT -> TextMessageViewHolder(view(R.layout.siq_item_text), outgoing, cardClickListener)
            FILE -> AttachmentViewHolder(view(R.layout.siq_item_attachment), outgoing, cardClickListener)
            IMAGE -> ImageAttachmentViewHolder(view(R.layout.siq_item_attachment2), outgoing, cardClickListener)
            AUDIO -> MediaMessageViewHolder(view(R.layout.siq_item_media), outgoing, cardClickListener)
            MAP -> MapCardHolder(view(R.layout.siq_item_map_card), outgoing)
            ARTICLE -> ArticleViewHolder(view(R.layout.siq_item_article), outgoing, listener, cardClickListener)
            ACTION -> ActionCardViewHolder(view(R.layout.siq_item_action_card), outgoing, listener, 0, cardClickListener)
            PICKER -> PickerViewHolder(view(R.layout.siq_item_picker), outgoing, listener, 0, cardClickListener)
            CARD -> CardViewHolder(view(R.layout.siq_item_card), outgoing, listener, cardClickListener)
            DISPLAY_CARD -> DisplayCardViewHolder(view(R.layout.siq_item_display_card), outgoing, listener, cardClickListener)
            // The single-selection, multi-select and video widgets share one layout and holder
            // class, told apart by the message type passed in.
            SINGLE_SELECTION -> WidgetCard(view(R.layout.siq_item_widget_card), outgoing, listener, MessageType.WidgetSingleSelection, cardClickListener)
            MULTI_SELECT -> WidgetCard(view(R.layout.siq_item_widget_card), outgoing, listener, MessageType.WidgetMultiSelect, cardClickListener)
            WIDGET_VIDEO -> WidgetCard(view(R.layout.siq_item_widget_card), outgoing, listener, MessageType.WidgetVideo, cardClickListener)
            // Single and range sliders share one layout and holder class, told apart by the
            // message type passed in.
            SLIDER -> SliderMessageViewHolder(view(R.layout.siq_item_slider), outgoing, listener, MessageType.WidgetSlider, cardClickListener)
            RANGE_SLIDER -> SliderMessageViewHolder(view(R.layout.siq_item_slider), outgoing, listener, MessageType.WidgetRangeSlider, cardClickListener)
            STAR_RATING -> StarRatingViewHolder(view(R.layout.siq_item_star_rating), outgoing, listener, cardClickListener)
            LIKE_RATING -> RatingWidgetHolder(view(R.layout.siq_item_rating), outgoing, listener, cardClickListener)
            DROPDOWN -> DropdownMessageHolder(view(R.layout.siq_item_dropdown), outgoing, listener, cardClickListener)
            else -> TypingIndicatorCard(view(R.layout.siq_item_typing), outgoing)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A load-more row is bound to its anchor message, and a message holder gets the chat and
        // its message. A null entry that reaches a message holder is left unbound.
        val message = messages[position]
        when (holder) {
            is LoadMoreViewHolder -> anchorOf(position)?.let { holder.bind(it) }
            is BaseMessageViewHolder -> if (message != null) {
                holder.bind(currentChat, message)
                // Each bound typing row is remembered so that onViewRecycled can stop its
                // animation; the set ignores a repeat when the same row is rebound.
                if (holder is TypingIndicatorCard) animatingRows.add(holder)
            }
        }
    }

    /** A [PayloadType.Progress] payload `[Progress, messageId, progress]` updates only the transfer progress. */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // RecyclerView may hand over several payloads at once, so this takes the newest list
        // tagged Progress and ignores every other payload.
        val progress = payloads.filterIsInstance<List<*>>().lastOrNull { it.firstOrNull() == PayloadType.Progress }
        // With no usable progress entry (none found, or fewer than three elements) the row gets a
        // full bind instead.
        if (progress == null || progress.size < 3) {
            onBindViewHolder(holder, position)
            return
        }
        // If the id or the value has the wrong type, the update is dropped and no bind happens. A
        // value such as 42.7 is cut to 42 by toInt.
        val messageId = progress[1] as? String ?: return
        val value = (progress[2] as? Number)?.toInt() ?: return
        // Only attachment, image and media holders show progress; any other holder gets a full
        // bind.
        when (holder) {
            is AttachmentViewHolder -> holder.updateUploadProgress(messageId, value)
            is ImageAttachmentViewHolder -> holder.updateUploadProgress(messageId, value)
            is MediaMessageViewHolder -> holder.updateUploadProgress(messageId, value)
            else -> onBindViewHolder(holder, position)
        }
    }

    /** Typing rows bound since they were last recycled: their dots animate until then. */
    private val animatingRows = HashSet<TypingIndicatorCard>()

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Stops the animation only for typing rows that onBindViewHolder recorded, and removes
        // them from the set before the holder is reused.
        if (holder is TypingIndicatorCard && animatingRows.remove(holder)) holder.stopAnimations()
        super.onViewRecycled(holder)
    }

    /** The message next to a load-more row: the one whose older messages it loads. */
    private fun anchorOf(position: Int): Message? {
        // Searches backward for the nearest non-null message first, then forward. In [m1, null,
        // m2], row 1 anchors to m1; in [null, m1], row 0 anchors to m1.
        for (i in position - 1 downTo 0) messages[i]?.let { return it }
        for (i in position + 1 until messages.size) messages[i]?.let { return it }
        // If the list holds no message at all, the load-more row stays unbound.
        return null
    }

    /** True for a message of the other party (operator, bot); false for the visitor's own (sent as the visitor's annon id). */
    private fun isOutgoing(message: Message): Boolean {
        // A message with no sender is treated as coming from the other party.
        val sender = message.sender ?: return true
        // The sender is the visitor if it starts with "$", equals the message's visitor id, or
        // equals the current annon id, with case ignored. For example, sender "$x" gives false and
        // so an even view type.
        return !(sender.startsWith("$") || (message.visitorId != null && sender.equals(message.visitorId, ignoreCase = true)) ||
            sender.equals(LiveChatUtil.getAnnonID(), ignoreCase = true))
    }

    /**
     * The checks run in a fixed order: a typing message comes before everything else, then a
     * location with both coordinates, then an article resource, and only then the message type.
     */
    private fun kindOf(message: Message): Int {
        if (message.isTyping == true) return TYPING
        val meta = message.meta
        val location = meta?.cardData?.value
        if (location?.latitude != null && location.longitude != null) return MAP
        // String?.equals treats a null resource type as not equal, so a message without meta falls
        // through to the type check.
        if (meta?.resourceType.equals("article", ignoreCase = true)) return ARTICLE
        // Any message type not listed below becomes EMPTY and is shown as an empty row.
        return when (message.messageType) {
            // Text-like types can still carry cards: the input card's type, compared without case,
            // picks action, picker or card, then a display card is checked, and anything else is
            // plain text.
            MessageType.Text, MessageType.Question, MessageType.ReopenQuestion, MessageType.InfoMessage -> when {
                meta?.inputCard?.type.equals("action", ignoreCase = true) -> ACTION
                meta?.inputCard?.type.equals("picker", ignoreCase = true) -> PICKER
                meta?.inputCard?.type.equals("card", ignoreCase = true) -> CARD
                meta?.displayCard != null -> DISPLAY_CARD
                else -> TEXT
            }
            MessageType.File -> FILE
            // Videos use the same row as images.
            MessageType.Image, MessageType.Video -> IMAGE
            MessageType.Audio -> AUDIO
            MessageType.WidgetSingleSelection -> SINGLE_SELECTION
            MessageType.WidgetMultiSelect -> MULTI_SELECT
            MessageType.WidgetVideo -> WIDGET_VIDEO
            MessageType.WidgetSlider -> SLIDER
            MessageType.WidgetRangeSlider -> RANGE_SLIDER
            MessageType.WidgetStarRating -> STAR_RATING
            MessageType.WidgetLikeRating -> LIKE_RATING
            MessageType.WidgetInputDropdown -> DROPDOWN
            else -> EMPTY
        }
    }

    /**
     * LOAD_MORE and EMPTY are negative and serve as view types directly; the kinds 1 to 19 are
     * doubled and get the side bit added.
     */
    companion object {
        private const val LOAD_MORE = -1
        private const val EMPTY = -2
        private const val TEXT = 1
        private const val FILE = 2
        private const val IMAGE = 3
        private const val AUDIO = 4
        private const val MAP = 5
        private const val ARTICLE = 6
        private const val ACTION = 7
        private const val PICKER = 8
        private const val CARD = 9
        private const val DISPLAY_CARD = 10
        private const val SINGLE_SELECTION = 11
        private const val MULTI_SELECT = 12
        private const val WIDGET_VIDEO = 13
        private const val SLIDER = 14
        private const val RANGE_SLIDER = 15
        private const val STAR_RATING = 16
        private const val LIKE_RATING = 17
        private const val DROPDOWN = 18
        private const val TYPING = 19

        /** Puts [text] in [textView] with its web links tappable. */
        @JvmStatic
        fun setMessageText(textView: TextView, text: String?, isOutgoing: Boolean) {
            // Null text is shown as empty. Linkify then scans the text just set, turns web URLs
            // into tappable spans, and the link colour comes from the theme's accent.
            textView.text = text ?: ""
            Linkify.addLinks(textView, Linkify.WEB_URLS)
            textView.setLinkTextColor(ThemeUtils.getAccentColor(textView.context))
        }
    }
}
