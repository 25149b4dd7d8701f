package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.utils.AttachmentUtils

import java.io.File

import kotlin.jvm.internal.Ref

// Stores the checked image and its size in the given refs.
internal suspend fun checkImageDimensionCoroutine(
    image: Ref.ObjectRef<File?>,
    file: File?,
    imageName: String?,
    messageTime: Long,
    imageSize: Ref.LongRef,
) {
    // Results go through refs so the caller can read them after its IO block.
    image.element = AttachmentUtils.checkImageDimension(
        file,
        AttachmentUtils.getFileName(imageName, messageTime),
    )
    // A null checked image records size 0, which passes the caller's limit.
    imageSize.element = image.element?.length() ?: 0
}
