/*
 * Defines the in-app chat message and the nested shapes of its parts, most of which Gson fills
 * from JSON by the keys in their SerializedName annotations, with alternate keys where the name
 * varies. MessageType pairs each kind of message with its string form and can look one up from
 * that string. Meta carries the card, hand-off, typing and moderation details of a message.
 * CardData reads its value through its own adapter, so a value that is not an object becomes null.
 * The companion builds a locally created message whose ids all come from one time string.
 */
package com.zoho.livechat.android.modules.messages.domain.entities

import attachment.AttachmentKind
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One chat message as the UI and the use cases see it.
 */
data class Message(
    val conversationId: String?,
    val visitorId: String?,
    val chatId: String?,
    val messageType: MessageType,
    val status: MessageStatus,
    val id: String,
    val uniqueID: String?,
    val message: String?,
    val meta: Meta?,
    val attachment: Attachment?,
    val clientTime: Long,
    val serverTime: Long,
    val sender: String?,
    val displayName: String?,
    val attenderName: String?,
    val extras: Extras? = null,
    val respondedMessage: RespondedMessage? = null,
    val comment: String? = null,
    val isRead: Boolean? = null,
    val isLastMessage: Boolean = false,
    val messageStringResourceId: Number? = null,
    val time: Long = serverTime,
    val lastModified: Long = serverTime,
    val sequenceId: Long? = null,
    val sid: String? = null,
    val isBot: Boolean = false,
    val isTyping: Boolean? = null,
    val isSkeleton: Boolean = false,
    val attenderid: String? = null,
    val isBotAttender: Boolean = false,
    val inlineFormId: Int? = null,
    val inlineFormTitle: String? = null,
    val isInputCard: Boolean = false,
    val isDepartmentForm: Boolean = false,
    val infoMessage: InfoMessage? = null,
    val priority: Int? = null,
) {

    /** The client time as the bubbles show it (hours and minutes). */
    val formattedClientTime: String
        get() = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(clientTime))

    enum class MessageType(val stringValue: String) {
        Text("text"),
        Question("question"),
        ReopenQuestion("reopen_question"),
        InfoMessage("info_message"),
        Feedback("feedback"),
        InlineForm("inline_form"),
        Image("image"),
        Video("video"),
        Audio("audio"),
        File("file"),
        WidgetInputDropdown("widget_input_dropdown"),
        WidgetSlider("widget_slider"),
        WidgetRangeSlider("widget_range_slider"),
        WidgetStarRating("widget_star_rating"),
        WidgetSingleSelection("widget_single_selection"),
        WidgetMultiSelect("widget_multi_select"),
        WidgetVideo("widget_video"),
        WidgetLikeRating("widget_like_rating");

        companion object {
            /**
             * Scans entries for an exact, case-sensitive match of stringValue, so "image" gives
             * Image. Null or an unknown string such as "Image" gives null rather than a default,
             * and callers must handle that.
             */
            @JvmStatic
            fun from(value: String?): MessageType? = entries.firstOrNull { it.stringValue == value }
        }
    }

    /**
     * MessageEntity.status keeps the ordinal of these constants, so reordering them would make
     * stored rows read back as a different status.
     */
    enum class MessageStatus { Sending, Sent, Uploading, Failure }

    enum class MessageActionStatus { Pending, Done }

    /**
     * All parameters have defaults, so Kotlin gives the class a no-argument constructor, and
     * fields missing from the JSON keep these defaults. The file name is accepted under fileName,
     * file_name or name, and the blur image under blur_image or blurImage.
     */
    data class Attachment(
        val size: Long = 0L,
        @SerializedName("fileName", alternate = ["file_name", "name"]) val fileName: String? = null,
        val path: String? = null,
        val type: String? = null,
        val dimension: Dimension? = null,
        val mimetype: String? = null,
        val url: String? = null,
        @SerializedName("blur_image", alternate = ["blurImage"]) val blurImage: String? = null,
        val rating: Number? = null,
    ) {
        /**
         * A width or height missing from the JSON reads as 0.
         */
        data class Dimension(val width: Int = 0, val height: Int = 0)
    }

    data class Extras(
        val localFilePath: String? = null,
        val fileName: String? = null,
        val localFileSize: Long = 0L,
        val mediaDuration: Long = 0L,
        val mediaDurationText: String? = null,
        val chatType: AttachmentKind = AttachmentKind.Attachment,
    )

    /**
     * value is typed Any?, so readers must check what it holds before using it; getLabels, for
     * example, takes a list of Value.
     */
    data class RespondedMessage(
        val type: MessageType? = null,
        val value: Any? = null,
        val label: String? = null,
    ) {
        data class Value(val value: String, val label: String) {
            companion object {
                /**
                 * Keeps order and duplicates: [Value("1","Yes"), Value("2","No")] gives
                 * ["Yes","No"], and an empty list gives an empty list.
                 */
                @JvmStatic
                fun getLabels(values: List<Value>): List<String> = values.map { it.label }
            }
        }
    }

    /**
     * id is untyped, so Gson fills it with whatever JSON value arrives, and a JSON number becomes
     * a Double. name falls back to an empty string, not null.
     */
    data class User(val name: String = "", val id: Any? = null)

    data class InfoMessage(
        val mode: String? = null,
        @SerializedName("operation_user") val operationUser: OperationUser? = null,
    ) {
        /**
         * MessageResponse.Message reuses this type for both its operation and target users;
         * image_fkey maps to imageFileKey.
         */
        data class OperationUser(
            val name: String? = null,
            val id: String? = null,
            @SerializedName("image_fkey") val imageFileKey: String? = null,
        )

        /**
         * InfoMessage.mode stays a raw string, so compare it with Mode.value, for example
         * "CHAT_MONITOR_JOIN".
         */
        enum class Mode(val value: String) { ChatMonitorJoin("CHAT_MONITOR_JOIN") }
    }

    /**
     * Every field is optional except resourceTitle, which falls back to an empty string; the JSON
     * keys are snake_case through SerializedName.
     */
    data class Meta(
        @SerializedName("hide_input") val hideInput: Boolean? = null,
        @SerializedName("card_data") val cardData: CardData? = null,
        val action: String? = null,
        val behaviour: String? = null,
        @SerializedName("allow_typing") val allowTyping: Boolean? = null,
        @SerializedName("can_handoff") val canHandOff: Boolean? = null,
        @SerializedName("handoff_configuration") val handOffConfiguration: HandOffConfiguration? = null,
        @SerializedName("input_card") val inputCard: InputCard? = null,
        @SerializedName("display_card") val displayCard: DisplayCard? = null,
        @SerializedName("resource_id") val resourceId: String? = null,
        @SerializedName("resource_type") val resourceType: String? = null,
        @SerializedName("resource_title") val resourceTitle: String = "",
        @SerializedName("last_modifier") val lastModifier: User? = null,
        val creator: User? = null,
        @SerializedName("meta_type") val metaType: MetaType? = null,
        @SerializedName("typing_delay") val typingDelay: Long? = null,
    ) {
        /**
         * Gson matches these constants by their SerializedName strings, not their Kotlin names,
         * and an unrecognised meta_type string reads as null.
         */
        enum class MetaType {
            @SerializedName("content_moderation_warning") ContentModerationWaring,
            @SerializedName("content_moderation_close") ContentModerationClose,
            @SerializedName("content_moderation_block") ContentModerationBlock,
        }

        data class HandOffConfiguration(val text: String? = null, val acknowledgement: String? = null)

        /**
         * The JsonAdapter annotation sends only this field through ValueAdapter. Card data whose
         * value is a string or an array therefore still parses, with value null.
         */
        data class CardData(@JsonAdapter(ValueAdapter::class) val value: Value? = null) {
            data class Value(val image: String = "", val latitude: Any? = null, val longitude: Any? = null)

            /** A card value that is not an object (a plain responded value) reads as no value. */
            class ValueAdapter : JsonDeserializer<Value?> {
                /**
                 * Objects go back to the context for the usual field mapping into Value;
                 * primitives and arrays return null instead of failing the whole Meta.
                 */
                override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext): Value? =
                    if (json != null && json.isJsonObject) context.deserialize<Value>(json, Value::class.java) else null
            }
        }

        /**
         * options stays a raw JsonElement for the reader to interpret, and values is an untyped
         * list. Both selection limits fall back to 0 when absent.
         */
        data class InputCard(
            val type: String? = null,
            val label: String? = null,
            val placeholder: String = "",
            val options: JsonElement? = null,
            @SerializedName("multiple") val isMultiple: Boolean? = null,
            @SerializedName("maximum_selection") val maximumSelection: Int = 0,
            @SerializedName("minimum_selection") val minimumSelection: Int = 0,
            @SerializedName("select_label") val selectLabel: String? = null,
            val values: List<Any> = emptyList(),
            val level: Int = 0,
        )

        /**
         * Gson reads type by the constant's Kotlin name, for example "Image", not by stringValue,
         * because these constants carry no SerializedName. It falls back to Text when the key is
         * absent.
         */
        data class DisplayCard(
            val image: String? = null,
            val phrases: List<Phrase>? = null,
            @SerializedName("link_info") val linkInfo: LinkInfo? = null,
            val type: MessageType = MessageType.Text,
            val elements: List<Element> = emptyList(),
            val validation: Validation? = null,
        ) {
            data class Phrase(val text: String? = null)

            data class LinkInfo(val url: String? = null, @SerializedName("thumbnail_url") val thumbnailUrl: String? = null)

            data class Element(val image: String? = null, val id: String? = null)

            /**
             * With a null or empty format, any text passes. Otherwise the whole text must match:
             * "\\d+" accepts "42" but not "42a". A malformed format makes Regex throw.
             */
            data class Validation(val format: String? = null, val error: String? = null) {
                /** True when there is no format or the text matches it. */
                fun validate(text: String): Boolean = format.isNullOrEmpty() || Regex(format).matches(text)
            }
        }
    }

    companion object {
        /**
         * id, uniqueID and sid are all timeString, so timeString "42" gives all three "42".
         * attachment and attenderName are null, and time and lastModified both take time instead
         * of falling back to serverTime.
         */
        @JvmStatic
        fun create(
            convId: String?,
            visitorId: String?,
            chatId: String?,
            messageType: MessageType,
            status: MessageStatus,
            time: Long,
            timeString: String,
            message: String?,
            clientTime: Long,
            serverTime: Long,
            sender: String?,
            displayName: String?,
            meta: Meta? = null,
            extras: Extras? = null,
            respondedMessage: RespondedMessage? = null,
            priority: Int? = null,
        ): Message = Message(
            convId, visitorId, chatId, messageType, status, timeString, timeString, message, meta, null,
            clientTime, serverTime, sender, displayName, null,
            extras = extras, respondedMessage = respondedMessage, time = time, lastModified = time,
            sid = timeString, priority = priority,
        )
    }
}
