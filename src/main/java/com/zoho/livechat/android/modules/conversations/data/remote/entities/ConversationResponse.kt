/*
 * Gson maps the snake_case reply keys onto these fields through @SerializedName, while id and
 * module match by field name. Every field is nullable, so a key absent from the reply leaves its
 * field null.
 */
package com.zoho.livechat.android.modules.conversations.data.remote.entities

import com.google.gson.annotations.SerializedName

/** The server's answer to opening or leaving a conversation. */
data class ConversationResponse(
    @SerializedName("chat_id") val chatId: String?,
    val id: String?,
    @SerializedName("wms_chat_id") val wmsChatId: String?,
    @SerializedName("reference_id") val referenceId: String?,
    @SerializedName("queue_type") val queueType: String?,
    val module: String?,
    @SerializedName("acknowledgement_key") val acknowledgementKey: String?,
    val department: Department?,
    @SerializedName("start_time") val startTime: Long?,
    @SerializedName("current_position") val currentPosition: Long?,
    @SerializedName("average_response_time") val averageResponseTime: Long?,
) {
    /**
     * Only the department's id is read from the nested object; Gson skips any other keys in it.
     */
    data class Department(val id: String?)
}
