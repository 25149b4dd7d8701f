package camera

import java.io.File

/**
 * A captured image waiting to be shared into the open chat: the chat screen uploads it when the
 * "checkandshareScreenshot" broadcast arrives, then clears it.
 */
object CapturedImageHolder {

    @JvmStatic
    var hasPendingImage: Boolean = false

    @JvmStatic
    var pendingImage: File? = null
}
