/*
 * Wraps the admin endpoints of MailboxApi so each call is signed with the account key held by
 * CryptoManager. Every call switches to Dispatchers.IO and stamps the request with the current
 * time in whole seconds. Read calls sign a short pipe-joined string with no nonce. Delete calls
 * sign a newline-joined canonical form that includes a random UUID nonce and a SHA-256 digest of
 * what is being deleted. The same timestamp and nonce are then sent in the request body.
 */
package lv.zenvavex.pikavesti

import android.util.Base64
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lv.zenvavex.pikavesti.crypto.CryptoManager
import lv.zenvavex.pikavesti.net.AdminBlockEntry
import lv.zenvavex.pikavesti.net.AdminDeleteBlockRequest
import lv.zenvavex.pikavesti.net.AdminDeleteUserRequest
import lv.zenvavex.pikavesti.net.AdminMailboxStats
import lv.zenvavex.pikavesti.net.AdminUserInfo
import lv.zenvavex.pikavesti.net.MailboxApi

class AdminRepository(
    private val me: String,
    private val api: MailboxApi,
    private val crypto: CryptoManager,
) {
    /**
     * Produces lowercase hex, two characters per byte; masking with 0xff stops a negative byte
     * such as -1 from formatting as "ffffffff" instead of "ff".
     */
    private fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Fields go one per line in the order action, Base64 of me, content parts, ts, nonce, so one
     * content part gives five lines. NO_WRAP Base64 keeps any newline in me from adding a line.
     */
    private fun canonicalSigned(action: String, contentParts: List<String>, ts: Long, nonce: String): String =
        (
            listOf(action, Base64.encodeToString(me.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)) +
                contentParts + listOf(ts.toString(), nonce)
            ).joinToString("\n")

    /**
     * Signs "action|me|ts" with ts in seconds, for example "admin_users|<me>|1700000000".
     */
    private fun signRead(action: String): Pair<Long, String> {
        val ts = System.currentTimeMillis() / 1000
        return ts to crypto.signAccount("$action|$me|$ts")
    }

    suspend fun users(): List<AdminUserInfo> = withContext(Dispatchers.IO) {
        val (ts, sig) = signRead("admin_users")
        api.adminUsers(me, ts, sig).users
    }

    suspend fun mailboxStats(): AdminMailboxStats = withContext(Dispatchers.IO) {
        val (ts, sig) = signRead("admin_mailbox_stats")
        api.adminMailboxStats(me, ts, sig)
    }

    suspend fun blocks(): List<AdminBlockEntry> = withContext(Dispatchers.IO) {
        val (ts, sig) = signRead("admin_blocks")
        api.adminBlocks(me, ts, sig).blocks
    }

    /**
     * The target goes in the body as plain text, but the signature covers only its SHA-256 hex.
     */
    suspend fun deleteUser(target: String): Unit = withContext(Dispatchers.IO) {
        val ts = System.currentTimeMillis() / 1000
        val nonce = UUID.randomUUID().toString()
        val sig = crypto.signAccount(
            canonicalSigned("admin_delete_user", listOf(sha256Hex(target)), ts, nonce),
        )
        api.adminDeleteUser(
            AdminDeleteUserRequest(
                user = me,
                target = target,
                ts = ts,
                nonce = nonce,
                sig = sig,
            ),
        )
    }

    /**
     * Owner and peer are hashed together as one "owner|peer" string, so the signed content has a
     * single part.
     */
    suspend fun deleteBlock(owner: String, peer: String): Unit = withContext(Dispatchers.IO) {
        val ts = System.currentTimeMillis() / 1000
        val nonce = UUID.randomUUID().toString()
        // The hashed pair must match the owner and peer sent below.
        val sig = crypto.signAccount(
            canonicalSigned("admin_delete_block", listOf(sha256Hex("$owner|$peer")), ts, nonce),
        )
        api.adminDeleteBlock(
            AdminDeleteBlockRequest(
                user = me,
                owner = owner,
                peer = peer,
                ts = ts,
                nonce = nonce,
                sig = sig,
            ),
        )
    }
}
