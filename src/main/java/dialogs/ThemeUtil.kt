package dialogs

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/** Builders of the SDK's dialogs. */
object ThemeUtil {
    @JvmStatic
    fun createDialogBuilder(context: Context): AlertDialog.Builder = AlertDialog.Builder(context)

    /** Shows [message] (under [title] when given) with one button, [positiveButtonText], that runs [positiveButtonListener]. */
    @JvmStatic
    @JvmOverloads
    fun showDialog(
        context: Activity,
        message: String,
        title: String? = null,
        positiveButtonText: String,
        positiveButtonListener: DialogInterface.OnClickListener? = null
    ) {
        createDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButtonText, positiveButtonListener)
            .show()
    }
}
