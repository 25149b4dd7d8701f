/*
 * Builds the feedback screen in code as a vertical panel with a title, a five-star bar, a comment
 * field and a submit button. Submit posts the rating and comment for the chat through
 * ApiClient.async and then closes the screen. A successful post leaves a per-chat flag in
 * preferences, which isSubmitted reads back.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.R
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import common.UiUtils
import config.DeviceConfig
import network.ApiClient

/**
 * The feedback screen of the chat in the argument "chid" (an optional "rating" presets the stars):
 * a 1–5 rating and a comment, sent to the chat's conversation; Submit and Back close it.
 */
class FeedbackFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val chatId = arguments?.getString("chid")
        val padding = UiUtils.dpToPx(16f)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ThemeUtils.resolveColor(context, ColorIds.cardBackgroundColor))
            setPadding(padding, padding, padding, padding)
            // The panel is clickable so it consumes taps instead of letting them reach views
            // behind it.
            isClickable = true
        }
        root.addView(TextView(context).apply {
            setText(R.string.livechat_feedback_title)
            typeface = UiUtils.getMediumTypeface()
            textSize = 18f
        })
        val rating = RatingBar(context).apply {
            numStars = 5
            stepSize = 1f
            // getInt gives 0 when "rating" is absent, and coerceIn keeps the preset in range, e.g.
            // 7 becomes 5 and -1 becomes 0.
            this.rating = (arguments?.getInt("rating") ?: 0).coerceIn(0, 5).toFloat()
        }
        root.addView(rating, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val comment = EditText(context).apply {
            setHint(R.string.livechat_feedback_hint)
            typeface = UiUtils.getRegularTypeface()
        }
        root.addView(comment)
        root.addView(submitButton(context) {
            val stars = rating.rating.toInt()
            val text = comment.text.toString().trim()
            // With no stars and an empty comment nothing is sent and the screen stays open; a
            // comment alone is sent with rating 0.
            if (stars > 0 || text.isNotEmpty()) {
                LiveChatUtil.hideKeyboard(comment)
                val chat = LiveChatUtil.getChat(chatId)
                ApiClient.async {
                    val body = mapOf("chat_id" to chatId, "rating" to stars, "feedback" to text)
                    // The visitor id comes from the stored chat and is null when getChat finds
                    // none.
                    val reply = ApiClient.postToConversation(chat?.visitorid, "feedback", body)
                    ApiClient.logFailure("Feedback", reply)
                    // Only a successful reply sets the flag, stored under e.g.
                    // "feedback_submitted_42" for chat 42.
                    if (reply.isSuccess) DeviceConfig.getPreferences()?.edit()?.putBoolean(SUBMITTED_KEY + chatId, true)?.apply()
                }
                // This sits outside the async block, so the screen closes whatever the reply turns
                // out to be.
                parentFragmentManager.popBackStack()
            }
        })
        return root
    }

    companion object {
        private const val SUBMITTED_KEY = "feedback_submitted_"

        /**
         * False when preferences are unavailable or the key was never written.
         */
        fun isSubmitted(chatId: String): Boolean = DeviceConfig.getPreferences()?.getBoolean(SUBMITTED_KEY + chatId, false) ?: false
    }
}
