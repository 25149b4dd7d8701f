package holders

import android.os.CountDownTimer
import listeners.ChatInputListener

/**
 * The queue countdown: every tick hands the time left to the listener.
 */
class ChatInputHolder(millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {

    private var listener: ChatInputListener? = null

    fun setListener(listener: ChatInputListener) {
        this.listener = listener
    }

    override fun onTick(millisUntilFinished: Long) {
        listener?.updateQueueTimer(millisUntilFinished)
    }

    override fun onFinish() {
    }
}
