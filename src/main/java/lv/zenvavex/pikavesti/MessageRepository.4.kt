package lv.zenvavex.pikavesti

import android.net.Uri
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lv.zenvavex.pikavesti.crypto.CryptoManager
import lv.zenvavex.pikavesti.history.MessageDao
import lv.zenvavex.pikavesti.history.MessageEntity
import lv.zenvavex.pikavesti.net.BlobUpload
import lv.zenvavex.pikavesti.net.MailboxApi
import org.json.JSONObject

class MessageRepository(
    private val me: String,
    private val api: MailboxApi,
    private val crypto: CryptoManager,
    private val messages: MessageDao,
    private val attachments: Attachments,
) {

    companion object

    suspend fun sendGroupFile(groupId: String, uri: Uri): Unit = withContext(Dispatchers.IO) {
        // The same id is used for the stored row and the payload, so updateStatus finds this row.
        val msgId = UUID.randomUUID().toString()
        val members = messages.members(groupId)
        // Prepare the encrypted local copy first, then record the local sent row
        // pointing to that copy before any upload.
        val prepared = attachments.prepareFile(uri)
        try {
            messages.insert(
                MessageEntity(
                    groupId = groupId, outgoing = true, text = "",
                    status = 0, attachmentKind = 2,
                    attachmentUri = prepared.localPath, attachmentFileName = prepared.name,
                    msgId = msgId, senderDevice = me,
                )
            )
        } catch (e: Exception) {
            // The row was not stored, so drop the local copy again.
            runCatching { java.io.File(prepared.localPath).delete() }
            // The caller still gets the failure after the cleanup.
            throw e
        }
        // Upload the encrypted blob, then send its id and key to every member.
        val blobId = api.uploadBlob(BlobUpload(prepared.blobB64)).blobId
        val payload = JSONObject().put("t", "grp_file").put("g", groupId)
            .put("id", msgId).put("from", me).put("blob", blobId).put("key", prepared.key)
            .put("iv", prepared.iv).put("name", prepared.name).toString()
        fanOut(members, payload)
        // The status becomes 1 only after every member was sent to. If the upload or fan-out
        // throws, the row stays at 0 and keeps its local copy.
        messages.updateStatus(msgId, 1)
    }

    suspend fun deleteConversation(peer: String): Unit = withContext(Dispatchers.IO) {
        messages.attachmentPaths(peer).forEach {
            // Each file is handled separately so one failure doesn't skip the rest.
            runCatching {
                java.io.File(it).delete()
            }
        }
        // The files are deleted first because their paths come from the peer's rows, which
        // clearPeer removes. A file that fails to delete does not stop the rows being cleared.
        messages.clearPeer(peer)
    }

    suspend fun register(): Unit = withContext(Dispatchers.IO) {
        crypto.installIfNeeded()
        // Unix time in seconds.
        val ts = System.currentTimeMillis() / 1000
        val nonce = UUID.randomUUID().toString()
        val upload = crypto.buildUploadBundle(me)
        // The order of these hashes is part of the signed content.
        val contentHashes = listOf(
            sha256Hex(upload.identityKey),         // identitātes atslēgu
            sha256Hex(upload.signedPreKey),        // signēto preatslēgu
            sha256Hex(canonicalPreKeys(upload.preKeys)), // preatslēgu komplektu
            sha256Hex(upload.accountKey),          // konta atslēgu
        )
        val signature = crypto.signAccount(
            canonicalSigned("register", me, contentHashes, ts, nonce),
        )
        // The copy carries the same ts and nonce that were signed, so the signature matches the
        // sent fields.
        api.register(upload.copy(timestamp = ts, nonce = nonce, signature = signature))
    }

    suspend fun registerFcmToken(token: String): Unit = withContext(Dispatchers.IO) {
        val ts = System.currentTimeMillis() / 1000
        val nonce = UUID.randomUUID().toString()
        api.registerToken(
            lv.zenvavex.pikavesti.net.TokenRequest(me, token, ts, nonce, crypto.signAccount(
                canonicalSigned("token", me, listOf(sha256Hex(token)), ts, nonce)
            ))
        )
    }

}
