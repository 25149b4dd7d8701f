package app.imageviewer

import qi.SetMessageStatusUseCase

internal object LazyProviderP0 : () -> SetMessageStatusUseCase {
    /**
     * Each invoke builds a new use case over the shared messagesRepository.
     */
    override fun invoke(): SetMessageStatusUseCase {
        return SetMessageStatusUseCase(MessagesUtil.messagesRepository)
    }
}
