/*
 * Binds the Signal store's entities to INSERT OR REPLACE statements, with one adapter class per
 * table. Each adapter gives Room its SQL text through createQuery and fills the placeholders
 * through bind. The bind calls must follow the column order of the query, starting at index 1.
 * Because every statement replaces on a key clash, a put for an existing key overwrites the stored
 * row instead of failing, so callers can store an updated record with the same call they use for a
 * new one.
 */
package lv.zenvavex.pikavesti.crypto

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/**
 * Insert adapters used by [SignalDao_Impl]. Every put replaces an existing row with the same
 * primary key (INSERT OR REPLACE), into the tables AppDatabase_Impl creates.
 */
internal class OwnIdentityInsertAdapter : EntityInsertAdapter<OwnIdentity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `own_identity` (`id`,`identityKeyPair`,`registrationId`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: OwnIdentity) {
    // Int fields widen to Long because SQLiteStatement binds integers only as Long; every Int
    // value fits, so nothing is lost.
    statement.bindLong(1, entity.id.toLong())
    // Key material goes in as a raw blob, byte for byte, with no encoding step in between.
    statement.bindBlob(2, entity.identityKeyPair)
    statement.bindLong(3, entity.registrationId.toLong())
  }
}

internal class PreKeyInsertAdapter : EntityInsertAdapter<PreKeyEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `prekeys` (`keyId`,`record`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PreKeyEntity) {
    statement.bindLong(1, entity.keyId.toLong())
    statement.bindBlob(2, entity.record)
  }
}

internal class SignedPreKeyInsertAdapter : EntityInsertAdapter<SignedPreKeyEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `signed_prekeys` (`keyId`,`record`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SignedPreKeyEntity) {
    // Signed prekeys have their own table with the same shape as prekeys, so one key id can exist
    // in both tables without the two rows replacing each other.
    statement.bindLong(1, entity.keyId.toLong())
    statement.bindBlob(2, entity.record)
  }
}

internal class SessionInsertAdapter : EntityInsertAdapter<SessionEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sessions` (`address`,`record`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
    // Sessions are keyed by the text address, so saving a new session record for an address that
    // is already stored replaces the old record.
    statement.bindText(1, entity.address)
    statement.bindBlob(2, entity.record)
  }
}

internal class TrustedIdentityInsertAdapter : EntityInsertAdapter<TrustedIdentity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `trusted_identities` (`address`,`identityKey`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: TrustedIdentity) {
    statement.bindText(1, entity.address)
    statement.bindBlob(2, entity.identityKey)
  }
}

internal class SenderKeyInsertAdapter : EntityInsertAdapter<SenderKeyEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sender_keys` (`groupId`,`sender`,`record`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SenderKeyEntity) {
    // Parameters 1 and 2 are both text, so swapping groupId and sender here would still run and
    // would store rows under the wrong keys without any error.
    statement.bindText(1, entity.groupId)
    statement.bindText(2, entity.sender)
    statement.bindBlob(3, entity.record)
  }
}

internal class AccountKeyInsertAdapter : EntityInsertAdapter<AccountKeyEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `account_key` (`id`,`privateKey`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: AccountKeyEntity) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindBlob(2, entity.privateKey)
  }
}

internal class IdentityWarningInsertAdapter : EntityInsertAdapter<IdentityWarningEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `identity_warnings` (`peer`) VALUES (?)"

  protected override fun bind(statement: SQLiteStatement, entity: IdentityWarningEntity) {
    statement.bindText(1, entity.peer)
  }
}
