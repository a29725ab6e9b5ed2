package lv.zenvavex.pikavesti.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Attempts to decode an image from a local file path. Returns null on failure. */
internal suspend fun loadLocalImage(path: String): ImageBitmap? = withContext(Dispatchers.IO) {
    // runCatching turns any decode exception into null, matching a null decode result for callers.
    runCatching { decodeBounded(path, 2048)?.asImageBitmap() }.getOrNull()
}
