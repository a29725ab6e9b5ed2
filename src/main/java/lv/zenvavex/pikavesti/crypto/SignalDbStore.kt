/*
 * Backs libsignal's protocol and sender-key store interfaces with the Room DAO, turning records
 * into bytes with serialize and back through the record constructors. Sessions, trusted identities
 * and sender keys are keyed by the "name:deviceId" string from key, and queries over all sessions
 * of a name use an escaped LIKE prefix. Identity trust takes two steps: saveIdentity records a
 * warning when a stored key changes, and sending to that name is refused while the warning exists.
 * saveOwnIdentity must run before the identity getters, or they throw.
 */
package lv.zenvavex.pikavesti.crypto

import kotlinx.coroutines.runBlocking
import org.whispersystems.libsignal.IdentityKey
import org.whispersystems.libsignal.IdentityKeyPair
import org.whispersystems.libsignal.InvalidKeyIdException
import org.whispersystems.libsignal.SignalProtocolAddress
import org.whispersystems.libsignal.groups.SenderKeyName
import org.whispersystems.libsignal.groups.state.SenderKeyRecord
import org.whispersystems.libsignal.groups.state.SenderKeyStore
import org.whispersystems.libsignal.state.IdentityKeyStore
import org.whispersystems.libsignal.state.PreKeyRecord
import org.whispersystems.libsignal.state.SessionRecord
import org.whispersystems.libsignal.state.SignalProtocolStore
import org.whispersystems.libsignal.state.SignedPreKeyRecord

class SignalDbStore(private val dao: SignalDao) : SignalProtocolStore, SenderKeyStore {

    // Identitāte
    override fun getIdentityKeyPair(): IdentityKeyPair {
        val own = dao.ownIdentity() ?: error("identityta ei ole asennettu")
        return IdentityKeyPair(own.identityKeyPair)
    }

    override fun getLocalRegistrationId(): Int =
        dao.ownIdentity()?.registrationId ?: error("registrationId puuttuu")

    // Remote identity pārbaude — saņemšanai katrs identity key tiek pieņemts, sūtīšanai tikai
    // pirmreiz redzēts vai saglabātais, kamēr par to nav brīdinājuma (to noņem
    // acknowledgePeerIdentity).
    // saveIdentity saglabā atslēgu un atgriež true, ja pēc pirmreizējas
    // uzticēšanās tā mainījusies (tad tiek saglabāts arī brīdinājums).
    override fun isTrustedIdentity(
        address: SignalProtocolAddress,
        identityKey: IdentityKey,
        direction: IdentityKeyStore.Direction,
    ): Boolean = direction == IdentityKeyStore.Direction.RECEIVING ||
        dao.trusted(key(address))?.identityKey.let {
            // Precedence makes this a || (b && c): with no stored key, sending is allowed; with
            // one, it must match byte for byte and the name must have no warning. runBlocking
            // bridges the suspend query into this blocking callback. Example: stored A, offered A
            // with a warning present gives false; offered B gives false either way.
            it == null || it.contentEquals(identityKey.serialize()) && !runBlocking { identityChanged(address.name) }
        }

    /**
     * Returns false on first sight because prev is null; for prev A and new B it writes a warning
     * under the bare name, covering every device of that name, then overwrites the trusted key
     * with B and returns true.
     */
    override fun saveIdentity(address: SignalProtocolAddress, identityKey: IdentityKey): Boolean {
        val prev = dao.trusted(key(address))?.identityKey
        val changed = prev != null && !prev.contentEquals(identityKey.serialize())
        // mainīta identitāte tiek pārrakstīta, bet par to paliek brīdinājums
        if (changed) dao.putIdentityWarning(IdentityWarningEntity(address.name))
        dao.putTrusted(TrustedIdentity(key(address), identityKey.serialize()))
        return changed
    }

    /**
     * Rebuilds the key from the stored bytes starting at offset 0; null when nothing was saved.
     */
    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? =
        dao.trusted(key(address))?.let { IdentityKey(it.identityKey, 0) }

    // PreKeys
    override fun loadPreKey(preKeyId: Int): PreKeyRecord =
        dao.prekey(preKeyId)?.let { PreKeyRecord(it.record) }
            ?: throw InvalidKeyIdException("ei prekeyta $preKeyId")

    override fun storePreKey(preKeyId: Int, record: PreKeyRecord) =
        dao.putPrekey(PreKeyEntity(preKeyId, record.serialize()))

