package com.zoho.livechat.android.modules.messages.ui

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import bj.ChatFooterHolder
import bj.ChatInputHolder
import bj.InputViewHolder
import bj.ChatViewHolder
import cm.h_2
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.ChatDrawables
import com.zoho.livechat.android.LayoutIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import com.zoho.livechat.android.utils.ChatPreferences
import com.zoho.livechat.android.utils.CustomTypefaceSpan
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import em.d1_2
import gj.BaseFragment
import hj.CardClickListener
import hj.ChatActionListener
import hj.ChatTimerListener
import hj.ChatMessageListener
import hj.MessageOptionsListener
import hj.MessageSendListener
import java.io.File
import java.io.InputStream
import jj.DarkModeChecker
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sf.ConversationStatusTask
import uf.TimeUtil
import uf.UiUtils

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, CardClickListener,
    ChatMessageListener,
    View.OnTouchListener, ChatActionListener, MessageOptionsListener, MessageSendListener, ChatTimerListener {

    /**
     * Every message posted here, whatever its content, triggers handleRefresh on the main thread.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleRefresh(this@ChatFragment)
        }
    }

    companion object {

    }

    private fun showShareConfirmation(
        fileName: String?,
        mimeType: String?,
        stream: InputStream?,
        fileSize: Long
    ) {
        // Runs in lifecycleScope, so the work stops with the fragment's lifecycle. Any throwable
        // while building the overlay is logged by the outer catch and nothing is shown.
        lifecycleScope.launch {
            try {
                // If activity is null, this cast throws. The outer catch logs it and no overlay is
                // added.
                val inflater =
                    activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(LayoutIds.shareConfirmation, null)
                val image = view.findViewById<ZoomableImageView>(ViewIds.sharePreviewImage)
                val close = view.findViewById<ImageView>(ViewIds.shareCloseButton)
                val frame = view.findViewById<FrameLayout>(ViewIds.shareSendButton)
                frame.background = ThemeUtils.getShapeDrawable(
                    1,
                    ThemeUtils.getColorAttribute(frame.context, ColorIds.shareSendButtonColor)
                )
                val logo = view.findViewById<ImageView>(ViewIds.shareSendIcon)
                logo.setImageDrawable(
                    LiveChatUtil.changeDrawableColor(
                        frame.context,
                        ChatDrawables.sendIcon,
                        Color.WHITE
                    )
                )
                val message = view.findViewById<TextView>(ViewIds.shareTitle)
                val span = CustomTypefaceSpan(UiUtils.getTypeface())
                val title = SpannableString(message.context.getString(StringIds.shareDefaultTitle))
                title.setSpan(span, 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                message.text = title

                // These Ref holders let the suspend call fill in the file and drawable. The send
                // click reads the file later. For non-image shares the file stays null, so
                // uploadFile then gets only the stream.
                val statefulImageSend = Ref.ObjectRef<File?>()
                // The same timestamp goes to the preview loader and, as messageTime, to
                // uploadFile, so both refer to one send.
                val sessionId = TimeUtil.getCurrentTime()

                // A null mimeType always takes the generic file title and placeholder branch.
                if (mimeType != null && h_2.N(mimeType, "image", false)) {
                    val imageSpan = CustomTypefaceSpan(UiUtils.getTypeface())
                    val imageTitle =
                        SpannableString(message.context.getString(StringIds.shareImageTitle))
                    imageTitle.setSpan(imageSpan, 0, imageTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    message.text = imageTitle

                    // Loads the preview off the main thread; fills the file and drawable refs
                    val drawable = Ref.ObjectRef<Drawable?>()
                    withContext(d1_2.b()) {
                        ShareConfirmationImageSuspend(
                            statefulImageSend,
                            stream,
                            fileName,
                            sessionId,
                            drawable
                        )
                    }

                    // If no drawable was produced, the preview keeps whatever the layout supplies.
                    drawable.element?.let { image.setImageDrawable(it) }
                } else {
                    val fileSpan = CustomTypefaceSpan(UiUtils.getTypeface())
                    val fileTitle =
                        SpannableString(message.context.getString(StringIds.shareFileTitle))
                    fileTitle.setSpan(fileSpan, 0, fileTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    message.text = fileTitle

                    image.setImageDrawable(
                        g.a_2.b(
                            image.context,
                            ChatDrawables.filePlaceholder
                        )
                    )
                }

                val params = WindowManager.LayoutParams().apply {
                    height = UiUtils.getScreenHeight()
                    width = UiUtils.getScreenWidth()
                    type = WindowManager.LayoutParams.TYPE_APPLICATION
                    // FLAG_NOT_TOUCH_MODAL passes touches outside the overlay to windows behind
                    // it. FLAG_NOT_FOCUSABLE keeps it from taking key input focus. The window is
                    // sized to the full screen.
                    flags = (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                }

                // With a null activity this yields null. Then no view is added, and both removal
                // calls below do nothing.
                val windowManager = activity?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                windowManager?.addView(view, params)

                close.setOnClickListener {
                    windowManager?.removeViewImmediate(view)
                }

                // The overlay is removed before the upload starts, so it closes even if uploadFile
                // throws. That throwable is logged, not rethrown.
                frame.setOnClickListener {
                    windowManager?.removeViewImmediate(view)
                    try {
                        uploadFile(
                            stream,
                            statefulImageSend.element,
                            mimeType,
                            fileSize,
                            fileName,
                            sessionId,
                            false
                        )
                    } catch (t: Throwable) {
                        LiveChatUtil.log(t)
                    }
                }
            } catch (t: Throwable) {
                LiveChatUtil.log(t)
            }
        }
    }

}
