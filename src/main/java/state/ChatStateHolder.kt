package state

import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails

/**
 * The chat screen's shared state: the bot trigger being waited for (and the one queued behind it) and the screen state.
 */
object ChatStateHolder {

    private var waitingChatDetails: WaitingChatDetails? = null
    private var pendingWaitingChatDetails: WaitingChatDetails? = null
    private var state: Any? = null
    private var trigger: Any? = null

    @JvmStatic
    fun getWaitingChatDetails(): WaitingChatDetails? = waitingChatDetails

    @JvmStatic
    fun setWaitingChatDetails(details: WaitingChatDetails?) {
        waitingChatDetails = details
    }

    @JvmStatic
    fun getPendingWaitingChatDetails(): WaitingChatDetails? = pendingWaitingChatDetails

    @JvmStatic
    fun setPendingWaitingChatDetails(details: WaitingChatDetails?) {
        pendingWaitingChatDetails = details
    }

    @JvmStatic
    fun setState(value: Any?) {
        state = value
    }

    @JvmStatic
    fun setTrigger(value: Any?) {
        trigger = value
    }
}
