/*
 * Every call creates a fresh MessageExtrasUseCase backed by MessagesUtil.messagesRepository.
 */
package app.imageviewer

import qi.MessageExtrasUseCase

internal object MessageExtrasUseCaseProvider : () -> MessageExtrasUseCase {
    override fun invoke(): MessageExtrasUseCase {
        return MessageExtrasUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
