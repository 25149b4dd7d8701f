package app.imageviewer

import qi.DeleteMessageUseCase

internal object LazyProviderK0 : () -> DeleteMessageUseCase {
    /**
     * Each invoke builds a new use case over the shared messagesRepository.
     */
    override fun invoke(): DeleteMessageUseCase {
        return DeleteMessageUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
