package lv.zenvavex.pikavesti.history

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A group this account belongs to; createdBy is the only member allowed to remove others.
 */
@Entity(tableName = "groups")
data class GroupEntity(
    @PrimaryKey val groupId: String,
    val name: String,
    val createdBy: String,
)
