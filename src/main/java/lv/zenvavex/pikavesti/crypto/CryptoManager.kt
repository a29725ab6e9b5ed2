package lv.zenvavex.pikavesti.crypto

import android.util.Base64
import java.security.SecureRandom
import lv.zenvavex.pikavesti.net.RemoteBundle
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.whispersystems.libsignal.IdentityKey
import org.whispersystems.libsignal.IdentityKeyPair
import org.whispersystems.libsignal.SessionBuilder
import org.whispersystems.libsignal.SessionCipher
import org.whispersystems.libsignal.SignalProtocolAddress
import org.whispersystems.libsignal.ecc.Curve
import org.whispersystems.libsignal.fingerprint.NumericFingerprintGenerator
import org.whispersystems.libsignal.protocol.CiphertextMessage
import org.whispersystems.libsignal.protocol.PreKeySignalMessage
import org.whispersystems.libsignal.protocol.SignalMessage
import org.whispersystems.libsignal.state.PreKeyBundle
import org.whispersystems.libsignal.util.KeyHelper

/**
 * Pikavēsts Signal-protokola -- mūsu SignalProtocolStore samontēts libsignal
 * SessionBuilder un SessionCipher priekšā.
 *
 * Atbildība:
 *   1. Pirmās palaišanas uzstādīšana -- uzģenerē identitātes atslēgu, pirmo
 *      signed pre-key un pirmos 100 vienreiz-lietojamos pre-kopu.
 *   2. Vēlāk uzģenerē vairāk pre-kopu.
 *   3. Šifrē izejošus un atšifrē ienākošus ziņu ķermeņus uz katru sarunas biedru.
 *   4. Uztur Ed25519 tiliavatu atslēgas parakstu.
 */
class CryptoManager(private val store: SignalDbStore) {

    companion object {
        const val SIGNED_PREKEY_ID = 1
    }

