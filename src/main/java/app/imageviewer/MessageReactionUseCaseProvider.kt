package app.imageviewer

import qi.MessageReactionUseCase

internal object MessageReactionUseCaseProvider : () -> MessageReactionUseCase {
    /**
     * Each invoke builds a new use case over the shared messagesRepository.
     */
    override fun invoke(): MessageReactionUseCase {
        return MessageReactionUseCase(MessagesUtil.messagesRepository)
    }
}
