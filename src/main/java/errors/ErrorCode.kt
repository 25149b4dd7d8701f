package errors

/** Error codes the server returns in its error body. */
enum class ErrorCode(val code: Int) {
    INVALID_CONVERSATION_ID(1404),
    NO_ONLINE_USER_IN_DEPARTMENT(1410),
    CHAT_TRANSFER_ALREADY_IN_PROGRESS(1411),
}
