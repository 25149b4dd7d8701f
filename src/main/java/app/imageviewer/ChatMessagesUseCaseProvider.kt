/*
 * Each invoke builds a new ChatMessagesUseCase over MessagesUtil.messagesRepository.
 */
package app.imageviewer

import qi.ChatMessagesUseCase

internal object ChatMessagesUseCaseProvider : () -> ChatMessagesUseCase {
    override fun invoke(): ChatMessagesUseCase {
        return ChatMessagesUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
