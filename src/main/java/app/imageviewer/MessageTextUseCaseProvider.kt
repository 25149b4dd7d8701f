/*
 * Each invoke builds a new MessageTextUseCase over MessagesUtil.messagesRepository.
 */
package app.imageviewer

import qi.MessageTextUseCase

internal object MessageTextUseCaseProvider : () -> MessageTextUseCase {
    override fun invoke(): MessageTextUseCase {
        return MessageTextUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
