/*
 * Signed payload that carries a user's batch of UploadPreKey entries, with a timestamp, nonce and
 * signature.
 */
package lv.zenvavex.pikavesti.net

import lv.zenvavex.pikavesti.crypto.UploadPreKey

data class AddPreKeysRequest(
    val username: String,
    val preKeys: List<UploadPreKey>,
    val ts: Long,
    val nonce: String,
    val sig: String
)
