/*
 * Decrypts an incoming message body for the given Signal address using the repository's crypto,
 * then returns the resulting bytes decoded as UTF-8 text.
 */
package lv.zenvavex.pikavesti

import lv.zenvavex.pikavesti.net.Incoming

import org.whispersystems.libsignal.SignalProtocolAddress

/**
 * Atšifrē ienākošo ziņu; atgriež plaintekstu.
 */
internal class PlainTextDecryptor(private val repository: MessageRepository, private val addr: SignalProtocolAddress, private val incoming: Incoming) {
    suspend operator fun invoke(): String {
        val pt = repository.crypto.decrypt(addr, incoming.type, incoming.body)
        // String(bytes, charset) replaces invalid UTF-8 sequences instead of throwing.
        return String(pt, Charsets.UTF_8)
    }
}
