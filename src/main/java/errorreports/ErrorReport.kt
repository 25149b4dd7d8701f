/*
 * Each subclass fixes the type string that names its fault to the backend and carries a free-text
 * message with the details.
 */
package errorreports

/**
 * A fault of the SDK's conversation calls, reported to the backend by [errorlogs.ErrorReportApi].
 */
sealed class ErrorReport(val type: String, val message: String?) {
    class OpenConversationValidationFailed(message: String) : ErrorReport("open_conversation_validation_failed", message)
    class OpenConversationResponseNull(message: String) : ErrorReport("open_conversation_response_null", message)
    class OpenConversationChatIdNull(message: String) : ErrorReport("open_conversation_chat_id_null", message)
    /**
     * This is the only report whose message may be null, so it can be sent even when the failure
     * carried no text.
     */
    class OpenConversationFailed(message: String?) : ErrorReport("open_conversation_failed", message)
    class JoinConversationValidationFailed(message: String) : ErrorReport("join_conversation_validation_failed", message)
}
