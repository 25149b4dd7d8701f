/*
 * Builds a new SetMessageStatusUseCase over MessagesUtil's messages repository each time it is
 * invoked as a function.
 */
package app.imageviewer

import qi.SetMessageStatusUseCase

internal object SetMessageStatusUseCaseProvider : () -> SetMessageStatusUseCase {
    override fun invoke(): SetMessageStatusUseCase {
        return SetMessageStatusUseCase(MessagesUtil.messagesRepository)
    }
}
