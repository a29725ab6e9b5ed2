package lv.zenvavex.pikavesti

import android.util.Log
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import lv.zenvavex.pikavesti.crypto.CryptoManager
import lv.zenvavex.pikavesti.history.BlockedEntity
import lv.zenvavex.pikavesti.history.MessageDao
import lv.zenvavex.pikavesti.net.BlockRequest
import lv.zenvavex.pikavesti.net.MailboxApi

class MessageRepository(
    private val me: String,
    private val api: MailboxApi,
    private val crypto: CryptoManager,
    private val messages: MessageDao,
    private val attachments: Attachments,
) {
    /**
     * Mutex and counters here are shared by every repository instance, not held per instance.
     */
    companion object {
        const val MIN_PREKEYS = 5
        const val TARGET_PREKEYS = 20
        private const val ATTACHMENT_RETRY_BATCH = 5
        /**
         * There are eight backoff delays, one for each of the eight allowed retries.
         */
        private const val MAX_ATTACHMENT_RETRIES = 8
        // Aiztures starp pielikumu atkārtotajiem mēģinājumiem (ms).
        private val ATTACHMENT_RETRY_BACKOFF_MS = longArrayOf(
            5000L, 15000L, 60000L, 300000L, 900000L, 1800000L, 3600000L, 21600000L
        )
        // Neļauj vienlaikus palaist vairākus poll.
        private val pollMutex = Mutex()
        // Dešifrēšanas mēģinājumi katrai ziņai.
        private val decryptAttempts = ConcurrentHashMap<Long, Int>()
        private const val MAX_DECRYPT_ATTEMPTS = 5
    }

    private val peerMutexes = ConcurrentHashMap<String, Mutex>()
    private val attachmentRetryMutex = Mutex()

    /**
     * Lokālā sarakstes vēsture ar peer.
     */
    fun history(peer: String): Flow<List<ChatMessage>> =
        messages.forPeer(peer).map { rows -> rows.map { it.toChatMessage() } }

    /**
     * Dzēš ziņu un tās pielikuma failu.
     */
    suspend fun deleteMessage(id: Long) {
        withContext(Dispatchers.IO) {
            // The path is read before the row is deleted, since it is lost afterwards. A failed
            // file delete is ignored and the row is still removed.
            messages.attachmentPathById(id)?.let { runCatching { File(it).delete() } }
            messages.deleteById(id)
        }
    }

    fun conversations(): Flow<List<Conversation>> =
        messages.conversations().map { rows -> rows.map { it.toConversation() } }

    /**
     * Bloķētie lietotāji.
     */
    fun blocked(): Flow<List<String>> = messages.blockedFlow()

    /**
     * Bloķē lokāli uzreiz, pēc tam sinhronizē ar serveri parakstītu pieprasījumu ar nonce.
     */
    suspend fun block(peer: String): Result<Unit> = withContext(Dispatchers.IO) {
        // The local block is written before the server call, so it stays in force even if sync
        // fails. Sync errors are logged and returned as a failed Result, not thrown.
        messages.block(BlockedEntity(peer))
        runCatching {
            // Epoch seconds, e.g. 1700000000123 ms becomes 1700000000.
            val ts = System.currentTimeMillis() / 1000
            // A fresh nonce per request makes two otherwise identical signed requests differ.
            val nonce = UUID.randomUUID().toString()
            // The signature covers the SHA-256 hex of the peer, not the raw peer sent in the
            // request.
            val content = canonicalSigned("block", me, listOf(sha256Hex(peer)), ts, nonce)
            api.blockUser(BlockRequest(me, peer, ts, nonce, crypto.signAccount(content)))
            Unit
        }.onFailure { e ->
            Log.w("Pikavesti", "eston synkronointi palvelimelle epaonnistui: ${e.message}")
        }
    }

    suspend fun unblock(peer: String): Result<Unit> = withContext(Dispatchers.IO) {
        // As in block, local state changes first and the server sync may fail independently.
        messages.unblock(peer)
        runCatching {
            val ts = System.currentTimeMillis() / 1000
            val nonce = UUID.randomUUID().toString()
            val content = canonicalSigned("unblock", me, listOf(sha256Hex(peer)), ts, nonce)
            api.unblockUser(BlockRequest(me, peer, ts, nonce, crypto.signAccount(content)))
            Unit
        }.onFailure { e ->
            Log.w("Pikavesti", "eston poiston synkronointi epaonnistui: ${e.message}")
        }
    }

    /* -------------------------- grupas -------------------------- */

    fun groups(): Flow<List<GroupInfo>> =
        messages.groupsFlow().map { rows -> rows.map { it.toGroupInfo() } }

    fun groupMembers(groupId: String): Flow<List<String>> = messages.membersFlow(groupId)
}
