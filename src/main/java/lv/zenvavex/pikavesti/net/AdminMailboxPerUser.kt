/*
 * Pairs a username with its pending count; AdminMailboxStats lists these in perUser.
 */
package lv.zenvavex.pikavesti.net

data class AdminMailboxPerUser(
    val username: String,
    val pending: Int
)
