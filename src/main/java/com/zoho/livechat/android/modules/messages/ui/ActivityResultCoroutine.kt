/*
 * Routes activity and permission results for ChatFragment's attachment flow by request code. A
 * picked file goes to handleActivityResultCoroutine on Dispatchers.IO. A camera capture is read
 * from disk, registered with the media scanner and processed by checkImageDimensionCoroutine. It
 * is then uploaded, replaced by a share-file question or message depending on the chat, or
 * rejected as too large. Permission results either open the file chooser under request code 0,
 * which the first branch handles, or call takePicture.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.utils.CameraUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.PermissionUtil

import checks.NullChecks

import java.io.File

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import common.TimeUtil

/**
 * Only the file and image work switches to Dispatchers.IO, so the Toasts, views and permission
 * checks run on the caller's dispatcher; any other request code matches no branch and does
 * nothing.
 */
internal suspend fun ChatFragment.activityResultCoroutine(requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
        // A file was picked
        0 -> {
            // A cancelled pick is ignored; an OK result with null data still goes through, and a
            // null Uri then counts as size 0.
            if (resultCode == Activity.RESULT_OK) {
                withContext(Dispatchers.IO) {
                    handleActivityResultCoroutine(data)
                }
            }
        }

        // A photo was taken
        1 -> {
            // CameraUtil.imageUri is shared state set outside this function; when it is null the
            // capture is dropped without feedback.
            if (resultCode == Activity.RESULT_OK && NullChecks.isNotNull(CameraUtil.imageUri)) {
                activity?.contentResolver?.notifyChange(CameraUtil.imageUri, null)
                // This may be null, and that null then reaches scanFile and
                // checkImageDimensionCoroutine unchanged.
                val cameraImage: File? = withContext(Dispatchers.IO) { readImageFileCoroutine() }
                // Registering the path with the media scanner lets gallery apps list the new
                // photo; the completion callback ignores its result.
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf<String?>(cameraImage?.absolutePath),
                    null,
                ) { path: String?, uri: Uri? -> }

                var imageHash: String
                try {
                    imageHash = MobilistenUtil.Checksum.calculateMD5(CameraUtil.imageUri)
                    val messageTime = TimeUtil.getServerTime()
                    // These holders let the IO block pass both the processed file and its length
                    // back to this scope.
                    val image = Ref.ObjectRef<File?>()
                    val imageSize = Ref.LongRef()
                    withContext(Dispatchers.IO) {
                        checkImageDimensionCoroutine(
                            image = image,
                            file = cameraImage,
                            imageName = cameraImage?.name,
                            messageTime = messageTime,
                            imageSize = imageSize,
                        )
                    }

                    // The limit is in bytes, because imageSize comes from File.length(): 3,000,000
                    // bytes passes, 60,000,000 goes to the else branch. A null processed image
                    // gives 0, which passes.
                    if (imageSize.element < 50000000L) {
                        // With no chat, or a chat whose status is 7 or 6, the photo is not
                        // uploaded here; the share-file question goes out instead and the send
                        // button is reset.
                        when {
                            chat == null -> {
                                sendQuestion(getString(R.string.share_file_question), R.string.share_file_question)
                                updateSendButton(false)
                                setupViews()
                            }

                            chat?.status == 7 -> {
                                sendMessage(getString(R.string.share_file_question), R.string.share_file_question)
                                updateSendButton(false)
                                setupViews()
                            }

                            chat?.status == 6 -> {
                                sendMessage(
                                    getString(R.string.share_file_question),
                                    R.string.share_file_question,
                                )
                                updateSendButton(false)
                                setupViews()
                            }

                            else -> {
                                setupViews()
                                // The same messageTime also built the processed image's name in
                                // checkImageDimensionCoroutine, so the file name and the message
                                // share one timestamp.
                                uploadFile(
                                    file = image.element,
                                    messageType = "image/jpg",
                                    fileSize = imageSize.element,
                                    fileName = cameraImage?.name,
                                    messageTime = messageTime,
                                )
                            }
                        }
                    } else {
                        // Only the processed copy is deleted; the original capture at cameraImage
                        // stays on disk.
                        image.element?.delete()
                        Toast.makeText(ZohoLiveChat.getApplicationManager()?.getApplicationContext(), R.string.file_too_large, Toast.LENGTH_SHORT).show()
                    }
                } catch (e1: Exception) {
                    // Failures in the checksum, time lookup, processing or upload are logged and
                    // swallowed, with no message to the user.
                    LiveChatUtil.log(e1)
                }
            }
        }

        // Storage permission result: open the file picker
        301 -> {
            // The fragment may be detached by the time the result arrives, and the chooser needs
            // an activity to start from.
            if (NullChecks.isNotNull(activity)) {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                // Any MIME type is allowed, and CATEGORY_OPENABLE limits results to content that
                // can be opened as a stream, as openUriStream later needs.
                intent.type = "*/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                try {
                    activity?.startActivityForResult(
                        Intent.createChooser(
                            intent,
                            "Select a File to Upload",
                        ),
                        0,
                    )
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(
                        activity,
                        "Please install a File Manager.",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }

        // Camera permission result
        302 -> {
            // Runtime permissions begin above LOLLIPOP_MR1, so the grant is only checked from API
            // 23 on.
            if (NullChecks.isNotNull(activity) && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                ContextCompat.checkSelfPermission(
                    requireActivity(),
                    "android.permission.CAMERA",
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                takePicture()
            } else if (!shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
                PermissionUtil.onPermissionDenied("android.permission.CAMERA")
            }
        }
    }
}
