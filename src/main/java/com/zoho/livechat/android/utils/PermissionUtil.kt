package com.zoho.livechat.android.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.zoho.livechat.android.R
import com.zoho.livechat.android.provider.MobilistenInitProvider

/**
 * Runtime permissions: a permission the user has denied once is explained (with a way to the app's settings) instead
 * of being asked for again.
 */
object PermissionUtil {

    private const val PREFERENCES = "siq_permissions"

    /** Shows [message] with a button to the app's settings page, opened for result [requestCode]. */
    @JvmStatic
    fun showPermissionDialog(activity: Activity?, requestCode: Int, message: String?): Dialog {
        val host = requireNotNull(activity) { "A permission dialog needs an activity" }
        return AlertDialog.Builder(host)
            .setMessage(message)
            .setPositiveButton(R.string.siq_permission_settings) { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", host.packageName, null))
                host.startActivityForResult(intent, requestCode)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** True once [permission] was denied (see [onPermissionDenied]). */
    @JvmStatic
    fun shouldShowRationale(permission: String): Boolean =
        preferences()?.getBoolean(permission, false) == true

    @JvmStatic
    fun onPermissionDenied(permission: String) {
        preferences()?.edit()?.putBoolean(permission, true)?.apply()
    }

    private fun preferences() =
        MobilistenInitProvider.application()?.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
