package com.zoho.livechat.android.modules.messages.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import base.BaseFragment
import camera.CapturedImageHolder
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ThemeUtils
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.AttachmentUtils
import com.zoho.livechat.android.utils.MediaFileUtils
import com.zoho.livechat.android.utils.PermissionUtil
import common.TimeUtil
import common.UiUtils
import connection.ConnectionManager
import extensions.DarkModeChecker
import holders.ChatFooterHolder
import holders.ChatInputHolder
import holders.ChatViewHolder
import holders.InputViewHolder
import listeners.CardClickListener
import listeners.ChatStatusListener
import listeners.ChatTimerListener
import listeners.ConversationListener
import listeners.MessageListener
import listeners.QueueListener
import requests.VisitorRequest
import state.ChatStateNotifier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.File
import java.util.Timer
import java.util.TimerTask

import kotlin.math.abs

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener,
    ChatTimerListener, View.OnTouchListener, QueueListener, MessageListener, ConversationListener, ChatStatusListener {

    /* --------------------- Helpers --------------------- */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onWaitTimeout()
        }
    }

    fun uploadPendingImage() {
        try {
            if (CapturedImageHolder.hasPendingImage && DarkModeChecker.isNotNull(CapturedImageHolder.pendingImage)) {
                // The flag is cleared before uploading, so if the upload throws, the same image is
                // not retried even though pendingImage stays set.
                CapturedImageHolder.hasPendingImage = false
                CapturedImageHolder.pendingImage.also {
                    val fileName = it?.name
                    val file:File = AttachmentUtils.putImageInSdcard(it, fileName)
                    uploadFile(null, file, "image/jpg", file.length(), fileName)
                    CapturedImageHolder.pendingImage = null
                }
            }
        }catch (e:Exception) {
            LiveChatUtil.log(e)
        }
    }

}
