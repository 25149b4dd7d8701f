package dialogs

import android.app.Activity
import android.content.DialogInterface
import com.zoho.livechat.android.R
import java.io.File

/**
 * The dialog asking the visitor to share the SDK's log files with the operator: it lists the
 * files and hands Send (BUTTON_POSITIVE) and Cancel (BUTTON_NEGATIVE) to [listener].
 */
class LogDialogBuilder(private val activity: Activity?, private val listener: DialogInterface.OnClickListener) {

    private var logs: ArrayList<String> = ArrayList()

    fun setLogs(logs: ArrayList<String>) {
        this.logs = logs
    }

    /** Shows the dialog; nothing without a live activity. */
    fun show() {
        val activity = activity ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        val names = logs.joinToString("\n") { File(it).name }
        val message = activity.getString(R.string.livechat_request_log_message) + if (names.isEmpty()) "" else "\n\n$names"
        val dialog = ThemeUtil.createDialogBuilder(activity)
            .setTitle(R.string.livechat_request_log_title)
            .setMessage(message)
            .setPositiveButton(R.string.livechat_request_log_send, listener)
            .setNegativeButton(R.string.cancel, listener)
            .create()
        ThemeUtil.applyColors(dialog) { dialog.dismiss() }
        dialog.show()
    }
}
