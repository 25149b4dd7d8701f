/*
 * Invoking returns a new MessageStatusUpdateUseCase that uses MessagesUtil.messagesRepository as
 * its repository.
 */
package app.imageviewer

import qi.MessageStatusUpdateUseCase

internal object MessageStatusUpdateUseCaseProvider : () -> MessageStatusUpdateUseCase {
    override fun invoke(): MessageStatusUpdateUseCase {
        return MessageStatusUpdateUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
