package lv.zenvavex.pikavesti.net

/**
 * Signed admin/delete-block payload. The admin removes a single block entry
 * (`owner` no longer blocks `peer`).
 */
data class AdminDeleteBlockRequest(
    val user: String,
    val owner: String,
    val peer: String,
    val ts: Long,
    val nonce: String,
    val sig: String
)
