/*
 * Each invoke builds a new MessageEditUseCase over MessagesUtil.messagesRepository.
 */
package app.imageviewer

import qi.MessageEditUseCase

internal object MessageEditUseCaseProvider : () -> MessageEditUseCase {
    override fun invoke(): MessageEditUseCase {
        return MessageEditUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
