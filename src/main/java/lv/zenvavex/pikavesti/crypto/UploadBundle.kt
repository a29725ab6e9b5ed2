/*
 * Groups a username, registration id, identity key, signed pre-key and pre-key list into one
 * value; accountKey, ts, nonce and sig default to empty or zero.
 */
package lv.zenvavex.pikavesti.crypto

data class UploadBundle(
    val username: String,
    val registrationId: Int,
    val identityKey: String,
    val signedPreKeyId: Int,
    val signedPreKey: String,
    val signedPreKeySignature: String,
    val preKeys: List<UploadPreKey>,
    val accountKey: String = "",
    val ts: Long = 0L,
    val nonce: String = "",
    val sig: String = ""
)
