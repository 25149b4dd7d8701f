/*
 * Each invoke constructs a new ResendMessageUseCase backed by MessagesUtil.messagesRepository.
 */
package app.imageviewer

import qi.ResendMessageUseCase

internal object ResendMessageUseCaseProvider : () -> ResendMessageUseCase {
    override fun invoke(): ResendMessageUseCase {
        return ResendMessageUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
