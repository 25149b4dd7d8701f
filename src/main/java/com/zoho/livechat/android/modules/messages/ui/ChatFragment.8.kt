package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import androidx.appcompat.widget.Toolbar
import chatview.ChatCountDownTimer
import chatview.ChatViewHolder
import com.google.gson.JsonObject
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.utils.AlertUtils
import com.zoho.livechat.android.utils.ChatPrefs
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ThemeUtils
import base.BaseFragment
import anim.AnimationRef
import forms.ChatSettings
import forms.VisitorInfo
import listeners.AttachmentListener
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatStatusListener
import listeners.MessageActionListener
import listeners.QueueListener
import mappers.MessageFactory
import core.TimeUtil
import core.UiUtils
import ext.fromJsonSafely
import ext.isValid
import ext.parseLong
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog

class ChatFragment : BaseFragment(), View.OnClickListener,
    TextWatcher, CardClickListener, MessageActionListener,
    View.OnTouchListener, ChatActionListener, ChatStatusListener,
    QueueListener, AttachmentListener {

    /**
     * Bound to the main looper, so onRefresh runs on the UI thread whichever thread posts the
     * message.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onRefresh()
        }
    }

    private fun onCameraPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            takePicture()
        } else {
            // Android returns false here after a permanent denial, so the permission dialog is
            // shown instead of the toast.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                val mView = resources.getString(StringIds.cameraPermissionDenied)
                MobilistenUtil.showToast(mView, 0)
            } else {
                AlertUtils.showPermissionDialog(
                    activity, 305,
                    resources.getString(StringIds.cameraPermissionRequired)
                )
            }
        }
    }

}
