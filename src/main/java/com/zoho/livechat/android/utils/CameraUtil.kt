package com.zoho.livechat.android.utils

import android.net.Uri

/**
 * Where the camera writes the photo being taken: the capture intent's output URI, kept because the
 * camera's result carries no URI when an output location is given.
 */
object CameraUtil {

    @JvmStatic
    var imageUri: Uri = Uri.EMPTY
}
