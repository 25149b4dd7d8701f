package dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** Builders of the SDK's dialogs. */
object ThemeUtil {
    @JvmStatic
    fun createDialogBuilder(context: Context): AlertDialog.Builder = AlertDialog.Builder(context)
}
