package com.zoho.livechat.android.modules.messages.ui

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ViewBotCardImageActivity
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ChatPrefs
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import com.zoho.salesiqembed.ZohoSalesIQ
import fragments.BaseFragment
import fragments.FeedbackFragment
import listeners.CardClickListener
import listeners.ChatActionListener
import listeners.ChatInputListener
import listeners.ChatMessageListener
import listeners.ChatOpenListener
import listeners.MessageRetryListener
import holders.ChatFooterHolder
import holders.ChatInputHolder
import holders.ChatViewHolder
import holders.InputViewHolder
import extensions.getVisitorId
import extensions.isValid
import timer.TimerUtils
import tasks.SendQuestionTask
import calls.AudioCallTask
import uiutils.UiUtils
import theming.ThemeUtil
import html.HtmlEscaper
import java.text.DecimalFormat
import kotlinx.coroutines.launch

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    CardClickListener, ChatInputListener, View.OnTouchListener, ChatActionListener,
    ChatMessageListener, MessageRetryListener, ChatOpenListener {

    /**
     * Activity Result launchers must be registered while the fragment is being constructed, so
     * these are property initializers rather than set up in a lifecycle callback.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    private val filePickerLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { }

    /**
     * Bound to the main looper, so onWaitTimeout always runs on the UI thread whichever thread
     * posts. Every message triggers it, whatever its what or arguments.
     */
    private inner class WaitTimeoutHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onWaitTimeout(this@ChatFragment)
        }
    }

}
