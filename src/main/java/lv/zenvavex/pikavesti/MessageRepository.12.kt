package lv.zenvavex.pikavesti

import android.util.Log
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lv.zenvavex.pikavesti.crypto.CryptoManager
import lv.zenvavex.pikavesti.net.AddPreKeysRequest
import lv.zenvavex.pikavesti.net.MailboxApi

class MessageRepository(
    private val me: String,
    private val api: MailboxApi,
    private val crypto: CryptoManager,
) {

    /** Ryhmän tiedot. */
    data class GroupInfo(val groupId: String, val name: String, val createdBy: String)

    /** Chat-näkymän viesti. */
    data class ChatMessage(
        val id: Long,
        val fromMe: Boolean,
        val text: String,
        val ts: Long,
        val status: Int,
        val type: Int,
        val imagePath: String?,
        val fileName: String?,
        val senderName: String? = null,
    )

    /** Keskustelulistan rivi: vastapuoli ja viimeisin viesti. */
    data class Conversation(
        val peer: String,
        val lastText: String,
        val lastType: Int,
        val lastFileName: String?,
        val lastFromMe: Boolean,
        val ts: Long,
    )

    /** Täydentää palvelimen esiavainpoolin, jos siinä on alle 5 avainta. */
    private suspend fun replenishPreKeysIfNeeded() = withContext(Dispatchers.IO) {
        val info = api.poolInfo(me)
        if (info.count >= 5) return@withContext
        val localMaxPreKeyId = crypto.localMaxPreKeyId()
        // Jos paikallisesti on jo avaimia palvelimen seuraavasta id:stä alkaen, lähetetään ne uudelleen.
        val toGenerate = if (localMaxPreKeyId >= info.nextId) {
            crypto.existingPreKeysFrom(info.nextId)
        } else {
            // Numbering starts past both the server's next id and the highest local id, so no id
            // is issued twice. Example: with 3 keys on the server, 17 are made, refilling the pool
            // to 20.
            crypto.generateMorePreKeys(maxOf(info.nextId, localMaxPreKeyId + 1), 20 - info.count)
        }
        /**
         * Stops before signing and sending, and keeps first() in the log from throwing on an empty
         * list.
         */
        if (toGenerate.isEmpty()) return@withContext

        /**
         * Seconds, not milliseconds.
         */
        val ts = System.currentTimeMillis() / 1000
        val nonce = UUID.randomUUID().toString()
        /**
         * The signature covers a hash of the whole key list plus the timestamp and nonce, so any
         * changed key breaks it.
         */
        val canonical = canonicalSigned(
            "addprekeys", me, listOf(sha256Hex(canonicalPreKeys(toGenerate))), ts, nonce,
        )
        api.addPreKeys(
            AddPreKeysRequest(me, toGenerate, ts, nonce, crypto.signAccount(canonical)),
        )
        Log.i("Pikavesti", "taydennettiin ${toGenerate.size} prekeyta (alkaen id ${toGenerate.first().id})")
    }

    private fun Throwable.rethrow(): Nothing = throw this

    /** Saapuneen sanoman käsittelyn lopputulos. */
    private data class PayloadResult(
        val visible: Boolean,
        val blobToDelete: String? = null,
        val receiptTo: String? = null,
        val receiptMsgId: String? = null,
    )

    companion object
}
