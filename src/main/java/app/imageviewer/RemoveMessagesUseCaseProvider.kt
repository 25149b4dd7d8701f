/*
 * Every call creates a fresh RemoveMessagesUseCase backed by MessagesUtil.messagesRepository.
 */
package app.imageviewer

import qi.RemoveMessagesUseCase

internal object RemoveMessagesUseCaseProvider : () -> RemoveMessagesUseCase {
    override fun invoke(): RemoveMessagesUseCase {
        return RemoveMessagesUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
