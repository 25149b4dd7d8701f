/*
 * Invoking returns a new DeleteMessageUseCase wired to MessagesUtil.messagesRepository.
 */
package app.imageviewer

import qi.DeleteMessageUseCase

internal object DeleteMessageUseCaseProvider : () -> DeleteMessageUseCase {
    override fun invoke(): DeleteMessageUseCase {
        return DeleteMessageUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
