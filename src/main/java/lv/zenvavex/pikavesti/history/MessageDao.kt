/*
 * Room data access for four tables: messages, blocked, groups and group_members. Methods returning
 * Flow re-run their query and emit a new list whenever their tables change, while suspend methods
 * run once. A message row's status only rises through updateStatus. A failed attachment download
 * keeps its key and goes through markAttachmentRetry until completeDownload or completeAttachment
 * stores the file path and clears the key.
 */
package lv.zenvavex.pikavesti.history

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Query(
        "SELECT peer, " +
            "SUM(CASE WHEN fromMe = 0 AND status = 1 THEN 1 ELSE 0 END) AS unread, " +
            "(SELECT text FROM messages x WHERE x.peer = m.peer AND x.type = 0 ORDER BY x.ts DESC LIMIT 1) AS lastText, " +
            "MAX(ts) AS lastTs, MAX(CASE WHEN fromMe = 1 THEN ts ELSE 0 END) AS lastMeTs " +
            "FROM messages m GROUP BY peer ORDER BY lastTs DESC"
    )
    fun conversations(): Flow<List<ConversationRow>>

    @Insert
    suspend fun insert(msg: MessageEntity)

    @Query("SELECT * FROM messages WHERE peer = :peer ORDER BY ts ASC")
    fun forPeer(peer: String): Flow<List<MessageEntity>>

    /**
     * The status < :status guard lets status only rise: a stored 2 stays 2 when 1 arrives, but 3
     * is applied. Every row sharing the msgId is updated.
     */
    @Query("UPDATE messages SET status = :status WHERE msgId = :msgId AND status < :status")
    suspend fun updateStatus(msgId: String, status: Int)

    @Query("DELETE FROM messages WHERE peer = :peer")
    suspend fun clearPeer(peer: String)

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Read this before clearPeer, because afterwards the rows and their paths are gone.
     */
    @Query("SELECT imagePath FROM messages WHERE peer = :peer AND imagePath IS NOT NULL")
    suspend fun attachmentPaths(peer: String): List<String>

    /**
     * Null means either no row with that id or a row without a path.
     */
    @Query("SELECT imagePath FROM messages WHERE id = :id")
    suspend fun attachmentPathById(id: Long): String?

    // ziņas, kas iestrēgušas statusā 0, pārceļ uz statusu 2
    @Query("UPDATE messages SET status = 2 WHERE status = 0")
    suspend fun resetStuckMessages()

    // pielikuma lejupielāde neizdevās: skaita mēģinājumu un nākamo atļauj ne agrāk kā nextRetryAt
    @Query("UPDATE messages SET attachmentAttempts = attachmentAttempts + 1, attachmentNextRetryAt = :nextRetryAt WHERE id = :id")
    suspend fun markAttachmentRetry(id: Long, nextRetryAt: Long)

    /**
     * Forcing type to 1 moves the row out of pendingAttachments, which selects type 2. Clearing
     * the key moves it out of pendingDownloads.
     */
    @Query("UPDATE messages SET status = 1, type = 1, imagePath = :path, attachmentKey = NULL, attachmentIv = NULL WHERE id = :id")
    suspend fun completeAttachment(id: Long, path: String)

    // gaidošie pielikumi, kuriem pienācis nākamā mēģinājuma laiks un mēģinājumu limits nav sasniegts
    @Query("SELECT * FROM messages WHERE type = 2 AND attachmentNextRetryAt <= :now AND attachmentAttempts < :maxAttempts ORDER BY ts ASC LIMIT :limit")
    suspend fun pendingAttachments(now: Long, maxAttempts: Int, limit: Int): List<MessageEntity>

    /**
     * Completes a retried download of either type: the type is kept, and clearing the key takes
     * the row out of pendingDownloads.
     */
    @Query("UPDATE messages SET status = 1, imagePath = :path, attachmentKey = NULL, attachmentIv = NULL WHERE id = :id")
    suspend fun completeDownload(id: Long, path: String)

    // Failed incoming images and files: only they carry a key until their download completes.
    @Query("SELECT * FROM messages WHERE attachmentKey IS NOT NULL AND attachmentNextRetryAt <= :now AND attachmentAttempts < :maxAttempts ORDER BY ts ASC LIMIT :limit")
    suspend fun pendingDownloads(now: Long, maxAttempts: Int, limit: Int): List<MessageEntity>

    /**
     * EXISTS yields 0 or 1, which Room maps to false or true.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM blocked WHERE peer = :peer)")
    suspend fun isBlocked(peer: String): Boolean

    @Query("SELECT peer FROM blocked ORDER BY peer")
    fun blockedFlow(): Flow<List<String>>

    @Insert
    suspend fun block(entry: BlockedEntity)

    @Query("DELETE FROM blocked WHERE peer = :peer")
    suspend fun unblock(peer: String)

    @Query("SELECT * FROM groups ORDER BY name")
    fun groupsFlow(): Flow<List<GroupEntity>>

    @Query("SELECT * FROM groups WHERE groupId = :groupId")
    suspend fun group(groupId: String): GroupEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putGroup(g: GroupEntity)

    @Query("DELETE FROM groups WHERE groupId = :groupId")
    suspend fun deleteGroup(groupId: String)

    @Query("SELECT username FROM group_members WHERE groupId = :groupId ORDER BY username")
    fun membersFlow(groupId: String): Flow<List<String>>

    // vienreizējs vaicājums, bez Flow
    @Query("SELECT username FROM group_members WHERE groupId = :groupId")
    suspend fun members(groupId: String): List<String>

    /**
     * If the new row conflicts with an existing one, the existing row is replaced, so adding a
     * member twice does not fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putMember(m: GroupMemberEntity)

    @Query("DELETE FROM group_members WHERE groupId = :groupId AND username = :username")
    suspend fun removeMember(groupId: String, username: String)

    @Query("DELETE FROM group_members WHERE groupId = :groupId")
    suspend fun clearMembers(groupId: String)

    /**
     * Checks only the groups table, so a group with no member rows still counts.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM groups WHERE groupId = :groupId)")
    suspend fun isGroup(groupId: String): Boolean
}
