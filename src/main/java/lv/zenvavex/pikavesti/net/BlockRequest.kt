/*
 * Request body shared by the block and unblock calls, carrying ts, nonce and sig.
 */
package lv.zenvavex.pikavesti.net

data class BlockRequest(val user: String, val peer: String, val ts: Long, val nonce: String, val sig: String)
