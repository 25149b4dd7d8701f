@file:JvmName("ImageLoaderKt")

package images

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.signature.ObjectKey
import common.UiUtils

/** Loads [url] into [imageView], cropped to fill it, with corners of [radius] dp. */
fun loadImage(imageView: ImageView, url: String?, radius: Float) {
    loadImage(imageView, url, null, false, true, null, null, null, radius)
}

/** Same as [loadImage] with a rounded crop: the cards' images. */
fun loadRoundedImage(imageView: ImageView, url: String?, radius: Float) {
    loadImage(imageView, url, null, false, true, null, null, null, radius)
}

/**
 * Loads [model] (a URL, a File, a Uri, ...) into [imageView] through Glide.
 * [thumbnail] is shown while it loads, [circular] crops to a circle, [centerCrop] fills the view,
 * [listener] hears the result, [placeholder] shows before and on failure, [key] identifies the
 * image in Glide's caches (e.g. a profile id) and [radius] (dp) rounds the corners.
 */
@JvmOverloads
fun loadImage(
    imageView: ImageView,
    model: Any?,
    thumbnail: Any?,
    circular: Boolean,
    centerCrop: Boolean,
    listener: RequestListener<Drawable>?,
    placeholder: Drawable?,
    key: String?,
    radius: Float? = null
) {
    var request = Glide.with(imageView).load(model)
    if (thumbnail != null) request = request.thumbnail(Glide.with(imageView).load(thumbnail))
    if (placeholder != null) request = request.placeholder(placeholder).error(placeholder)
    if (key != null) request = request.signature(ObjectKey(key))
    if (listener != null) request = request.listener(listener)
    request = when {
        circular -> request.transform(CircleCrop())
        radius != null && radius > 0 && centerCrop -> request.transform(CenterCrop(), RoundedCorners(UiUtils.dpToPx(radius)))
        radius != null && radius > 0 -> request.transform(RoundedCorners(UiUtils.dpToPx(radius)))
        centerCrop -> request.transform(CenterCrop())
        else -> request
    }
    request.into(imageView)
}
