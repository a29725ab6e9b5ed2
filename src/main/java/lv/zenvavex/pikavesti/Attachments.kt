package lv.zenvavex.pikavesti

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Attachments: images are downscaled and re-encoded as JPEG, files are read with
 * a size cap; each is encrypted with a fresh AES-256-GCM key and only the
 * ciphertext blob is sent. A plaintext copy is kept in the per-user directory.
 *
 * Decoding the source bitmap into a Bitmap drops EXIF (GPS/ICC/maker notes), so
 * the re-encoded JPEG carries no original metadata.
 */
class Attachments(private val ctx: android.content.Context, storageId: String) {

    /** Per-user attachment directory. */
    private val dir: File = File(ctx.filesDir, "users/$storageId").also {
        if (!it.exists()) check(it.mkdirs()) { "liitehakemistoa ei voitu luoda" }
        check(it.isDirectory) { "liitehakemiston polku ei ole hakemisto" }
    }

    data class Outgoing(
        val blobB64: String,
        val key: String,
        val iv: String,
        val localPath: String,
        val size: Int,
    )

    data class OutgoingFile(
        val blobB64: String,
        val key: String,
        val iv: String,
        val localPath: String,
        val name: String,
        val size: Int,
    )

    /** Compress one image and produce ciphertext + per-file key. */
    fun prepareImage(uri: Uri): Outgoing {
        val jpeg = downscale(uri, maxDim = MAX_DIM, quality = QUALITY)
        val outFile = File(dir, "img_${UUID.randomUUID()}.jpg")
        outFile.writeBytes(jpeg)

        /**
         * Each attachment gets a fresh key. The IV is left for the cipher to generate and is read
         * back from cipher.iv after init.
         */
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        val blob = cipher.doFinal(jpeg)
        /**
         * size is the plaintext JPEG length, not the ciphertext length.
         */
        return Outgoing(b64(blob), b64(key), b64(cipher.iv), outFile.path, jpeg.size)
    }

    /** Estimates the plaintext size from the base64 length and rejects oversized blobs. */
    private fun checkIncomingSize(blobB64: String) {
        // Every 4 base64 characters carry 3 bytes, so a 4,000,000-character blob counts as
        // 3,000,000 bytes. This runs before any decoding, so an oversized blob is never buffered.
        val estimated = blobB64.length / 4 * 3
        check(estimated <= MAX_INCOMING_BYTES) {
            "saapuva liite liian suuri (${estimated / 1024 / 1024} MB) — hylatty"
        }
    }

    /** Decrypt a received image blob and save it locally. Returns the file path. */
    fun saveImage(blobB64: String, keyB64: String, ivB64: String): String {
        checkIncomingSize(blobB64)
        val blob = unb64(blobB64)
        val key = unb64(keyB64)
        val iv = unb64(ivB64)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length matches the default used when encrypting. doFinal throws if the
        // blob, key or IV is altered, and nothing is written in that case.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // Decryption comes before the write, so a failed blob leaves no file behind.
        val jpeg = cipher.doFinal(blob)
        val outFile = File(dir, "img_${UUID.randomUUID()}.jpg")
        outFile.writeBytes(jpeg)
        return outFile.path
    }

    /**
     * Any file, sent as encrypted ciphertext. The input is read with a size cap,
     * and blocked extensions are refused (incoming ones too, in saveFile).
     */
    fun prepareFile(uri: Uri): OutgoingFile {
        val name = queryName(uri) ?: "tiedosto"
        // The name is checked before anything is read or stored.
        if (isBlockedType(name)) {
            throw IllegalStateException("tämän tyyppisiä tiedostoja ei voi lähettää turvallisuussyistä")
        }
        val raw = ctx.contentResolver.openInputStream(uri)?.use { readBounded(it, MAX_FILE_BYTES) }
            ?: throw IllegalStateException("tiedostoa ei voitu lukea")

        val outFile = File(dir, "file_${UUID.randomUUID()}_${sanitize(name)}")
        outFile.writeBytes(raw)

        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        val blob = cipher.doFinal(raw)
        return OutgoingFile(b64(blob), b64(key), b64(cipher.iv), outFile.path, name, raw.size)
    }

