/*
 * Invoking returns a new UpdateMessagesUseCase wired to MessagesUtil.messagesRepository.
 */
package app.imageviewer

import qi.UpdateMessagesUseCase

internal object UpdateMessagesUseCaseProvider : () -> UpdateMessagesUseCase {
    override fun invoke(): UpdateMessagesUseCase {
        return UpdateMessagesUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
