/*
 * Immutable value pairing a username with a token, plus timestamp, nonce and signature fields.
 */
package lv.zenvavex.pikavesti.net

data class TokenRequest(
    val username: String,
    val fcmToken: String,
    val ts: Long,
    val nonce: String,
    val sig: String
)
