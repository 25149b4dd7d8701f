package app.conversations.wms

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import utils.JsonUtil
import utils.hasEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import mappers.MessageEntityMapper
import common.TimeUtil
import locks.PickupLocks
import java.util.Hashtable
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

class WmsConversationsEventsHandler {

    class OnInfoMessageAction(
        private val handler: WmsConversationsEventsHandler
    ) {
        suspend fun invoke() {
            // The entity is checked only after the 2000 ms wait, so one cleared during the wait is
            // not saved.
            delay(2000)
            if (handler.pendingEntity.hasEntity()) {
                handler.chatRepository.saveMessage(handler.pendingEntity!!)
            }
        }
    }

    class OnBotMessagesFailure(
        private val throwable: Throwable,
        private val labelRef: Ref.ObjectRef<String?>,
        private val handler: WmsConversationsEventsHandler,
        private val list: List<Hashtable<String, Any>>,
        private val messageId: String,
        private val notify: Boolean,
        private val callbackRef: Ref.ObjectRef<(() -> Unit)?>,
        private val counter: Ref.IntRef
    ) {
        suspend fun invoke() {
            // Only cancellation is handled; any other failure leaves the label count and messages
            // untouched.
            if (throwable is CancellationException) {
                labelRef.element?.let {
                    handler.conversationDao.updateLabelCount(
                        it,
                        messagesCount = counter.element + list.size
                    )
                }
                handler.processMessages(
                    list,
                    messageId,
                    labelRef.element,
                    notify,
                    true,
                    callbackRef.element
                )
            }
        }
    }

    class OnBotMessageAction(
        private val data: Hashtable<String, Any>,
        private val messageId: String?,
        private val handler: WmsConversationsEventsHandler
    ) {
        suspend fun invoke(scope: CoroutineScope) {
            val nullable = messageId?.let {
                MessageEntityMapper.toEntity(data, it)?.copy(
                    readStatus = true
                )
            }
            // A null messageId or data that doesn't map to an entity returns without saving
            // anything.
            val entity = nullable ?: return

            handler.chatRepository.saveMessage(entity)

            val meta = JsonUtil.fromJson(handler.gson, entity.meta, Message.Meta::class.java)
            // typingDelay is in seconds, e.g. 5 gives 5000 ms; a missing value defaults to 3000
            // ms.
            val delay = (meta?.typingDelay ?: 3L) * 1000L

            // Cancelling the previous job leaves only the newest bot message's delay running.
            handler.sessionJob?.cancel()
            val newJob = scope.launch {
                handler.botMessageDelay(delay, handler, entity)
            }
            handler.sessionJob = newJob

            // The completion handler also runs when the job is cancelled.
            handler.sessionJob?.invokeOnCompletion {
                handler.onBotMessageCompleted(scope, handler, entity)
            }
        }
    }

    class OnChatPickupAction(
        private val data: Hashtable<String, Any>
    ) {
        suspend fun invoke() {
            PickupLocks.Mutexes.mutex().withLock {
                TimeUtil.getInstance().save(data)
            }
        }
    }
}
