package app.imageviewer

import pi.MessagesRepository
import qi.ChatMessagesUseCase
import qi.DeleteChatMessagesUseCase
import qi.DeleteMessageUseCase
import qi.FlushPendingMessagesUseCase
import qi.MarkChatReadUseCase
import qi.MarkMessageReadUseCase
import qi.MarkMessageSeenUseCase
import qi.MessageEditUseCase
import qi.MessageExtrasUseCase
import qi.MessageQueryUseCase
import qi.SetMessageStatusUseCase
import qi.MessageStatusUpdateUseCase
import qi.MessageSyncDataUseCase
import qi.MessageTextUseCase
import qi.RemoveMessagesUseCase
import qi.ReplyToMessageUseCase
import qi.ResendMessageUseCase
import qi.SendMessageUseCase
import qi.UpdateMessageUseCase
import qi.UpdateMessagesUseCase

/**
 * The messages repository and its use cases, each built on first use by its provider.
 */
internal object MessagesUtil {
    val messagesRepository: MessagesRepository by lazy(MobilistenAppProvider)
    val chatMessagesUseCase: ChatMessagesUseCase by lazy(LazyProviderL)
    val deleteChatMessagesUseCase: DeleteChatMessagesUseCase by lazy(LazyProviderF)
    val deleteMessageUseCase: DeleteMessageUseCase by lazy(LazyProviderK0)
    val flushPendingMessagesUseCase: FlushPendingMessagesUseCase by lazy(LazyProviderV)
    val markChatReadUseCase: MarkChatReadUseCase by lazy(LazyProviderS0)
    val markMessageReadUseCase: MarkMessageReadUseCase by lazy(LazyProviderO0)
    val markMessageSeenUseCase: MarkMessageSeenUseCase by lazy(LazyProviderT)
    val messageEditUseCase: MessageEditUseCase by lazy(LazyProviderE)
    val messageExtrasUseCase: MessageExtrasUseCase by lazy(LazyProviderM0)
    val messageQueryUseCase: MessageQueryUseCase by lazy(LazyProviderH)
    val setMessageStatusUseCase: SetMessageStatusUseCase by lazy(LazyProviderP0)
    val messageStatusUpdateUseCase: MessageStatusUpdateUseCase by lazy(LazyProviderK)
    val messageSyncDataUseCase: MessageSyncDataUseCase by lazy(LazyProviderH0)
    val messageTextUseCase: MessageTextUseCase by lazy(LazyProviderO)
    val removeMessagesUseCase: RemoveMessagesUseCase by lazy(LazyProviderL0)
    val replyToMessageUseCase: ReplyToMessageUseCase by lazy(LazyProviderT0)
    val resendMessageUseCase: ResendMessageUseCase by lazy(LazyProviderR)
    val sendMessageUseCase: SendMessageUseCase by lazy(LazyProviderW)
    val updateMessageUseCase: UpdateMessageUseCase by lazy(LazyProviderC0)
    val updateMessagesUseCase: UpdateMessagesUseCase by lazy(LazyProviderB)
}
