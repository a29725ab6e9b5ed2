/*
 * Signed payload that carries a username and a list of numeric ids, with a timestamp, nonce and
 * signature.
 */
package lv.zenvavex.pikavesti.net

data class AckRequest(
    val username: String,
    val ids: List<Long>,
    val ts: Long,
    val nonce: String,
    val sig: String
)
