/*
 * Pairs a pre-key id with its key string, as listed in UploadBundle.
 */
package lv.zenvavex.pikavesti.crypto

data class UploadPreKey(
    val id: Int,
    val key: String
)
