package lv.zenvavex.pikavesti.crypto

import androidx.room.ColumnInfo
import androidx.room.Entity

// grupas sūtīšanas atslēga: (grupa, sūtītājs) -> SenderKeyRecord
@Entity(tableName = "sender_keys", primaryKeys = ["groupId", "sender"])
data class SenderKeyEntity(
    val groupId: String,
    val sender: String,   // "name:deviceId"
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB) val record: ByteArray,
)
