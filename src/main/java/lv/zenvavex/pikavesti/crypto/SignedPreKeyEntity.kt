/*
 * Room row holding one serialized signed prekey record, keyed by its numeric key id.
 */
package lv.zenvavex.pikavesti.crypto

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "signed_prekeys")
data class SignedPreKeyEntity(
    @PrimaryKey val keyId: Int,
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB) val record: ByteArray,
)
