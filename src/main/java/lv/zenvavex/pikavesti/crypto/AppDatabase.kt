package lv.zenvavex.pikavesti.crypto

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * The Room database holding the Signal protocol store (identity, prekeys,
 * sessions, trusted identities, sender keys), the account key and the
 * identity-change warnings.
 */
@Database(
    entities = [
        OwnIdentity::class,
        PreKeyEntity::class,
        SignedPreKeyEntity::class,
        SessionEntity::class,
        TrustedIdentity::class,
        SenderKeyEntity::class,
        AccountKeyEntity::class,
        IdentityWarningEntity::class,
    ],
    version = 4,
    exportSchema = false,
)
/**
 * Any entity change needs a version bump and a migration, because Room checks the stored schema
 * hash on open and rejects a mismatch.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun signalDao(): SignalDao
}
