/*
 * Stores and loads the local identity, prekeys, signed prekeys, sessions, trusted identities,
 * sender keys, an account key and identity warnings in a Room database. Every write hands an
 * entity to the matching insert adapter inside a write transaction. Every read prepares one SQL
 * statement, binds its arguments, maps the returned columns into an entity and closes the
 * statement in a finally block. hasIdentityWarning and deleteIdentityWarning are suspend functions
 * run through performSuspending; all other methods block the calling thread through
 * performBlocking. The own_identity and account_key tables are read only at id 0, so each acts as
 * a single-row slot.
 */
package lv.zenvavex.pikavesti.crypto

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

    /**
     * Implements SignalDao on top of the RoomDatabase passed in. It holds one insert adapter per
     * entity type; each adapter is created once with the DAO and reused by every put call.
     */
    @Suppress(names = ["RemoveRedundantQualifierName", "UNCHECKED_CAST", "DEPRECATION"])
    public class SignalDao_Impl(
      __db: RoomDatabase,
    ) : SignalDao {
      /**
       * Every query and write in this class runs against this database. The constructor parameter
       * has the same name, so the init block copies it in explicitly.
       */
      private val __db: RoomDatabase
      init {
        this.__db = __db
      }

      /**
       * Whether an insert replaces an existing row or fails on a key clash is decided inside the
       * adapter class, not here. The put methods only pick the adapter and open the transaction.
       */
      private val __insertAdapterOfOwnIdentity: EntityInsertAdapter<OwnIdentity> = OwnIdentityInsertAdapter()

      private val __insertAdapterOfPreKeyEntity: EntityInsertAdapter<PreKeyEntity> = PreKeyInsertAdapter()

      private val __insertAdapterOfSignedPreKeyEntity: EntityInsertAdapter<SignedPreKeyEntity> = SignedPreKeyInsertAdapter()

      private val __insertAdapterOfSessionEntity: EntityInsertAdapter<SessionEntity> = SessionInsertAdapter()

      private val __insertAdapterOfTrustedIdentity: EntityInsertAdapter<TrustedIdentity> = TrustedIdentityInsertAdapter()

      private val __insertAdapterOfSenderKeyEntity: EntityInsertAdapter<SenderKeyEntity> = SenderKeyInsertAdapter()

      private val __insertAdapterOfAccountKeyEntity: EntityInsertAdapter<AccountKeyEntity> = AccountKeyInsertAdapter()

      private val __insertAdapterOfIdentityWarningEntity: EntityInsertAdapter<IdentityWarningEntity> = IdentityWarningInsertAdapter()

      /**
       * The insert runs with isReadOnly = false and inTransaction = true. The row therefore
       * commits as one unit, and an exception from the adapter rolls the transaction back and
       * propagates to the caller.
       */
      public override fun putOwnIdentity(identity: OwnIdentity): Unit = performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
        __insertAdapterOfOwnIdentity.insert(_connection, identity)
      }

      /**
       * Uses the same write-transaction wrapper as putOwnIdentity, applied to the prekeys table
       * through its own adapter.
       */
      public override fun putPrekey(entity: PreKeyEntity): Unit = performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
        __insertAdapterOfPreKeyEntity.insert(_connection, entity)
      }

      /**
       * Same pattern as the prekey insert, but the row goes to the signed-prekey table through its
       * own adapter.
       */
      public override fun putSignedPrekey(entity: SignedPreKeyEntity): Unit = performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
        __insertAdapterOfSignedPreKeyEntity.insert(_connection, entity)
      }

      /**
       * Stores one session record. session, sessionAddresses and the delete methods later find it
       * by its address.
       */
      public override fun putSession(entity: SessionEntity): Unit = performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
        __insertAdapterOfSessionEntity.insert(_connection, entity)
      }

      /**
       * Stores the identity key accepted for an address. The trusted method later returns it by
       * exact address match.
       */
      public override fun putTrusted(identity: TrustedIdentity): Unit = performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
        __insertAdapterOfTrustedIdentity.insert(_connection, identity)
      }

      /**
       * Stores a sender key row. senderKey reads it back by the pair of groupId and sender.
       */
      public override fun putSenderKey(entity: SenderKeyEntity): Unit = performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
        __insertAdapterOfSenderKeyEntity.insert(_connection, entity)
      }

      /**
       * Writes the account key row. accountKey only ever reads the row with id 0, so a row stored
       * under any other id is never returned.
       */
      public override fun putAccountKey(entity: AccountKeyEntity): Unit = performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
        __insertAdapterOfAccountKeyEntity.insert(_connection, entity)
      }

      /**
       * Writes an identity warning row. hasIdentityWarning and deleteIdentityWarning later match
       * it by its peer column.
       */
      public override fun putIdentityWarning(entity: IdentityWarningEntity): Unit = performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
        __insertAdapterOfIdentityWarningEntity.insert(_connection, entity)
      }

      public override fun ownIdentity(): OwnIdentity? {
        // The id is fixed at 0 in the SQL, so at most this one slot is read. A missing row yields
        // null, not an exception.
        val _sql: String = "SELECT * FROM own_identity WHERE id = 0"
        return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
          val _stmt: SQLiteStatement = _connection.prepare(_sql)
          try {
            // Columns are resolved by name because the query uses SELECT *. getColumnIndexOrThrow
            // throws if a column is absent instead of returning a bad index.
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfIdentityKeyPair: Int = getColumnIndexOrThrow(_stmt, "identityKeyPair")
            val _columnIndexOfRegistrationId: Int = getColumnIndexOrThrow(_stmt, "registrationId")
            val _result: OwnIdentity?
            if (_stmt.step()) {
              val _tmpId: Int
              // SQLite integers come back as Long and are narrowed with toInt, which keeps the low
              // 32 bits. For example, a stored 5 stays 5.
              _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
              val _tmpIdentityKeyPair: ByteArray
              _tmpIdentityKeyPair = _stmt.getBlob(_columnIndexOfIdentityKeyPair)
              val _tmpRegistrationId: Int
              _tmpRegistrationId = _stmt.getLong(_columnIndexOfRegistrationId).toInt()
              _result = OwnIdentity(id = _tmpId, identityKeyPair = _tmpIdentityKeyPair, registrationId = _tmpRegistrationId)
            } else {
              _result = null
            }
            _result
          } finally {
            _stmt.close()
          }
        }
      }

      public override fun prekey(id: Int): PreKeyEntity? {
        // The single placeholder is bound at index 1, because SQLite parameter indices start at 1.
        // The Int id is widened to Long for bindLong.
        val _sql: String = "SELECT * FROM prekeys WHERE keyId = ?"
        return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
          val _stmt: SQLiteStatement = _connection.prepare(_sql)
          try {
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, id.toLong())
            val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "keyId")
            val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
            val _result: PreKeyEntity?
            if (_stmt.step()) {
              val _tmpKeyId: Int
              _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
              val _tmpRecord: ByteArray
              _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
              _result = PreKeyEntity(keyId = _tmpKeyId, record = _tmpRecord)
            } else {
              _result = null
            }
            _result
          } finally {
            _stmt.close()
          }
        }
      }

      /**
       * There is no ORDER BY, so rows come back in whatever order SQLite yields them. An empty
       * table gives an empty list, never null.
       */
      public override fun allPrekeys(): List<PreKeyEntity> {
        val _sql: String = "SELECT * FROM prekeys"
        return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
          val _stmt: SQLiteStatement = _connection.prepare(_sql)
          try {
            val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "keyId")
            val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
            val _result: MutableList<PreKeyEntity> = mutableListOf()
            // Each step() call advances one row, and the loop ends when step() returns false.
            // Every row becomes a new PreKeyEntity appended in read order.
            while (_stmt.step()) {
              val _item: PreKeyEntity
              val _tmpKeyId: Int
              _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
              val _tmpRecord: ByteArray
              _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
              _item = PreKeyEntity(keyId = _tmpKeyId, record = _tmpRecord)
              _result.add(_item)
            }
            _result
          } finally {
            _stmt.close()
          }
        }
      }

      public override fun maxPrekeyId(): Int {
        // MAX over an empty table is NULL, and COALESCE turns it into 0. For example, keyIds 3 and
        // 7 give 7, while no rows give 0.
        val _sql: String = "SELECT COALESCE(MAX(keyId), 0) FROM prekeys"
        return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
          val _stmt: SQLiteStatement = _connection.prepare(_sql)
          try {
            val _result: Int
            // An aggregate query always returns one row, so the else branch with 0 is only a
            // fallback.
            if (_stmt.step()) {
              val _tmp: Int
              // The result has a single unnamed column, so it is read by position 0 rather than by
              // name.
              _tmp = _stmt.getLong(0).toInt()
              _result = _tmp
            } else {
              _result = 0
            }
            _result
          } finally {
            _stmt.close()
          }
        }
      }

      /**
       * Same lookup as prekey, run against signed_prekeys. A missing keyId returns null.
       */
      public override fun signedPrekey(id: Int): SignedPreKeyEntity? {
        val _sql: String = "SELECT * FROM signed_prekeys WHERE keyId = ?"
        return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
          val _stmt: SQLiteStatement = _connection.prepare(_sql)
          try {
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, id.toLong())
            val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "keyId")
            val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
            val _result: SignedPreKeyEntity?
            if (_stmt.step()) {
              val _tmpKeyId: Int
              _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
              val _tmpRecord: ByteArray
              _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
              _result = SignedPreKeyEntity(keyId = _tmpKeyId, record = _tmpRecord)
            } else {
              _result = null
            }
            _result
          } finally {
            _stmt.close()
          }
        }
      }

      /**
       * Same full-table read as allPrekeys, with no ordering. An empty signed_prekeys table gives
       * an empty list.
       */
      public override fun allSignedPrekeys(): List<SignedPreKeyEntity> {
        val _sql: String = "SELECT * FROM signed_prekeys"
        return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
          val _stmt: SQLiteStatement = _connection.prepare(_sql)
          try {
            val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "keyId")
            val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
            val _result: MutableList<SignedPreKeyEntity> = mutableListOf()
            while (_stmt.step()) {
              val _item: SignedPreKeyEntity
              val _tmpKeyId: Int
              _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
              val _tmpRecord: ByteArray
              _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
              _item = SignedPreKeyEntity(keyId = _tmpKeyId, record = _tmpRecord)
              _result.add(_item)
            }
            _result
          } finally {
            _stmt.close()
          }
        }
      }

      /**
       * The address is bound as text and matched exactly. Only the first matching row is returned,
       * and no match gives null.
       */
      public override fun session(addr: String): SessionEntity? {
        val _sql: String = "SELECT * FROM sessions WHERE address = ?"
        return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
          val _stmt: SQLiteStatement = _connection.prepare(_sql)
          try {
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, addr)
            val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
            val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
            val _result: SessionEntity?
            if (_stmt.step()) {
              val _tmpAddress: String
              _tmpAddress = _stmt.getText(_columnIndexOfAddress)
              val _tmpRecord: ByteArray
              _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
              _result = SessionEntity(address = _tmpAddress, record = _tmpRecord)
            } else {
              _result = null
            }
            _result
          } finally {
            _stmt.close()
          }
        }
      }

      public override fun sessionAddresses(prefix: String): List<String> {
        // The prefix argument is bound unchanged as the LIKE pattern, so the caller must supply
        // any % wildcard itself. ESCAPE declares backslash as the escape character; the Kotlin
        // "\\" becomes one backslash in SQL. Without escaping, a literal % or _ in the argument
        // acts as a wildcard. For example, "alice%" matches "alice.1" and "alice.2". SQLite LIKE
        // ignores ASCII case by default.
        val _sql: String = "SELECT address FROM sessions WHERE address LIKE ? ESCAPE '\\'"
        return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
          val _stmt: SQLiteStatement = _connection.prepare(_sql)
          try {
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, prefix)
            val _result: MutableList<String> = mutableListOf()
            while (_stmt.step()) {
              val _item: String
              // Only the address column is selected, so it is read at position 0. Each matching
              // row adds one string.
              _item = _stmt.getText(0)
              _result.add(_item)
            }
            _result
          } finally {
            _stmt.close()
          }
        }
      }

      /**
       * Returns the identity key stored for exactly this address, or null if none has been stored.
       */
      public override fun trusted(addr: String): TrustedIdentity? {
        val _sql: String = "SELECT * FROM trusted_identities WHERE address = ?"
        return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
          val _stmt: SQLiteStatement = _connection.prepare(_sql)
          try {
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, addr)
            val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
            val _columnIndexOfIdentityKey: Int = getColumnIndexOrThrow(_stmt, "identityKey")
            val _result: TrustedIdentity?
            if (_stmt.step()) {
              val _tmpAddress: String
              _tmpAddress = _stmt.getText(_columnIndexOfAddress)
              val _tmpIdentityKey: ByteArray
              _tmpIdentityKey = _stmt.getBlob(_columnIndexOfIdentityKey)
              _result = TrustedIdentity(address = _tmpAddress, identityKey = _tmpIdentityKey)
            } else {
              _result = null
            }
            _result
          } finally {
            _stmt.close()
          }
        }
      }

      public override fun senderKey(groupId: String, sender: String): SenderKeyEntity? {
        val _sql: String = "SELECT * FROM sender_keys WHERE groupId = ? AND sender = ?"
        return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
          val _stmt: SQLiteStatement = _connection.prepare(_sql)
          try {
            // The two placeholders are bound in the order they appear in the SQL: groupId at 1 and
            // sender at 2. Swapping them would match the wrong row.
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, groupId)
            _argIndex = 2
            _stmt.bindText(_argIndex, sender)
            val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
            val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
            val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
            val _result: SenderKeyEntity?
            if (_stmt.step()) {
              val _tmpGroupId: String
              _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
              val _tmpSender: String
              _tmpSender = _stmt.getText(_columnIndexOfSender)
              val _tmpRecord: ByteArray
              _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
              _result = SenderKeyEntity(groupId = _tmpGroupId, sender = _tmpSender, record = _tmpRecord)
            } else {
              _result = null
            }
            _result
          } finally {
            _stmt.close()
          }
        }
      }

      public override fun accountKey(): AccountKeyEntity? {
        // Like ownIdentity, this reads only the id 0 slot and returns null when that row is
        // absent.
        val _sql: String = "SELECT * FROM account_key WHERE id = 0"
        return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
          val _stmt: SQLiteStatement = _connection.prepare(_sql)
          try {
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfPrivateKey: Int = getColumnIndexOrThrow(_stmt, "privateKey")
            val _result: AccountKeyEntity?
            if (_stmt.step()) {
              val _tmpId: Int
              _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
              val _tmpPrivateKey: ByteArray
              _tmpPrivateKey = _stmt.getBlob(_columnIndexOfPrivateKey)
              _result = AccountKeyEntity(id = _tmpId, privateKey = _tmpPrivateKey)
            } else {
              _result = null
            }
            _result
          } finally {
            _stmt.close()
          }
        }
      }

      public override suspend fun hasIdentityWarning(peer: String): Boolean {
        // EXISTS always yields a single row holding 0 or 1. That value is turned into a Boolean
        // with != 0.
        val _sql: String = "SELECT EXISTS(SELECT 1 FROM identity_warnings WHERE peer = ?)"
        // Runs through performSuspending, so the query does not block the calling coroutine's
        // thread the way performBlocking does.
        return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
          val _stmt: SQLiteStatement = _connection.prepare(_sql)
          try {
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, peer)
            val _result: Boolean
            if (_stmt.step()) {
              val _tmp: Int
              _tmp = _stmt.getLong(0).toInt()
              _result = _tmp != 0
            } else {
              // This false branch is a fallback only, since the EXISTS query always produces a
              // row.
              _result = false
            }
            _result
          } finally {
            _stmt.close()
          }
        }
      }

      /**
       * step() runs the DELETE once and its result is ignored. A keyId that does not exist deletes
       * nothing and raises no error.
       */
      public override fun deletePrekey(id: Int): Unit = performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM prekeys WHERE keyId = ?")
        try {
          var _argIndex: Int = 1
          _stmt.bindLong(_argIndex, id.toLong())
          _stmt.step()
        } finally {
          _stmt.close()
        }
      }

      /**
       * Same single-row delete as deletePrekey, run against signed_prekeys inside a write
       * transaction.
       */
      public override fun deleteSignedPrekey(id: Int): Unit = performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM signed_prekeys WHERE keyId = ?")
        try {
          var _argIndex: Int = 1
          _stmt.bindLong(_argIndex, id.toLong())
          _stmt.step()
        } finally {
          _stmt.close()
        }
      }

      /**
       * Deletes the session matching the address exactly. A missing address is a no-op.
       */
      public override fun deleteSession(addr: String): Unit = performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM sessions WHERE address = ?")
        try {
          var _argIndex: Int = 1
          _stmt.bindText(_argIndex, addr)
          _stmt.step()
        } finally {
          _stmt.close()
        }
      }

      /**
       * Uses the same LIKE pattern and backslash escape rules as sessionAddresses. Every address
       * the pattern matches is deleted in one statement, so a pattern of "%" clears the whole
       * table.
       */
      public override fun deleteSessions(prefix: String): Unit = performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM sessions WHERE address LIKE ? ESCAPE '\\'")
        try {
          var _argIndex: Int = 1
          _stmt.bindText(_argIndex, prefix)
          _stmt.step()
        } finally {
          _stmt.close()
        }
      }

      /**
       * A suspend write in a transaction. It removes every warning row for the peer, so a later
       * hasIdentityWarning for that peer returns false.
       */
      public override suspend fun deleteIdentityWarning(peer: String): Unit = performSuspending(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM identity_warnings WHERE peer = ?")
        try {
          var _argIndex: Int = 1
          _stmt.bindText(_argIndex, peer)
          _stmt.step()
        } finally {
          _stmt.close()
        }
      }

      public companion object {
        /**
         * Returns an empty list, meaning this DAO declares no type converter classes.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
      }
    }
