/*
 * Every call creates a fresh UpdateMessageUseCase backed by MessagesUtil.messagesRepository.
 */
package app.imageviewer

import qi.UpdateMessageUseCase

internal object UpdateMessageUseCaseProvider : () -> UpdateMessageUseCase {
    override fun invoke(): UpdateMessageUseCase {
        return UpdateMessageUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
