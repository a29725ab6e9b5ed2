package lv.zenvavex.pikavesti.crypto

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Identity key trusted for a peer address.
 */
@Entity(tableName = "trusted_identities")
data class TrustedIdentity(
    @PrimaryKey val address: String,
    val identityKey: ByteArray
)
