/*
 * Each invoke creates a new FlushPendingMessagesUseCase using MessagesUtil.messagesRepository as
 * its repository.
 */
package app.imageviewer

import qi.FlushPendingMessagesUseCase

internal object FlushPendingMessagesUseCaseProvider : () -> FlushPendingMessagesUseCase {
    override fun invoke(): FlushPendingMessagesUseCase {
        return FlushPendingMessagesUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
