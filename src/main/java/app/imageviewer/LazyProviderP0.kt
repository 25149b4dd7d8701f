package app.imageviewer

import qi.MessageReactionUseCase

internal object LazyProviderP0 : () -> MessageReactionUseCase {
    /**
     * Each invoke builds a new use case over the shared messagesRepository.
     */
    override fun invoke(): MessageReactionUseCase {
        return MessageReactionUseCase(MessagesUtil.messagesRepository)
    }
}
