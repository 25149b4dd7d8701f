package dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.JsonElement
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import common.UiUtils
import json.GsonProvider
import listeners.ChatActionCallback

/**
 * A sheet over the screen's bottom listing the options of a message's input card (arguments:
 * "data" = the message meta as JSON). Tapping an option hands its label and value to the callback
 * and closes the sheet; tapping outside closes it.
 */
open class OptionsDialogFragment : Fragment() {

    private var callback: ChatActionCallback? = null

    /** The message type the chosen option is answered with. */
    protected open val responseType: Message.MessageType = Message.MessageType.Text

    fun setActionCallback(callback: ChatActionCallback?) {
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val meta = GsonProvider.getGson().fromJson(arguments?.getString("data"), Message.Meta::class.java)
        val views = BottomSheet(context) { close() }
        val sheet = views.panel
        meta?.inputCard?.label?.let { label ->
            sheet.addView(TextView(context).apply {
                text = label
                typeface = UiUtils.getMediumTypeface()
                textSize = 16f
                setPadding(0, 0, 0, UiUtils.dpToPx(8f))
            })
        }
        for ((label, value) in options(meta?.inputCard?.options)) {
            sheet.addView(TextView(context).apply {
                text = label
                textSize = 15f
                typeface = UiUtils.getRegularTypeface()
                setTextColor(ThemeUtils.getAccentColor(context))
                setPadding(0, UiUtils.dpToPx(10f), 0, UiUtils.dpToPx(10f))
                LiveChatUtil.applySelectableItemBackground(this)
                setOnClickListener {
                    callback?.onAction(label, responseType, value, null)
                    close()
                }
            })
        }
        return views.root
    }

    /** (label, value) of each option: an object's "label"/"text" and "value"/"id", or a plain value for both. */
    private fun options(options: JsonElement?): List<Pair<String, String>> {
        if (options == null || !options.isJsonArray) return emptyList()
        return options.asJsonArray.mapNotNull { option ->
            when {
                option.isJsonObject -> {
                    val o = option.asJsonObject
                    val label = (o.get("label") ?: o.get("text"))?.takeIf { !it.isJsonNull }?.asString ?: return@mapNotNull null
                    val value = (o.get("value") ?: o.get("id"))?.takeIf { !it.isJsonNull }?.asString ?: label
                    label to value
                }
                option.isJsonPrimitive -> option.asString.let { it to it }
                else -> null
            }
        }
    }

    private fun close() {
        parentFragmentManager.popBackStack()
    }
}
