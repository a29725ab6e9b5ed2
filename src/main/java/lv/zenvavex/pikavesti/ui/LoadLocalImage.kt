package lv.zenvavex.pikavesti.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Attempts to decode an image from a local file path. Returns null on failure. */
internal suspend fun loadLocalImage(path: String): ImageBitmap? = withContext(Dispatchers.IO) {
    // runCatching turns any decode exception into null, matching a null decode result for callers.
    runCatching { decodeBounded(path, 2048)?.asImageBitmap() }.getOrNull()
}

/**
 * Decodes the file at [path] with the power-of-two sampling Attachments.downscale uses, then scales
 * it so the longer side is at most [maxDim]. Null when the file is not an image.
 */
internal fun decodeBounded(path: String, maxDim: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

    var sample = 1
    val biggest = maxOf(bounds.outWidth, bounds.outHeight)
    while (biggest / (sample * 2) > maxDim) sample *= 2

    val bmp = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: return null
    val scale = maxDim.toFloat() / maxOf(bmp.width, bmp.height)
    if (scale >= 1f) return bmp
    val scaled = Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
    bmp.recycle()
    return scaled
}
