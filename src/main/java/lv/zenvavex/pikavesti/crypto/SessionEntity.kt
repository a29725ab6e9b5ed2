/*
 * Room row holding one serialized session record, keyed by its address string.
 */
package lv.zenvavex.pikavesti.crypto

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey val address: String,
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB) val record: ByteArray,
)
