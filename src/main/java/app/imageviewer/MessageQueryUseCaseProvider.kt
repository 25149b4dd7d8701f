/*
 * Each invoke builds a new MessageQueryUseCase over MessagesUtil.messagesRepository.
 */
package app.imageviewer

import qi.MessageQueryUseCase

internal object MessageQueryUseCaseProvider : () -> MessageQueryUseCase {
    override fun invoke(): MessageQueryUseCase {
        return MessageQueryUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
