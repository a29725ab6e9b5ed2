package lv.zenvavex.pikavesti.crypto

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Peer, kura identitātes atslēga ir mainījusies. Noņem, kad lietotājs
 * apstiprina drošības numuru.
 */
@Entity(tableName = "identity_warnings")
data class IdentityWarningEntity(
    @PrimaryKey val peer: String,
)
