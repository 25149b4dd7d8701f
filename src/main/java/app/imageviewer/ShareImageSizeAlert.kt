/*
 * Shows a dialog with the size-limit-exceeded text and the alert button label on the current
 * activity. Nothing is shown when ApplicationManager reports no current activity.
 */
package app.imageviewer

import android.app.Activity
import com.zoho.livechat.android.StringIds
import dialogs.ThemeUtil
import yi.ApplicationManager

internal fun shareImageSizeAlert(){
    val currentActivity: Activity? = ApplicationManager.currentActivity()
    currentActivity?.let {
        val message = currentActivity.getString(StringIds.sizeLimitExceeded)
        ThemeUtil.showDialog(currentActivity, message, null, currentActivity.getString(StringIds.alertButtonText))
    }
}
