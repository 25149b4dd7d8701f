package com.zoho.livechat.android.modules.messages.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.AttachmentUtils
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.ChatPrefs
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import core.TimeUtil
import core.UiUtils
import extensions.isValid
import holders.ChatFooterHolder
import holders.ChatInputHolder
import holders.ChatViewHolder
import holders.InputViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatHeaderListener
import listeners.ChatSessionListener
import listeners.ChatTextListener
import listeners.ChatViewListener
import messaging.createMessage
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener, ChatViewListener,
    View.OnTouchListener, ChatActionListener, ChatTextListener, ChatSessionListener, ChatHeaderListener {

    private fun takePicture() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val intent = Intent("android.media.action.IMAGE_CAPTURE")
                val file: File = AttachmentUtils.getFileFromDisk("photo_" + TimeUtil.currentTime() + ".jpg")
                // Any file with the same name is replaced by a new empty one, so the camera writes
                // into a fresh file.
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()
                val uriForFile: Uri?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Only the last of these two assignments takes effect, so the intent ends up
                    // with flags 1.
                    intent.flags = 2
                    intent.flags = 1
                    val context: Context? = context
                    uriForFile = context?.let {
                        FileProvider.getUriForFile(
                            it,
                            getContext()?.packageName + ".siqfileprovider",
                            file
                        )
                    }
                } else {
                    uriForFile = Uri.fromFile(file)
                }
                // Kept here because the camera's result carries no image URI when an output
                // location is given.
                ChatPrefs.cameraImageUri = uriForFile
                intent.putExtra("output", uriForFile)
                activity?.startActivityForResult(intent, 1)
            } catch (e2: ActivityNotFoundException) {
                Toast.makeText(
                    activity,
                    StringIds.noCameraApp,
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e22: SecurityException) {
                // A SecurityException is taken to mean the camera permission is not granted. A
                // check result other than 0 means not granted, and runtime permissions apply only
                // above API 22.
                if (isValid(activity) &&
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                    && ContextCompat.checkSelfPermission(
                        requireActivity(),
                        "android.permission.CAMERA"
                    ) != 0
                ) {
                    requestCameraPermission()
                }
            } catch (e: Exception) {
                LiveChatUtil.log(e)
            }
        }
    }

    private inner class RefreshHandler : Handler(Looper.getMainLooper()){
        override fun handleMessage(msg: android.os.Message) {
            // Every message, whatever its code, ends up in onWaitTimeout on the main thread.
            when(msg.what){
                else -> {
                    onWaitTimeout()
                }
            }
        }

    }
}
