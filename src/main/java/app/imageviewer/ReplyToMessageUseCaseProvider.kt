/*
 * Invoking returns a new ReplyToMessageUseCase wired to MessagesUtil.messagesRepository.
 */
package app.imageviewer

import qi.ReplyToMessageUseCase

internal object ReplyToMessageUseCaseProvider : () -> ReplyToMessageUseCase {
    override fun invoke(): ReplyToMessageUseCase {
        return ReplyToMessageUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
