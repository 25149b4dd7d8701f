package com.zoho.livechat.android.modules.messages.ui

import chat.images.OptionsDialogAdapter
import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import chats.ChatManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.zoho.livechat.android.AnimIds
import com.zoho.livechat.android.ChatDrawables
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.LayoutIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ChatHelper
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.PermissionUtil
import com.zoho.livechat.android.utils.ThemeUtils
import core.AppUtil
import dialogs.DialogUtil
import extensions.ObjectUtils
import holders.CardViewHolder
import holders.ChatFooterHolder
import holders.ChatViewHolder
import holders.InputViewHolder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatActionListenerBase
import listeners.ChatFooterHolderBase
import listeners.ChatInputHolder
import listeners.OptionItem
import requests.ChatEndRequest
import requests.SendTranscriptThread
import requests.WaitingChatEndRequest
import sdk.SalesIQCore
import session.ChatSession

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener, ChatFooterHolderBase,
    View.OnTouchListener, ChatActionListener, OptionItem, ChatInputHolder, ChatActionListenerBase {

    /**
     * Every message, whatever its what or payload, calls onMainLooperMessage on the main thread,
     * regardless of which thread posted it.
     */
    private inner class MainLooperHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onMainLooperMessage()
        }
    }

    /**
     * Launchers are registered as property initialisers because registerForActivityResult must be
     * called before the fragment reaches STARTED; registering later throws.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        onPermissionResult(isGranted)
    }

}
