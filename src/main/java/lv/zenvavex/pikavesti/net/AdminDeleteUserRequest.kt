package lv.zenvavex.pikavesti.net

/**
 * Signed admin/delete-user payload. `target` is the username to remove.
 */
data class AdminDeleteUserRequest(
    val user: String,
    val target: String,
    val ts: Long,
    val nonce: String,
    val sig: String
)
