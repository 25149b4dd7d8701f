/*
 * Resolves the camera capture at CameraUtil.imageUri to a File: from Android N on by its file name
 * on disk, before that from the Uri's path.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.os.Build

import com.zoho.livechat.android.utils.AttachmentUtils
import com.zoho.livechat.android.utils.CameraUtil

import java.io.File

// Loads the captured camera image from disk.
internal suspend fun readImageFileCoroutine(): File? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        AttachmentUtils.getFileFromDisk(AttachmentUtils.getFileNameFromUri(CameraUtil.imageUri))
    } else {
        CameraUtil.imageUri.path?.let { File(it) }
    }
}
