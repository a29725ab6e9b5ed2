/*
 * Immutable value holding one message's addressing, type and body, plus timestamp, nonce and
 * signature fields.
 */
package lv.zenvavex.pikavesti.net

data class SendRequest(
    val from: String,
    val to: String,
    val type: Int,
    val body: String,
    val ts: Long,
    val nonce: String,
    val sig: String
)
