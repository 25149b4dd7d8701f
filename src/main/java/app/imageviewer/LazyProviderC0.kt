package app.imageviewer

import qi.UpdateMessageUseCase

internal object LazyProviderC0 : () -> UpdateMessageUseCase {
    /**
     * Each invoke builds a new use case over the shared messagesRepository.
     */
    override fun invoke(): UpdateMessageUseCase {
        return UpdateMessageUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
