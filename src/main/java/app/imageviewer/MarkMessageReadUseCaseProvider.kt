/*
 * Every call returns a fresh MarkMessageReadUseCase backed by MessagesUtil.messagesRepository.
 */
package app.imageviewer

import qi.MarkMessageReadUseCase

internal object MarkMessageReadUseCaseProvider : () -> MarkMessageReadUseCase {
    override fun invoke(): MarkMessageReadUseCase {
        return MarkMessageReadUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
