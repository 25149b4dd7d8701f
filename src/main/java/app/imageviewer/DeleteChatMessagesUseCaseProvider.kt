/*
 * Every call constructs a fresh DeleteChatMessagesUseCase backed by
 * MessagesUtil.messagesRepository.
 */
package app.imageviewer

import qi.DeleteChatMessagesUseCase

internal object DeleteChatMessagesUseCaseProvider : () -> DeleteChatMessagesUseCase {
    override fun invoke(): DeleteChatMessagesUseCase {
        return DeleteChatMessagesUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
