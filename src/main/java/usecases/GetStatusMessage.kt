package usecases

/** The status texts a conversation can show. */
class GetStatusMessage {
    enum class ChatMessageType { WaitingMessage }
}
