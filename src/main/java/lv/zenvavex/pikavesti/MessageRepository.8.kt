package lv.zenvavex.pikavesti

import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import lv.zenvavex.pikavesti.crypto.CryptoManager
import lv.zenvavex.pikavesti.net.AckRequest
import lv.zenvavex.pikavesti.net.BlobId
import lv.zenvavex.pikavesti.net.MailboxApi
import org.whispersystems.libsignal.SignalProtocolAddress

class MessageRepository(
    internal val me: String,
    private val api: MailboxApi,
    internal val crypto: CryptoManager
) {

    companion object {
        /**
         * Also companion-level, so only one poll runs at a time across all instances, not just
         * within this repository.
         */
        private val pollMutex = Mutex()
        /**
         * Kept in the companion, so failure counts survive between polls and are shared by every
         * repository instance. An entry is removed once its envelope is acked.
         */
        private val decryptAttempts = ConcurrentHashMap<Long, Int>()
    }

    // --- Poll: hae, pura, kuittaa, poista palvelimelta ---

    /** Palauttaa NAKYVINA (ei-control) viestien maaran.
     *
     *  pollMutex: pollaukset eivat aja rinnakkain.
     *
     *  Jokainen viesti puretaan erikseen, joten yhden viestin virhe ei kaada muita.
     *  Viesti, jonka purku epaonnistuu liian monta kertaa, kuitataan pois palvelimelta. */
    suspend fun pollOnce(): Int = pollMutex.withLock { withContext(Dispatchers.IO) {
        // Seconds since epoch. The same value is signed and sent with the poll.
        val ts = System.currentTimeMillis() / 1000
        val sig = crypto.signAccount("poll|$me|$ts")
        val incoming = api.poll(me, ts, sig)
        if (incoming.isEmpty()) return@withContext 0

        val ackIds = mutableListOf<Long>()
        val blobsToDelete = mutableListOf<String>()
        val receipts = mutableListOf<Pair<String, String>>() // (lahettaja, msgId) -> toimituskuittaus
        var visible = 0
        for (env in incoming) {
            val outcome = runCatching {
                val addr = SignalProtocolAddress(env.from, 1)
                // Purku lahettajakohtaisen lukon alla.
                val payload = withPeerLock(env.from) { crypto.decrypt(addr, env) }
                handlePayload(env.from, payload)
            }
            outcome.onSuccess { r ->
                if (r.visible) visible++
                r.blobToDelete?.let { blobsToDelete += it }
                if (r.receiptTo != null && r.receiptMsgId != null) receipts += r.receiptTo to r.receiptMsgId
                ackIds += env.id
                decryptAttempts.remove(env.id)
            }.onFailure { e ->
                val tries = (decryptAttempts[env.id] ?: 0) + 1
                decryptAttempts[env.id] = tries
                Log.w("Pikavesti", "purku epaonnistui id=${env.id} (yritys $tries): ${e.message}")
                if (tries >= 5) {
                    // Liian monta epaonnistunutta yritysta: kuitataan pois palvelimelta.
                    ackIds += env.id
                    decryptAttempts.remove(env.id)
                }
            }
        }
        if (ackIds.isNotEmpty()) {
            val ats = System.currentTimeMillis() / 1000
            val anonce = UUID.randomUUID().toString()
            // The signature covers a hash of the canonical ack id list, the seconds timestamp and
            // a fresh nonce.
            val acanon = canonicalSigned("ack", me, listOf(sha256Hex(canonicalIds(ackIds))), ats, anonce)
            api.ack(AckRequest(me, ackIds, ats, anonce, crypto.signAccount(acanon)))
        }
        // Liitteiden poistot vasta kuittauksen jalkeen; virheet ohitetaan.
        for (blobId in blobsToDelete) runCatching { api.deleteBlob(BlobId(blobId)) }
        // Toimituskuittaukset vasta kun viestit on kuitattu palvelimelta.
        for ((who, msgId) in receipts) sendReceiptFor(who, msgId)
        visible
    } }.also {
        // Keskeneraisten liitelatausten uusi yritys; virhe vain lokitetaan.
        runCatching { retryPendingAttachments() }.onFailure {
            Log.w("Pikavesti", "liitteiden uudelleenyritys epaonnistui: ${it.message}")
        }
    }

}
