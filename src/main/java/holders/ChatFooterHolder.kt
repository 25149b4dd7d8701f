package holders

import android.os.CountDownTimer
import listeners.ChatTimerListener
import listeners.TimerListener

/**
 * A chat countdown (the waiting timer and the end-chat timer): each tick and the end go to the listener set last.
 */
class ChatFooterHolder(
    val chatId: String?,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    private var timerListener: TimerListener? = null
    private var chatTimerListener: ChatTimerListener? = null

    constructor(millisInFuture: Long, countDownInterval: Long) : this(null, millisInFuture, countDownInterval)

    fun setListener(listener: TimerListener) {
        timerListener = listener
    }

    fun setListener(listener: ChatTimerListener) {
        chatTimerListener = listener
    }

    override fun onTick(millisUntilFinished: Long) {
        timerListener?.onTick(millisUntilFinished)
        chatTimerListener?.onTick((millisUntilFinished / 1000).toInt())
    }

    override fun onFinish() {
        timerListener?.onTimerFinish()
        chatTimerListener?.hideEndChatTimer()
    }
}
