/*
 * Each invoke builds a new MarkChatReadUseCase over MessagesUtil.messagesRepository.
 */
package app.imageviewer

import qi.MarkChatReadUseCase

internal object MarkChatReadUseCaseProvider : () -> MarkChatReadUseCase {
    override fun invoke(): MarkChatReadUseCase {
        return MarkChatReadUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