    override fun containsPreKey(preKeyId: Int): Boolean = dao.prekey(preKeyId) != null

    override fun removePreKey(preKeyId: Int) = dao.deletePrekey(preKeyId)

    // Signed PreKeys
    override fun loadSignedPreKey(signedPreKeyId: Int): SignedPreKeyRecord =
        dao.signedPrekey(signedPreKeyId)?.let { SignedPreKeyRecord(it.record) }
            ?: throw InvalidKeyIdException("ei signed prekeyta")

    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> =
        dao.allSignedPrekeys().map { SignedPreKeyRecord(it.record) }

    override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) =
        dao.putSignedPrekey(SignedPreKeyEntity(signedPreKeyId, record.serialize()))

    override fun containsSignedPreKey(signedPreKeyId: Int): Boolean = dao.signedPrekey(signedPreKeyId) != null

    override fun removeSignedPreKey(signedPreKeyId: Int) = dao.deleteSignedPrekey(signedPreKeyId)

    // Sessions
    override fun loadSession(address: SignalProtocolAddress): SessionRecord =
        dao.session(key(address))?.let { SessionRecord(it.record) } ?: SessionRecord()

    /**
     * Lists the device ids that have a session for the name, parsed from the text after the colon,
     * leaving out device 1; rows "a_b:1" and "a_b:3" give [3].
     */
    override fun getSubDeviceSessions(name: String): List<Int> =
        dao.sessionAddresses("${escapeLike(name)}:%")
            .mapNotNull { it.substringAfter(":").toIntOrNull() }
            .filter { it != 1 }

    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) =
        dao.putSession(SessionEntity(key(address), record.serialize()))

    override fun containsSession(address: SignalProtocolAddress): Boolean =
        dao.session(key(address))?.let {
            // A stored row counts only when its current state has a sender chain, so a row holding
            // an empty record still reports false.
            SessionRecord(it.record).sessionState.hasSenderChain()
        } ?: false

    override fun deleteSession(address: SignalProtocolAddress) =
        dao.deleteSession(key(address))

    override fun deleteAllSessions(name: String) =
        dao.deleteSessions("${escapeLike(name)}:%")

    // SenderKeys (grupām)
    override fun storeSenderKey(senderKeyName: SenderKeyName, record: SenderKeyRecord) {
        dao.putSenderKey(
            SenderKeyEntity(
                senderKeyName.groupId,
                key(senderKeyName.sender),
                record.serialize(),
            )
        )
    }

    /**
     * A missing row yields an empty SenderKeyRecord instead of null, as loadSession does for
     * sessions.
     */
    override fun loadSenderKey(senderKeyName: SenderKeyName): SenderKeyRecord {
        val row = dao.senderKey(senderKeyName.groupId, key(senderKeyName.sender))
        return row?.let { SenderKeyRecord(it.record) } ?: SenderKeyRecord()
    }

    // palīgmetodes
    fun hasIdentity(): Boolean = dao.ownIdentity() != null

    /**
     * Always writes id 0, so a second call replaces the existing identity and registration id.
     */
    fun saveOwnIdentity(pair: IdentityKeyPair, registrationId: Int) =
        dao.putOwnIdentity(OwnIdentity(0, pair.serialize(), registrationId))

    /**
     * Gives 0 when no prekeys are stored.
     */
    fun maxPreKeyId(): Int = dao.maxPrekeyId()

    // Konta privātā atslēga
    fun hasAccountKey(): Boolean = dao.accountKey() != null

    /**
     * Also stored under id 0, so a later call replaces the earlier key.
     */
    fun saveAccountKey(priv: ByteArray) = dao.putAccountKey(AccountKeyEntity(0, priv))

    fun accountKeyPriv(): ByteArray? = dao.accountKey()?.privateKey

    /** Vai šim kontaktam identitātes atslēga mainījusies pēc pirmreizējas uzticēšanās. */
    suspend fun identityChanged(peer: String): Boolean = dao.hasIdentityWarning(peer)

    /** Noņem brīdinājumu par mainījušos identitātes atslēgu. */
    suspend fun clearIdentityChanged(peer: String) = dao.deleteIdentityWarning(peer)

    /**
     * Deserializes every stored prekey record, in the order the DAO returns them.
     */
    fun allPreKeyRecords(): List<PreKeyRecord> = dao.allPrekeys().map { PreKeyRecord(it.record) }
}
