/*
 * Holds one repository and twenty use cases as lazy properties. Each property gets its provider
 * object, which is itself a function returning the value, passed straight to lazy. Every use-case
 * provider reads messagesRepository, so the first access to any use case also builds the
 * repository, and all use cases share it.
 */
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
    /**
     * The default lazy mode is synchronized, so concurrent first reads build only one repository.
     * If the provider throws because the application is not yet available, nothing is cached and
     * the next read tries again.
     */
    val messagesRepository: MessagesRepository by lazy(MessagesRepositoryProvider)
    /**
     * A provider builds a new instance on each call, but lazy calls it only once, so each field
     * keeps a single instance.
     */
    val chatMessagesUseCase: ChatMessagesUseCase by lazy(ChatMessagesUseCaseProvider)
    val deleteChatMessagesUseCase: DeleteChatMessagesUseCase by lazy(DeleteChatMessagesUseCaseProvider)
    val deleteMessageUseCase: DeleteMessageUseCase by lazy(DeleteMessageUseCaseProvider)
    val flushPendingMessagesUseCase: FlushPendingMessagesUseCase by lazy(FlushPendingMessagesUseCaseProvider)
    val markChatReadUseCase: MarkChatReadUseCase by lazy(MarkChatReadUseCaseProvider)
    val markMessageReadUseCase: MarkMessageReadUseCase by lazy(MarkMessageReadUseCaseProvider)
    val markMessageSeenUseCase: MarkMessageSeenUseCase by lazy(MarkMessageSeenUseCaseProvider)
    val messageEditUseCase: MessageEditUseCase by lazy(MessageEditUseCaseProvider)
    val messageExtrasUseCase: MessageExtrasUseCase by lazy(MessageExtrasUseCaseProvider)
    val messageQueryUseCase: MessageQueryUseCase by lazy(MessageQueryUseCaseProvider)
    val setMessageStatusUseCase: SetMessageStatusUseCase by lazy(SetMessageStatusUseCaseProvider)
    val messageStatusUpdateUseCase: MessageStatusUpdateUseCase by lazy(MessageStatusUpdateUseCaseProvider)
    val messageSyncDataUseCase: MessageSyncDataUseCase by lazy(MessageSyncDataUseCaseProvider)
    val messageTextUseCase: MessageTextUseCase by lazy(MessageTextUseCaseProvider)
    val removeMessagesUseCase: RemoveMessagesUseCase by lazy(RemoveMessagesUseCaseProvider)
    val replyToMessageUseCase: ReplyToMessageUseCase by lazy(ReplyToMessageUseCaseProvider)
    val resendMessageUseCase: ResendMessageUseCase by lazy(ResendMessageUseCaseProvider)
    val sendMessageUseCase: SendMessageUseCase by lazy(SendMessageUseCaseProvider)
    val updateMessageUseCase: UpdateMessageUseCase by lazy(UpdateMessageUseCaseProvider)
    /**
     * A new use case needs both a provider object and a lazy field here. Calling the provider
     * directly would bypass this single instance.
     */
    val updateMessagesUseCase: UpdateMessagesUseCase by lazy(UpdateMessagesUseCaseProvider)
}
