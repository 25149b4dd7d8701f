package utils

import java.text.SimpleDateFormat
import java.util.Locale

object DateTimeUtils {

    /** The time of day of [time] (epoch ms), e.g. "09:41 AM". */
    @JvmStatic
    fun formatTime(time: Long): String = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(time)
}
