package dialogs

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.R
import com.zoho.livechat.android.utils.ThemeUtils

/** Builders of the SDK's dialogs. */
object ThemeUtil {
    /** The theme of the SDK's alert dialogs. */
    @JvmStatic
    fun getDialogTheme(): Int = R.style.SiqDialogTheme

    /**
     * Gives [dialog]'s buttons the theme's dialog button colour once they exist, and runs
     * [onDismiss] (instead of the plain dismissal) when the dialog is cancelled.
     */
    @JvmStatic
    fun applyColors(dialog: AlertDialog, onDismiss: () -> Unit) {
        dialog.setOnCancelListener { onDismiss() }
        dialog.window?.decorView?.post {
            val color = ThemeUtils.resolveColor(dialog.context, ColorIds.dialogButtonColor)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(color)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(color)
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(color)
        }
    }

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
