package lv.zenvavex.pikavesti.crypto

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import javax.`annotation`.processing.Generated

import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _signalDao: Lazy<SignalDao> = lazy {
    SignalDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "32fb847a6e1cc6930cf8c547c349a8dd", "092852794ae96641429b65b8c19b3cca") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `own_identity` (`id` INTEGER NOT NULL, `identityKeyPair` BLOB NOT NULL, `registrationId` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `prekeys` (`keyId` INTEGER NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`keyId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `signed_prekeys` (`keyId` INTEGER NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`keyId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`address` TEXT NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`address`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trusted_identities` (`address` TEXT NOT NULL, `identityKey` BLOB NOT NULL, PRIMARY KEY(`address`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sender_keys` (`groupId` TEXT NOT NULL, `sender` TEXT NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`groupId`, `sender`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `account_key` (`id` INTEGER NOT NULL, `privateKey` BLOB NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `identity_warnings` (`peer` TEXT NOT NULL, PRIMARY KEY(`peer`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '32fb847a6e1cc6930cf8c547c349a8dd')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `own_identity`")
        connection.execSQL("DROP TABLE IF EXISTS `prekeys`")
        connection.execSQL("DROP TABLE IF EXISTS `signed_prekeys`")
        connection.execSQL("DROP TABLE IF EXISTS `sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `trusted_identities`")
        connection.execSQL("DROP TABLE IF EXISTS `sender_keys`")
        connection.execSQL("DROP TABLE IF EXISTS `account_key`")
        connection.execSQL("DROP TABLE IF EXISTS `identity_warnings`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        this@AppDatabase_Impl.internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsOwnIdentity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOwnIdentity.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOwnIdentity.put("identityKeyPair", TableInfo.Column("identityKeyPair", "BLOB",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOwnIdentity.put("registrationId", TableInfo.Column("registrationId", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOwnIdentity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOwnIdentity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOwnIdentity: TableInfo = TableInfo("own_identity", _columnsOwnIdentity,
            _foreignKeysOwnIdentity, _indicesOwnIdentity)
        val _existingOwnIdentity: TableInfo = read(connection, "own_identity")
        if (!_infoOwnIdentity.equals(_existingOwnIdentity)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |own_identity(lv.zenvavex.pikavesti.crypto.OwnIdentity).
              | Expected:
              |""".trimMargin() + _infoOwnIdentity + """

              | Found:
              |""".trimMargin() + _existingOwnIdentity)
        }
        val _columnsPrekeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPrekeys.put("keyId", TableInfo.Column("keyId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrekeys.put("record", TableInfo.Column("record", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPrekeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPrekeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPrekeys: TableInfo = TableInfo("prekeys", _columnsPrekeys, _foreignKeysPrekeys,
            _indicesPrekeys)
        val _existingPrekeys: TableInfo = read(connection, "prekeys")
        if (!_infoPrekeys.equals(_existingPrekeys)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |prekeys(lv.zenvavex.pikavesti.crypto.PreKeyEntity).
              | Expected:
              |""".trimMargin() + _infoPrekeys + """

              | Found:
              |""".trimMargin() + _existingPrekeys)
        }
        val _columnsSignedPrekeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSignedPrekeys.put("keyId", TableInfo.Column("keyId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSignedPrekeys.put("record", TableInfo.Column("record", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSignedPrekeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSignedPrekeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSignedPrekeys: TableInfo = TableInfo("signed_prekeys", _columnsSignedPrekeys,
            _foreignKeysSignedPrekeys, _indicesSignedPrekeys)
        val _existingSignedPrekeys: TableInfo = read(connection, "signed_prekeys")
        if (!_infoSignedPrekeys.equals(_existingSignedPrekeys)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |signed_prekeys(lv.zenvavex.pikavesti.crypto.SignedPreKeyEntity).
              | Expected:
              |""".trimMargin() + _infoSignedPrekeys + """

              | Found:
              |""".trimMargin() + _existingSignedPrekeys)
        }
        val _columnsSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSessions.put("address", TableInfo.Column("address", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("record", TableInfo.Column("record", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSessions: TableInfo = TableInfo("sessions", _columnsSessions, _foreignKeysSessions,
            _indicesSessions)
        val _existingSessions: TableInfo = read(connection, "sessions")
        if (!_infoSessions.equals(_existingSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sessions(lv.zenvavex.pikavesti.crypto.SessionEntity).
              | Expected:
              |""".trimMargin() + _infoSessions + """

              | Found:
              |""".trimMargin() + _existingSessions)
        }
        val _columnsTrustedIdentities: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrustedIdentities.put("address", TableInfo.Column("address", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedIdentities.put("identityKey", TableInfo.Column("identityKey", "BLOB", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrustedIdentities: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrustedIdentities: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTrustedIdentities: TableInfo = TableInfo("trusted_identities",
            _columnsTrustedIdentities, _foreignKeysTrustedIdentities, _indicesTrustedIdentities)
        val _existingTrustedIdentities: TableInfo = read(connection, "trusted_identities")
        if (!_infoTrustedIdentities.equals(_existingTrustedIdentities)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |trusted_identities(lv.zenvavex.pikavesti.crypto.TrustedIdentity).
              | Expected:
              |""".trimMargin() + _infoTrustedIdentities + """

              | Found:
              |""".trimMargin() + _existingTrustedIdentities)
        }
        val _columnsSenderKeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSenderKeys.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSenderKeys.put("sender", TableInfo.Column("sender", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSenderKeys.put("record", TableInfo.Column("record", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSenderKeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSenderKeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSenderKeys: TableInfo = TableInfo("sender_keys", _columnsSenderKeys,
            _foreignKeysSenderKeys, _indicesSenderKeys)
        val _existingSenderKeys: TableInfo = read(connection, "sender_keys")
        if (!_infoSenderKeys.equals(_existingSenderKeys)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sender_keys(lv.zenvavex.pikavesti.crypto.SenderKeyEntity).
              | Expected:
              |""".trimMargin() + _infoSenderKeys + """

              | Found:
              |""".trimMargin() + _existingSenderKeys)
        }
        val _columnsAccountKey: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAccountKey.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountKey.put("privateKey", TableInfo.Column("privateKey", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAccountKey: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAccountKey: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAccountKey: TableInfo = TableInfo("account_key", _columnsAccountKey,
            _foreignKeysAccountKey, _indicesAccountKey)
        val _existingAccountKey: TableInfo = read(connection, "account_key")
        if (!_infoAccountKey.equals(_existingAccountKey)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |account_key(lv.zenvavex.pikavesti.crypto.AccountKeyEntity).
              | Expected:
              |""".trimMargin() + _infoAccountKey + """

              | Found:
              |""".trimMargin() + _existingAccountKey)
        }
        val _columnsIdentityWarnings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsIdentityWarnings.put("peer", TableInfo.Column("peer", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIdentityWarnings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIdentityWarnings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoIdentityWarnings: TableInfo = TableInfo("identity_warnings",
            _columnsIdentityWarnings, _foreignKeysIdentityWarnings, _indicesIdentityWarnings)
        val _existingIdentityWarnings: TableInfo = read(connection, "identity_warnings")
        if (!_infoIdentityWarnings.equals(_existingIdentityWarnings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |identity_warnings(lv.zenvavex.pikavesti.crypto.IdentityWarningEntity).
              | Expected:
              |""".trimMargin() + _infoIdentityWarnings + """

              | Found:
              |""".trimMargin() + _existingIdentityWarnings)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "own_identity", "prekeys",
        "signed_prekeys", "sessions", "trusted_identities", "sender_keys", "account_key",
        "identity_warnings")
  }

  public override fun clearAllTables() {
    super.performClear(false, "own_identity", "prekeys", "signed_prekeys", "sessions",
        "trusted_identities", "sender_keys", "account_key", "identity_warnings")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SignalDao::class, SignalDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override
      fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out
      AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun signalDao(): SignalDao = _signalDao.value
}
