package lv.zenvavex.pikavesti

import android.content.Context
import android.net.Uri
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lv.zenvavex.pikavesti.history.MessageDao
import lv.zenvavex.pikavesti.history.MessageEntity
import lv.zenvavex.pikavesti.net.BlobUpload
import lv.zenvavex.pikavesti.net.MailboxApi
import org.json.JSONObject

class MessageRepository(
    private val context: Context,
    private val api: MailboxApi,
    private val crypto: CryptoManager,
    private val pins: KeyPinStore,
    private val messages: MessageDao,
    private val groups: GroupDao,
    val me: String,
) {
    private val attachments = Attachments(context, crypto.cacheDir())

    companion object

    /** Nosūta vienu šifrētu ielādi katram grupas loceklim (bez pašam).
     *  Kļūda vienam loceklim netraucē pārējiem. */
    private suspend fun fanOut(recipients: List<String>, payload: String) {
        // The sender is skipped. With no other members nothing is sent, yet the caller still sets
        // status 1.
        recipients.filter { it != me }.forEach { to ->
            try {
                sendEncrypted(to, payload)
            } catch (t: Throwable) {
                Log.w("Pikavesti", "ryhmalevitys epaonnistui ($to): ${t.message}")
            }
        }
    }

    /** Grupas ziņa. Vēstures ieraksts ar peer=grupas id. */
    suspend fun sendGroupText(groupId: String, text: String): Unit = withContext(Dispatchers.IO) {
        // The same id goes into the history row and the payload's "id" field, and updateStatus
        // finds the row by it.
        val msgId = UUID.randomUUID().toString()
        val recipients = messages.members(groupId)
        messages.insert(
            MessageEntity(
                peer = groupId, outgoing = true, body = text,
                status = 0, msgId = msgId, from = me,
            )
        )
        val json = JSONObject()
            .put("t", "grp_msg").put("g", groupId).put("id", msgId)
            .put("from", me).put("body", text).toString()
        fanOut(recipients, json)
        messages.updateStatus(msgId, 1)
    }

    /** Grupas attēls. Blobu augšupielādē VIENREIZ, un visi locekļi saņem to pašu
     *  blob id, atslēgu un iv. */
    suspend fun sendGroupImage(groupId: String, uri: Uri): Unit = withContext(Dispatchers.IO) {
        val msgId = UUID.randomUUID().toString()
        val recipients = messages.members(groupId)
        val out = attachments.prepareImage(uri)
        // The row is inserted before any blob is uploaded, so a failed insert only has to remove
        // the prepared local file.
        try {
            messages.insert(
                MessageEntity(
                    peer = groupId, outgoing = true, body = "",
                    kind = 1, attachmentPath = out.localPath,
                    status = 0, msgId = msgId, from = me,
                )
            )
        } catch (insertError: Exception) {
            // Ievietošana neizdevās pirms augšupielādes — izdzēš sagatavoto lokālo failu.
            try { java.io.File(out.localPath).delete() } catch (_: Throwable) { }
            throw insertError
        }
        // This runs only after the history row exists. If the upload throws, the row stays at
        // status 0 and no member is sent anything.
        val blobId = api.uploadBlob(BlobUpload(blob = out.blobB64)).blobId
        val json = JSONObject()
            .put("t", "grp_img").put("g", groupId).put("id", msgId).put("from", me)
            .put("blob", blobId).put("key", out.key).put("iv", out.iv).toString()
        fanOut(recipients, json)
        // Status becomes 1 once the fan-out loop ends, even if every member failed, because fanOut
        // catches each member's error.
        messages.updateStatus(msgId, 1)
    }

}
