package lv.zenvavex.pikavesti

import android.net.Uri
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lv.zenvavex.pikavesti.crypto.CryptoManager
import lv.zenvavex.pikavesti.crypto.UploadPreKey
import lv.zenvavex.pikavesti.history.MessageDao
import lv.zenvavex.pikavesti.history.MessageEntity
import lv.zenvavex.pikavesti.net.BlobUpload
import lv.zenvavex.pikavesti.net.MailboxApi
import lv.zenvavex.pikavesti.net.SendRequest
import org.json.JSONObject
import org.whispersystems.libsignal.SignalProtocolAddress

/**
 * Sends files and end-to-end encrypted messages, and builds the canonical strings
 * that are signed for mailbox requests.
 */
class MessageRepository(
    private val me: String,
    private val api: MailboxApi,
    private val crypto: CryptoManager,
    private val messages: MessageDao,
    private val attachments: Attachments,
) {

    companion object

    /** Uploads the prepared file as a blob and sends the blob reference, key and IV to [toUser]. */
    suspend fun sendFile(toUser: String, uri: Uri): Unit = withContext(Dispatchers.IO) {
        val msgId = UUID.randomUUID().toString()
        val prepared = attachments.prepareFile(uri)
        try {
            // Record the outgoing message before uploading; drop the prepared file if that fails.
            messages.insert(
                MessageEntity(
                    uuid = msgId,
                    peerUsername = toUser,
                    outgoing = true,
                    text = "",
                    status = 0,
                    kind = 2,
                    filePath = prepared.localPath,
                    fileName = prepared.name,
                )
            )
        } catch (e: Exception) {
            // Delete failures are swallowed so that the insert's exception is the one rethrown,
            // and no prepared file is left without a message row.
            runCatching { File(prepared.localPath).delete() }
            throw e
        }
        try {
            val blob = api.uploadBlob(BlobUpload(prepared.blobB64)).blobId
            val payload = JSONObject()
                .put("t", "file")
                .put("id", msgId)
                .put("blob", blob)
                .put("key", prepared.key)
                .put("iv", prepared.iv)
                .put("name", prepared.name)
                .toString()
            sendEncrypted(toUser, payload)
            messages.updateStatus(msgId, 1)
        } catch (e: Exception) {
            // Any failure from upload through send marks the row as status 3 before rethrowing.
            // Status 1 is only set after the send returns.
            messages.updateStatus(msgId, 3)
            throw e
        }
    }

    /** Encrypt [payload] for [toUser] (establishing a session first if needed), then send it. */
    private suspend fun sendEncrypted(toUser: String, payload: String) {
        val addr = SignalProtocolAddress(toUser, 1)
        // Session setup and encryption run under the per-peer lock.
        val env = withPeerLock(toUser) {
            ensureSession(addr, toUser)
            crypto.encrypt(addr, payload.toByteArray())
        }
        val ts = System.currentTimeMillis() / 1000
        val nonce = UUID.randomUUID().toString()
        // The signature must cover the same ts and nonce that go into the request below.
        val canonical = canonicalSend(me, toUser, env.type, env.body, ts, nonce)
        api.send(
            SendRequest(
                from = me,
                to = toUser,
                type = env.type,
                body = env.body,
                timestamp = ts,
                nonce = nonce,
                sig = crypto.signAccount(canonical),
            )
        )
    }

    // -- Canonical signing strings. --

    private fun canonicalSend(from: String, to: String, type: Int, body: String, ts: Long, nonce: String): String {
        // Usernames are Base64-encoded so a newline inside one cannot shift the newline-separated
        // fields of the signed string.
        val f = b64(from)
        val t = b64(to)
        // Only the body's SHA-256 is signed, which keeps the canonical string a fixed size
        // whatever the body length.
        val bodyHash = sha256Hex(body)
        return listOf("send", f, t, type.toString(), bodyHash, ts.toString(), nonce).joinToString("\n")
    }

    private fun sha256Hex(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // Lowercase hex, two digits per byte, gives 64 characters for SHA-256.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun canonicalSigned(
        action: String,
        username: String,
        contentParts: List<String>,
        ts: Long,
        nonce: String,
    ): String {
        val u = b64(username)
        // Unlike the username, content parts are joined without encoding.
        return (listOf(action, u) + contentParts + listOf(ts.toString(), nonce)).joinToString("\n")
    }

    /**
     * Sorting by id makes the signed string independent of list order.
     */
    private fun canonicalPreKeys(preKeys: List<UploadPreKey>): String =
        preKeys.sortedBy { it.id }.joinToString("\n") { "${it.id}:${it.key}" }

    /**
     * Sorting keeps the string independent of input order. Duplicate ids are kept.
     */
    private fun canonicalIds(ids: List<Long>): String =
        ids.sorted().joinToString(",")

    private fun b64(value: String): String =
        Base64.encodeToString(value.toByteArray(), Base64.NO_WRAP)
}