    private fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun unb64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)

    /**
     * Izsauc vienu reizi palaišanas secībā pēc datu bāzes atvēršanas.
     * Idempotents.
     */
    fun installIfNeeded() {
        // Read before the identity is created below, so it stays false on a fresh install and the
        // account-key check can tell a fresh install from an identity left without its account
        // key.
        val haveIdentity = store.hasIdentity()
        if (!haveIdentity) {
            val identity: IdentityKeyPair = KeyHelper.generateIdentityKeyPair()
            val regId = KeyHelper.generateRegistrationId(false)
            store.saveOwnIdentity(identity, regId)
        }
        if (!store.containsSignedPreKey(SIGNED_PREKEY_ID)) {
            val signed = KeyHelper.generateSignedPreKey(store.getIdentityKeyPair(), SIGNED_PREKEY_ID)
            store.storeSignedPreKey(signed.id, signed)
        }
        // Zero means no one-time pre-keys are stored, and the first batch gets IDs 1 to 100. Once
        // any exist, this step is skipped.
        if (store.maxPreKeyId() == 0) {
            val firstBatch = KeyHelper.generatePreKeys(1, 100)
            for (pk in firstBatch) store.storePreKey(pk.id, pk)
        }
        if (!store.hasAccountKey()) {
            // Tīru instalāciju atpazīt pēc tā, ka identitātes VĒL nav --
            // ja identitāte jau eksistē bet tiliavatslēga nav, stāvoklis ir bojāts
            // un mēs to nelabojam klusībā, mēs šeit apstājamies skaļi.
            if (haveIdentity) {
                throw IllegalStateException(
                    "identiteetti on olemassa mutta tiliavain puuttuu -- osittain " +
                    "korruptoitunut tila, ei korjata hiljaa"
                )
            }
            val gen = Ed25519KeyPairGenerator()
            gen.init(Ed25519KeyGenerationParameters(SecureRandom()))
            val kp = gen.generateKeyPair()
            val priv = (kp.private as Ed25519PrivateKeyParameters).encoded
            store.saveAccountKey(priv)
        }
    }

    /** Base64 tiliavatu publiskā daļa šai ierīcei. */
    fun accountPublicKeyB64(): String {
        val priv = store.accountKeyPriv() ?: error("ei tiliavainta")
        // The second argument is the offset into priv. The public key is derived from the stored
        // private key on each call, not stored.
        val pub = Ed25519PrivateKeyParameters(priv, 0).generatePublicKey().encoded
        return b64(pub)
    }

    /** Paraksta ziņas UTF-8 baitus un atgriež Base64 parakstu. */
    fun signAccount(message: String): String {
        val priv = store.accountKeyPriv() ?: error("ei tiliavainta")
        val signer = Ed25519Signer()
        signer.init(true, Ed25519PrivateKeyParameters(priv, 0))
        // Kotlin's toByteArray() defaults to UTF-8, so a verifier must check the same UTF-8 bytes.
        val msgBytes = message.toByteArray()
        signer.update(msgBytes, 0, msgBytes.size)
        val sig = signer.generateSignature()
        return b64(sig)
    }

    /** Atgriež UploadBundle šai ierīcei publicēšanai serverī. */
    fun buildUploadBundle(username: String): UploadBundle {
        val identity = store.getIdentityKeyPair()
        val signed = store.loadSignedPreKey(SIGNED_PREKEY_ID)
        val allPks = store.allPreKeyRecords().map {
            UploadPreKey(it.id, b64(it.keyPair.publicKey.serialize()))
        }
        return UploadBundle(
            username,
            store.getLocalRegistrationId(),
            b64(identity.publicKey.serialize()),
            signed.id,
            b64(signed.keyPair.publicKey.serialize()),
            b64(signed.signature),
            allPks,
            accountPublicKeyB64(),
        )
    }

    /** Lielākais lokāli glabātais pre-key ID. */
    fun localMaxPreKeyId(): Int = store.maxPreKeyId()

    /** Ģenerē vēl [count] pre-kopu sākot ar ID [startId]. Uzglābj. */
    fun generateMorePreKeys(startId: Int, count: Int): List<UploadPreKey> {
        // For example, startId 101 and count 50 gives IDs 101 to 150. Each key is stored before
        // its public half is returned.
        val fresh = KeyHelper.generatePreKeys(startId, count)
        return fresh.map { store.storePreKey(it.id, it); UploadPreKey(it.id, b64(it.keyPair.publicKey.serialize())) }
    }

    /**
     * Atgriež vietēji glabātas vienreiz-lietojamās pre-kopus ar `id >= startId`,
     * kārtotas augošā secībā.
     */
    fun existingPreKeysFrom(startId: Int): List<UploadPreKey> =
        store.allPreKeyRecords()
            .filter { it.id >= startId }
            .sortedBy { it.id }
            .map { UploadPreKey(it.id, b64(it.keyPair.publicKey.serialize())) }

    /** Vai šī ar peer uz doto adresi jau ir saglabāta sesija. */
    fun hasSession(address: SignalProtocolAddress): Boolean =
        store.containsSession(address)

    /**
     * Izveido sesiju ar peer, izmantojot lejupielādēto pre-key saišķi.
     */
    fun establishSession(address: SignalProtocolAddress, remote: RemoteBundle) {
        val bundle = PreKeyBundle(
            remote.registrationId,
            remote.deviceId,
            remote.preKeyId ?: 0,
            remote.preKey?.let { Curve.decodePoint(unb64(it), 0) },
            remote.signedPreKeyId,
            Curve.decodePoint(unb64(remote.signedPreKey), 0),
            unb64(remote.signedPreKeySignature),
            IdentityKey(unb64(remote.identityKey), 0),
        )
        // libsignal SessionBuilder prasa apvienoto SignalProtocolStore; mūsu
        // SignalDbStore to ievieš.
        val builder = SessionBuilder(
            store,
            address,
        )
        // process() checks the signed pre-key signature against the remote identity key and throws
        // if the check fails or the store does not trust the identity.
        builder.process(bundle)
    }

    /** Šifrē plaintext baitus šai peer. Atgriež (type, base64 ciphertext). */
    fun encrypt(address: SignalProtocolAddress, plaintext: ByteArray): Envelope {
        val cipher = SessionCipher(store, address)
        // Until the peer replies, libsignal returns a PreKeySignalMessage. The type travels with
        // the body so decrypt() picks the right parser.
        val out: CiphertextMessage = cipher.encrypt(plaintext)
        return Envelope(
            type = out.type,
            body = b64(out.serialize()),
        )
    }

    /** Atšifrē ienākošu paketi; jebkurš tips, kas nav PREKEY_TYPE, tiek lasīts kā SignalMessage. */
    fun decrypt(address: SignalProtocolAddress, type: Int, body: String): ByteArray {
        val cipher = SessionCipher(store, address)
        val raw = unb64(body)
        return if (type == CiphertextMessage.PREKEY_TYPE) {
            // Decrypting a pre-key message sets up the session on the receiving side and removes
            // the used one-time pre-key from the store.
            cipher.decrypt(PreKeySignalMessage(raw))
        } else {
            cipher.decrypt(SignalMessage(raw))
        }
    }

    /**
     * Drošības numurs -- ciparu virkne, kā Signal.
     * Aprēķina no abu pušu identitātes atslēgām; vienāda abām.
     * Atgriež null, ja peer identitāte vēl nav zināma.
     */
    fun safetyNumber(me: String, peer: String): String? {
        // Device ID 1 must match the address the peer's identity was saved under, or the lookup
        // returns null.
        val peerAddress = SignalProtocolAddress(peer, 1)
        val remoteIdentity = store.getIdentity(peerAddress) ?: return null
        val ownIdentity = store.getIdentityKeyPair().publicKey
        // Both sides must use the same iteration count and version 0 to get the same digits.
        val fp = NumericFingerprintGenerator(5200)
        val gen = fp.createFor(
            0,
            me.toByteArray(),
            listOf(ownIdentity),
            peer.toByteArray(),
            listOf(remoteIdentity),
        )
        return gen.displayableFingerprint.displayText
    }

    /** Vai glabātā [peer] identitātes atslēga ir mainījusies. */
    suspend fun peerIdentityChanged(peer: String): Boolean = store.identityChanged(peer)

    /** "Esmu apstiprinājis drošības numuru" -- notīra izmaiņu brīdinājumu šim peer. */
    suspend fun acknowledgePeerIdentity(peer: String) {
        store.clearIdentityChanged(peer)
    }
}
