package com.zoho.livechat.android.modules.messages.data.remote.responses

import com.google.gson.annotations.SerializedName
import com.zoho.livechat.android.modules.messages.domain.entities.Message.InfoMessage.OperationUser

/** Server message shapes; [Message] is the structured body of an info message. */
class MessageResponse {
    data class Message(
        val text: String?,
        @SerializedName("operation_user") val operationUser: OperationUser?,
        @SerializedName("target_user") val targetUser: OperationUser?,
        val department: String?,
        val value: String?,
        val mode: String?,
    )
}
