/*
 * Each invoke builds a new SendMessageUseCase over MessagesUtil.messagesRepository.
 */
package app.imageviewer

import qi.SendMessageUseCase

internal object SendMessageUseCaseProvider : () -> SendMessageUseCase{
    override fun invoke(): SendMessageUseCase {
        return SendMessageUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
