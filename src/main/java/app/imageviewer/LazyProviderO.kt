package app.imageviewer

import qi.MessageTextUseCase

internal object LazyProviderO : () -> MessageTextUseCase {
    /**
     * Each invoke builds a new use case over the shared messagesRepository.
     */
    override fun invoke(): MessageTextUseCase {
        return MessageTextUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
