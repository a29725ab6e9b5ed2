/*
 * Declares the Room queries behind the Signal state store: each table gets an upsert that replaces
 * any row with the same key, plus lookups and deletes by key. Own identity and account key each
 * live in a single row with id 0. Session addresses can be matched with LIKE patterns whose
 * wildcards are escaped with a backslash, and only the identity-warning lookup and delete are
 * suspend functions.
 */
package lv.zenvavex.pikavesti.crypto

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SignalDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun putOwnIdentity(row: OwnIdentity)
    /**
     * Returns null until putOwnIdentity has stored a row with id 0.
     */
    @Query("SELECT * FROM own_identity WHERE id = 0") fun ownIdentity(): OwnIdentity?

    @Insert(onConflict = OnConflictStrategy.REPLACE) fun putSession(row: SessionEntity)
    @Query("SELECT * FROM sessions WHERE address = :addr") fun session(addr: String): SessionEntity?
    @Query("SELECT address FROM sessions WHERE address LIKE :prefix ESCAPE '\\'")
    fun sessionAddresses(prefix: String): List<String>
    @Query("DELETE FROM sessions WHERE address = :addr") fun deleteSession(addr: String)
    /**
     * Removes every session whose address matches the pattern; "a\_b:%" matches a_b:1 and a_b:7
     * but not axb:1, because the escaped underscore is no longer a wildcard.
     */
    @Query("DELETE FROM sessions WHERE address LIKE :prefix ESCAPE '\\'") fun deleteSessions(prefix: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE) fun putPrekey(row: PreKeyEntity)
    @Query("SELECT * FROM prekeys WHERE keyId = :id") fun prekey(id: Int): PreKeyEntity?
    @Query("SELECT * FROM prekeys") fun allPrekeys(): List<PreKeyEntity>
    @Query("DELETE FROM prekeys WHERE keyId = :id") fun deletePrekey(id: Int)
    /**
     * Yields 0 on an empty table, because MAX gives NULL there.
     */
    @Query("SELECT IFNULL(MAX(keyId), 0) FROM prekeys") fun maxPrekeyId(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE) fun putSignedPrekey(row: SignedPreKeyEntity)
    @Query("SELECT * FROM signed_prekeys WHERE keyId = :id") fun signedPrekey(id: Int): SignedPreKeyEntity?
    @Query("SELECT * FROM signed_prekeys") fun allSignedPrekeys(): List<SignedPreKeyEntity>
    @Query("DELETE FROM signed_prekeys WHERE keyId = :id") fun deleteSignedPrekey(id: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE) fun putSenderKey(row: SenderKeyEntity)
    @Query("SELECT * FROM sender_keys WHERE groupId = :groupId AND sender = :sender")
    fun senderKey(groupId: String, sender: String): SenderKeyEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE) fun putAccountKey(row: AccountKeyEntity)
    @Query("SELECT * FROM account_key WHERE id = 0") fun accountKey(): AccountKeyEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE) fun putIdentityWarning(row: IdentityWarningEntity)
    /**
     * EXISTS gives 1 or 0, which Room returns as true or false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM identity_warnings WHERE peer = :peer)")
    suspend fun hasIdentityWarning(peer: String): Boolean
    @Query("DELETE FROM identity_warnings WHERE peer = :peer") suspend fun deleteIdentityWarning(peer: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE) fun putTrusted(row: TrustedIdentity)
    @Query("SELECT * FROM trusted_identities WHERE address = :addr") fun trusted(addr: String): TrustedIdentity?
}
