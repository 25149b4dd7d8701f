package extensions

import com.zoho.livechat.android.utils.LiveChatUtil
import config.DeviceConfig

/** The number in [value] (surrounding blanks ignored), or null when it holds none. */
fun parseLong(value: String?): Long? = value?.trim()?.toLongOrNull()

/** The visitor id the SDK stored for this visitor ("visitor_id"), null before one is known. */
fun getVisitorId(): String? = DeviceConfig.getPreferences()?.getString("visitor_id", null)

/** The text as shown to the visitor: HTML entities (&amp;amp; ...) decoded; null stays null. */
fun String?.toDisplayText(): String? = this?.let { LiveChatUtil.unescapeHtml(it) }
