/*
 * Every call constructs a fresh MessageSyncDataUseCase backed by MessagesUtil.messagesRepository.
 */
package app.imageviewer

import qi.MessageSyncDataUseCase

internal object MessageSyncDataUseCaseProvider : () -> MessageSyncDataUseCase {
    override fun invoke(): MessageSyncDataUseCase {
        return MessageSyncDataUseCase(messagesRepository = MessagesUtil.messagesRepository)
    }
}
