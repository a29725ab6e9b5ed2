package lv.zenvavex.pikavesti

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import lv.zenvavex.pikavesti.history.MessageDao
import lv.zenvavex.pikavesti.net.BlobId
import lv.zenvavex.pikavesti.net.MailboxApi

class MessageRepository(
    private val api: MailboxApi,
    private val state: LocalState,
    private val crypto: Crypto,
    internal val messages: MessageDao,
    internal val outbox: OutboxDao,
    private val serverBrowser: ServerBrowser,
    private val settings: SettingsStore,
    private val push: PushSync,
    private val groups: GroupDao,
    private val attachments: Attachments,
) {

    /** Sarjallistaa liitteen haun ja purun. */
    private val attachmentRetryMutex = Mutex()



    /**
     * Liitteen uudelleenyritys: käy läpi liitteet, joiden haku epäonnistui
     * ja joita yrittää vielä — hakee blobin, purkaa ja tallentaa paikalliseksi.
     * Onnistuminen merkitsee viestin liitteen valmiiksi. Sarjallistetaan
     * [attachmentRetryMutex]:llä.
     */
    private suspend fun retryPendingAttachments() = attachmentRetryMutex.withLock {
        // The lock spans the whole pass, so overlapping calls cannot download or save the same
        // attachment twice.
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            // One timestamp serves the whole batch: both the due check and every rescheduled retry
            // time are measured from it.
            for (m in messages.pendingAttachments(now, 8, 5)) {
                // Rows lacking a blob id, key or IV are skipped and not rescheduled here.
                val blob = m.blobId ?: continue
                val key = m.attachmentKey ?: continue
                val iv = m.attachmentIv ?: continue
                // Download and save errors both reach onFailure, so a failing attachment is
                // rescheduled and the loop continues. On success the row is completed first, and a
                // failed blob delete does not undo that.
                runCatching { api.downloadBlob(blob) }
                    .mapCatching { dl ->
                        // Tyyppi 1 = kuva
                        if (m.type == 1) {
                            attachments.saveImage(dl.blob, key, iv)
                        } else {
                            attachments.saveFile(
                                dl.blob, key, iv, m.fileName ?: "tiedosto"
                            )
                        }
                    }
                    .onSuccess { local ->
                        messages.completeAttachment(m.id, local)
                        // Onnistui — siivoa blob palvelimelta.
                        runCatching { api.deleteBlob(BlobId(blob)) }
                        // Liite vihdoin onnistui → lyö kuittaus sisällöstä.
                        sendReceiptFor(m.peer, m.msgId)
                        Log.i("Pikavesti", "liitteen uudelleenyritys onnistui id=${m.id}")
                    }
                    .onFailure { e ->
                        val attempt = m.attachmentAttempts + 1
                        // The stored attempt count picks the delay, and past the table's end the
                        // last entry repeats. With three entries, counts 2, 3 and 4 all use the
                        // third.
                        val backoff = ATTACHMENT_RETRY_BACKOFF_MS
                            .getOrElse(m.attachmentAttempts) { ATTACHMENT_RETRY_BACKOFF_MS.last() }
                        messages.markAttachmentRetry(m.id, now + backoff)
                        Log.w("Pikavesti", "liitteen uudelleenyritys epaonnistui id=${m.id} (yritys $attempt): ${e.message}")
                    }
            }
        }
    }

    companion object
}
