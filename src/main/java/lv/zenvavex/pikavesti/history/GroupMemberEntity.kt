package lv.zenvavex.pikavesti.history

import androidx.room.Entity

/**
 * One member of one group.
 */
@Entity(tableName = "group_members", primaryKeys = ["groupId", "username"])
data class GroupMemberEntity(
    val groupId: String,
    val username: String,
)
