package lv.zenvavex.pikavesti.history

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Changing any entity requires raising version, or Room rejects existing databases.
 */
@Database(
    entities = [MessageEntity::class, BlockedEntity::class, GroupEntity::class, GroupMemberEntity::class],
    version = 1,
    exportSchema = false
)
abstract class ChatDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
}
