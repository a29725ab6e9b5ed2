package lv.zenvavex.pikavesti.crypto

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Viens glabāts vienreiz-lietojamais pre-key ieraksts. */
@Entity(tableName = "prekeys")
data class PreKeyEntity(
    @PrimaryKey val keyId: Int,
    val record: ByteArray,            // serializēts PreKeyRecord
)
