package lv.zenvavex.pikavesti.crypto

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The account-key row: a single entry holding the account's private key bytes.
 */
@Entity(tableName = "account_key")
data class AccountKeyEntity(
    @PrimaryKey val id: Int = 0,
    val privateKey: ByteArray,
)
