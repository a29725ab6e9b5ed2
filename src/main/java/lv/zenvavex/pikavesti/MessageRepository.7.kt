package lv.zenvavex.pikavesti

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import lv.zenvavex.pikavesti.crypto.CryptoManager
import lv.zenvavex.pikavesti.history.MessageDao
import lv.zenvavex.pikavesti.net.MailboxApi
import org.whispersystems.libsignal.SignalProtocolAddress

class MessageRepository(
    ctx: Context,
    private val api: MailboxApi,
    private val me: String,
) {
    private val crypto = CryptoManager(ctx)
    private val messages: MessageDao = MessageDatabase.get(ctx).messageDao()

    // Viens loks katram peer, lai operacijas ar vienu peer neiet paralelli.
    private val peerMutexes = ConcurrentHashMap<String, Mutex>()

    private suspend fun <T> withPeerLock(peer: String, block: suspend () -> T): T {
        // computeIfAbsent is atomic, so concurrent callers for the same peer get the same Mutex.
        // Entries are never removed.
        val mutex = peerMutexes.computeIfAbsent(peer) { Mutex() }
        mutex.withLock { return block() }
    }

    private suspend fun ensureSession(addr: SignalProtocolAddress, toUser: String) {
        // A bundle is fetched only when no session exists yet.
        if (crypto.hasSession(addr)) return
        val bundle = api.fetchBundle(toUser)
        crypto.establishSession(addr, bundle)
    }

    suspend fun safetyNumber(peer: String): String =
        withContext(Dispatchers.IO) { crypto.safetyNumber(me, peer) }


    /** Vai peer identitates atslega ir mainijusies. */
    suspend fun peerIdentityChanged(peer: String): Boolean {
        return crypto.peerIdentityChanged(peer)
    }

    /** Apstiprina mainito identitati. */
    suspend fun acknowledgePeerIdentity(peer: String) {
        crypto.acknowledgePeerIdentity(peer)
    }

    /** Darbina aptaujas ciklu, lidz korutine tiek atcelta. */
    suspend fun pollLoop(intervalMs: Long = 3_000) {
        // Startejot atiestata iestregusos zinojumus.
        try { messages.resetStuckMessages() } catch (t: Throwable) {
            // A cleanup failure is logged and polling still starts.
            android.util.Log.e("Pikavesti", "jumiviestien siivous epaonnistui", t)
        }
        var cycle = 0
        while (true) {
            // A failed poll is swallowed so the loop keeps running; it ends only when the
            // coroutine is cancelled.
            runCatching { pollOnce() }
            // Ik pec 20 cikliem papildina prekey atslegas.
            if (cycle++ % 20 == 0) {
                runCatching { replenishPreKeysIfNeeded() }
            }
            delay(intervalMs)
        }
    }

    companion object
}