    fun saveFile(blobB64: String, keyB64: String, ivB64: String, name: String): String {
        if (isBlockedType(name)) {
            error("saapuva tiedostotyyppi estetty turvallisuussyistä: $name")
        }
        checkIncomingSize(blobB64)
        val blob = unb64(blobB64)
        val key = unb64(keyB64)
        val iv = unb64(ivB64)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val raw = cipher.doFinal(blob)
        val outFile = File(dir, "file_${UUID.randomUUID()}_${sanitize(name)}")
        outFile.writeBytes(raw)
        return outFile.path
    }

    private fun queryName(uri: Uri): String? {
        val cursor = ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        cursor?.use {
            // A cursor with no row or no column yields null, and the caller then uses a default
            // name.
            if (it.moveToFirst() && it.columnCount > 0) return it.getString(0)
        }
        return null
    }

    /**
     * Removes path separators and all other unusual characters, so the name stays flat inside dir.
     * The random prefix keeps equal names from colliding.
     */
    private fun sanitize(name: String) = name.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80)

    /** Bounded read: never buffer an unknown-size input unbounded. */
    private fun readBounded(input: java.io.InputStream, maxBytes: Int): ByteArray {
        // The buffer starts small rather than at the cap and grows only as data arrives.
        val out = ByteArrayOutputStream(minOf(maxBytes, 64 * 1024))
        val buf = ByteArray(16 * 1024)
        var total = 0
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            // Exactly maxBytes is still accepted. The check runs before the write, so the buffer
            // never grows past the cap.
            check(total <= maxBytes) {
                "tiedosto liian suuri (max ${maxBytes / 1024 / 1024} Mt)"
            }
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    private fun downscale(uri: Uri, maxDim: Int, quality: Int): ByteArray {
        // Cap the SOURCE bytes before full-decode: a multi-hundred-MB image would
        // otherwise OOM the process. Bounded read; non-images just fail below.
        val src = ctx.contentResolver.openInputStream(uri)?.use {
            readBounded(it, MAX_SOURCE_IMAGE_BYTES)
        } ?: error("kuvaa ei voitu lukea")

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(src, 0, src.size, bounds)
        // A bounds-only decode returns no bitmap. Width and height stay non-positive when the
        // bytes are not an image.
        check(bounds.outWidth > 0 && bounds.outHeight > 0) { "kuvaa ei voitu lukea" }

        var sample = 1
        val biggest = maxOf(bounds.outWidth, bounds.outHeight)
        // Picks the largest power-of-two sample that still keeps the decode at or above maxDim.
        // For a 5000 px side and maxDim 1280, 5000/2 = 2500 > 1280 gives sample 2, and 5000/4 =
        // 1250 stops the loop.
        while (biggest / (sample * 2) > maxDim) sample *= 2

        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        var bmp: Bitmap = BitmapFactory.decodeByteArray(src, 0, src.size, decodeOpts)
            ?: error("kuvaa ei voitu dekoodata")
        // Exact scaling after sampling: a 2500x1875 decode gives scale 0.512, so the result is
        // 1280x960. Images already within maxDim are left unscaled.
        val scale = maxDim.toFloat() / maxOf(bmp.width, bmp.height)
        if (scale < 1f) {
            val nw = (bmp.width * scale).toInt()
            val nh = (bmp.height * scale).toInt()
            val scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true)
            bmp.recycle()
            bmp = scaled
        }

        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
        bmp.recycle()
        return out.toByteArray()
    }

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun unb64(s: String) = Base64.decode(s, Base64.NO_WRAP)

    companion object {
        const val MAX_DIM = 1280
        const val QUALITY = 80
        const val MAX_SOURCE_IMAGE_BYTES = 40 * 1024 * 1024 // never decode a bigger source
        const val MAX_FILE_BYTES = 8 * 1024 * 1024          // generic file size cap
        // Cap for incoming blobs, checked against the base64-estimated plaintext size.
        const val MAX_INCOMING_BYTES = 10 * 1024 * 1024  // 8 MB file + slack

        private val BLOCKED_EXT = setOf(
            "apk", "exe", "sh", "bat", "cmd", "com", "scr", "msi", "dex", "so",
            "dll", "jar", "bin", "app", "deb", "run", "ps1", "vbs", "js", "elf",
        )
        // Comparison ignores case, so "APK" is also blocked. A name with no dot gives "", which is
        // never blocked. For "a.tar.gz" only "gz" is checked.
        fun isBlockedType(name: String): Boolean =
            name.substringAfterLast('.', "").lowercase() in BLOCKED_EXT
    }
}
