package fragments

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ThemeUtils
import common.UiUtils
import json.GsonProvider
import dialogs.BottomSheet
import listeners.ChatActionCallback

/**
 * The input card of a card message (arguments: "data" = the message meta as JSON): its label, a
 * field with its placeholder and a submit button that hands the typed text to the listener.
 * Tapping outside closes it.
 */
class ResourceFragment : Fragment() {

    private var listener: ChatActionCallback? = null

    fun setActionListener(listener: ChatActionCallback?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val meta = GsonProvider.getGson().fromJson(arguments?.getString("data"), Message.Meta::class.java)
        val views = BottomSheet(context) { close() }
        val form = views.panel
        form.addView(TextView(context).apply {
            text = meta?.inputCard?.label ?: context.getString(StringIds.inputCardDefaultLabel)
            typeface = UiUtils.getMediumTypeface()
            textSize = 16f
        })
        val input = EditText(context).apply {
            hint = meta?.inputCard?.placeholder
            typeface = UiUtils.getRegularTypeface()
        }
        form.addView(input)
        form.addView(submitButton(context) {
            val text = input.text.toString().trim()
            if (text.isNotEmpty()) {
                listener?.onAction(text, Message.MessageType.Text, text, null)
                close()
            }
        })
        return views.root
    }

    private fun close() {
        parentFragmentManager.popBackStack()
    }
}

/** The forms' submit button: the submit text on the theme's submit colours; a tap runs [onClick]. */
internal fun submitButton(context: Context, onClick: () -> Unit): TextView = TextView(context).apply {
    setText(StringIds.submit)
    gravity = Gravity.CENTER
    setTextColor(ThemeUtils.getButtonTextColor(context))
    setBackgroundColor(ThemeUtils.resolveColor(context, ColorIds.submit_button_background))
    setPadding(0, UiUtils.dpToPx(10f), 0, UiUtils.dpToPx(10f))
    setOnClickListener { onClick() }
}
