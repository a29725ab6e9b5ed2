package lv.zenvavex.pikavesti.history

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Blocked Pikavesti accounts.
 */
@Entity(tableName = "blocked")
data class BlockedEntity(
    @PrimaryKey val peer: String
)
