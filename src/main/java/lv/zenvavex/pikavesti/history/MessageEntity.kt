package lv.zenvavex.pikavesti.history

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert. ts defaults to the time the object is built, not
 * when it is stored.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val msgId: String = "",
    val peer: String,
    val fromMe: Boolean,
    val text: String,
    val status: Int = 1,
    val type: Int = 0,
    val imagePath: String? = null,
    val fileName: String? = null,
    val ts: Long = System.currentTimeMillis(),
    // pielikuma lauki: bloba id, atslēga un IV, kā arī lejupielādes mēģinājumu uzskaite
    val blobId: String? = null,
    val attachmentKey: String? = null,
    val attachmentIv: String? = null,
    val attachmentAttempts: Int = 0,
    val attachmentNextRetryAt: Long = 0L,
    // grupas ziņas sūtītāja vārds; var būt null
    val senderName: String? = null,
)
