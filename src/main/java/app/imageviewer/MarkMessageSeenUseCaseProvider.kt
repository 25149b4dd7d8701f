/*
 * Invoking constructs a new MarkMessageSeenUseCase wired to MessagesUtil.messagesRepository.
 */
package app.imageviewer

import qi.MarkMessageSeenUseCase

internal object MarkMessageSeenUseCaseProvider : () -> MarkMessageSeenUseCase {
    override fun invoke(): MarkMessageSeenUseCase {
        return MarkMessageSeenUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
