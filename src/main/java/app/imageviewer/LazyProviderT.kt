package app.imageviewer

import qi.MarkMessageSeenUseCase

internal object LazyProviderT : () -> MarkMessageSeenUseCase {
    /**
     * Each invoke builds a new use case over the shared messagesRepository.
     */
    override fun invoke(): MarkMessageSeenUseCase {
        return MarkMessageSeenUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
