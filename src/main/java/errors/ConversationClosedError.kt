package errors

/** The server's error when a message is left on a conversation it has already closed. */
class ConversationClosedError {
    val code: Int? = 1409
}
