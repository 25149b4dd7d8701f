/*
 * Declares the callbacks for message-list interactions. Each one receives the Message involved,
 * and some also receive the target ImageView, a position or a File, so the implementer has what it
 * needs to act.
 */
package listeners

import android.widget.ImageView
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.io.File

/** Taps on the message list's items, handled by the chat screen. */
interface CardClickListener {
    fun openBotCardImage(message: Message)
    fun openAttachment(imageView: ImageView, message: Message)
    fun openFile(file: File)
    fun onLoadMore(message: Message)
    fun onMessageClick(message: Message, position: Int)
    fun copyMessageText(message: Message)
    fun openCardElementImage(message: Message, position: Int)
    fun onMessageRetry(message: Message)
}
