package com.zoho.livechat.android.modules.messages.ui

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.content.DialogInterface
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.imageviewer.ImageViewerFragment
import bj.ChatFooterHolder
import bj.ChatViewHolder
import chat.images.OptionsDialogAdapter
import com.zoho.livechat.android.ChatDrawables
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.LayoutIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.ChatPrefs
import com.zoho.livechat.android.utils.CustomTypefaceSpan
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import gj.BaseFragment
import hg.OptionItem
import hj.CardClickListener
import hj.ChatActionListener
import hj.MessageListener
import hj.MessageActionsListener
import hj.ChatListener
import hj.ChatEventListener
import jj.DarkModeChecker
import qh.ChatStateHolder
import uf.UiUtils
import vf.ScreenshotSettings
import vg.ThemeUtil
import wf.AppCoroutineScope
import zi.TextFormatter

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener, MessageListener, View.OnTouchListener, ChatActionListener, MessageActionsListener, ChatListener, ChatEventListener {

    /**
     * Handler is bound to the main looper, so onWaitTimeout always runs on the UI thread, for any
     * message posted here.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            onWaitTimeout()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result handling runs in lifecycleScope and stops if the fragment is destroyed.
        lifecycleScope.launch(block = ActivityResultCoroutine(requestCode, resultCode, this@ChatFragment, data))
    }

}
