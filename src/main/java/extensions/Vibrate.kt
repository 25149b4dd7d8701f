package extensions

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Vibrates once in [pattern] (off/on durations in ms), where the device has a vibrator.
 */
@Suppress("DEPRECATION")
fun vibrate(context: Context, pattern: LongArray) {
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
    if (!vibrator.hasVibrator()) return
    if (Build.VERSION.SDK_INT >= 26) vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
    else vibrator.vibrate(pattern, -1)
}
