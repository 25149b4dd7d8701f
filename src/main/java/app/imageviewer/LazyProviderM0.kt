package app.imageviewer

import qi.MessageExtrasUseCase

internal object LazyProviderM0 : () -> MessageExtrasUseCase {
    /**
     * Each invoke builds a new use case over the shared messagesRepository.
     */
    override fun invoke(): MessageExtrasUseCase {
        return MessageExtrasUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
