package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.PermissionUtil
import com.zoho.salesiqembed.android.tracking.UTSUtil
import connection.ConnectionManager
import debug.DebugEvent
import extensions.isNotNull
import extensions.isNull
import fragments.BaseFragment
import holders.ChatFooterHolder
import holders.ChatViewHolder
import java.net.HttpURLConnection
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.AttachmentClickListener
import listeners.BannerClickListener
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.DialogClickListener
import listeners.MessageClickListener
import requests.BotHandOffRequest
import scopes.AppScope
import settings.ChatSettings
import waiting.WaitingChatState

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener, MessageClickListener, View.OnTouchListener, ChatActionListener, AttachmentClickListener, DialogClickListener, BannerClickListener {

    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Main-thread handler that forwards every message to [onWaitTimeout].
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            // Every message runs the timeout, whatever its what or payload.
            onWaitTimeout()
        }
    }

    /**
     * Opens the system picker for any file type; shows a toast when no file manager can handle it.
     */
    private fun openFilePicker() {
        lifecycleScope.launch {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.setType("*/*")
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            try {
                withContext(Dispatchers.Main) {
                    startActivityForResult(intent, requestCode)
                }
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(
                    activity,
                    "Please install a File Manager.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Shows the camera permission dialog when a rationale is needed, otherwise requests the permission.
     */
    private fun checkCameraPermission() {
        if (activity == null) return
        if (PermissionUtil.shouldShowRationale(Manifest.permission.CAMERA)) {
            val dialog = PermissionUtil.showPermissionDialog(activity, 301, activity?.getString(R.string.livechat_camera_permission_rationale))
            dialog.setOnDismissListener {
                // Dismissing the rationale dialog is forwarded through onActivityResult so the
                // same result path handles it.
                onActivityResult(302, 0, null)
            }
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

}
