package lv.zenvavex.pikavesti

import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lv.zenvavex.pikavesti.crypto.CryptoManager
import lv.zenvavex.pikavesti.history.MessageDao
import lv.zenvavex.pikavesti.history.MessageEntity
import lv.zenvavex.pikavesti.net.BlobUpload
import lv.zenvavex.pikavesti.net.MailboxApi
import lv.zenvavex.pikavesti.net.TokenRequest
import org.json.JSONObject

class MessageRepository(
    internal val me: String,
    private val api: MailboxApi,
    internal val crypto: CryptoManager,
    internal val messages: MessageDao,
    private val attachments: Attachments,
) {

    companion object

    /** Clear this account's stored FCM token by registering a signed empty token. */
    suspend fun clearFcmToken(): Unit = withContext(Dispatchers.IO) {
        // Seconds, not milliseconds; the same ts goes into both the signed string and the request.
        val ts = System.currentTimeMillis() / 1000L
        val nonce = UUID.randomUUID().toString()
        // The signature covers the hash of the empty token sent below, so the two must change
        // together.
        val fcmHash = sha256Hex("")
        val canonical = canonicalSigned("token", me, listOf(fcmHash), ts, nonce)
        api.registerToken(
            TokenRequest(me, "", ts, nonce, crypto.signAccount(canonical))
        )
    }



    /** Send a text message. Inserts locally, sends it, then marks it sent (or failed on error). */
    suspend fun sendText(toUser: String, text: String): Unit = withContext(Dispatchers.IO) {
        // This id is both the local row key and the payload "id", linking the stored row to the
        // sent message.
        val clientId = UUID.randomUUID().toString()
        // Optimistic local insert.
        messages.insert(
            MessageEntity(
                clientId = clientId, peer = toUser, outgoing = true,
                text = text, status = 0, kind = 0
            )
        )
        try {
            val payload = JSONObject()
                .put("t", "msg").put("id", clientId).put("body", text).toString()
            sendEncrypted(toUser, payload)
            messages.updateStatus(clientId, 1)
        } catch (e: Exception) {
            // Status is 0 on insert, 1 after sending, 3 on any failure; rethrowing lets the caller
            // report it while the row stays failed.
            messages.updateStatus(clientId, 3)
            throw e
        }
    }

    /** Send an image: prepare the encrypted attachment, upload the blob, then send a small
     *  descriptor message containing the blob id + key + iv. */
    suspend fun sendImage(toUser: String, uri: android.net.Uri): Unit = withContext(Dispatchers.IO) {
        val clientId = UUID.randomUUID().toString()
        val prepared = attachments.prepareImage(uri)
        try {
            // Record the outgoing image locally with its path.
            messages.insert(
                MessageEntity(
                    clientId = clientId, peer = toUser, outgoing = true,
                    text = "", status = 0, kind = 1,
                    attachmentPath = prepared.localPath
                )
            )
        } catch (e: Exception) {
            // No row refers to the file yet; runCatching stops a delete error from hiding the
            // original exception.
            runCatching { File(prepared.localPath).delete() }
            throw e
        }
        // From here the file belongs to the row and is kept even if sending fails.
        try {
            val blobId = api.uploadBlob(BlobUpload(prepared.blobB64)).blobId
            val payload = JSONObject()
                .put("t", "img").put("id", clientId)
                .put("blob", blobId)
                .put("key", prepared.key).put("iv", prepared.iv)
                .toString()
            sendEncrypted(toUser, payload)
            messages.updateStatus(clientId, 1)
        } catch (e: Exception) {
            messages.updateStatus(clientId, 3)
            throw e
        }
    }

}
