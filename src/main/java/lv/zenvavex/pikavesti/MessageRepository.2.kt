package lv.zenvavex.pikavesti

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lv.zenvavex.pikavesti.history.GroupMemberEntity
import lv.zenvavex.pikavesti.history.MessageDao
import org.json.JSONObject

// Group operations: looking up a group, creating it, adding and removing members, and leaving
// a group. Changes to membership are sent to the affected members through the shared fan-out path.
class MessageRepository(
    private val me: String,
    private val messages: MessageDao,
) {
    suspend fun isGroup(peer: String): Boolean =
        withContext(Dispatchers.IO) { messages.isGroup(peer) }

    suspend fun groupInfo(groupId: String): GroupInfo? = withContext(Dispatchers.IO) {
        // Null when the group row does not exist.
        messages.group(groupId)?.let { GroupInfo(it.groupId, it.name, it.createdBy) }
    }
    suspend fun createGroup(name: String, members: List<String>): String =
        withContext(Dispatchers.IO) { createGroupOnIo(name, members) }

    /**
     * Add a member to an existing group and notify everyone involved: the new
     * member together with the group's full membership, the existing members of
     * the change. Idempotent — adding someone who is already a member is a
     * no-op (nothing is written or sent).
     */
    suspend fun addGroupMember(groupId: String, username: String) {
        withContext(Dispatchers.IO) {
            val group = messages.group(groupId) ?: error("ryhmaa ei loydy")
            val existing = messages.members(groupId)
            if (username in existing) return@withContext
            messages.putMember(GroupMemberEntity(groupId, username))
            // Appended by hand rather than re-read, so this list matches what was just written.
            val allMembers = existing + username
            val config = JSONObject()
                .put("t", "grp_create").put("g", groupId)
                .put("name", group.name).put("by", group.createdBy)
                .put("members", org.json.JSONArray(allMembers))
                .toString()
            // The new member gets the full group config (name, creator, whole membership) so they
            // can build the group from nothing; existing members only need the delta. Because
            // `existing` was read before the insert, the new member never receives the grp_add as
            // well.
            fanOut(listOf(username), config)
            val add = JSONObject().put("t", "grp_add").put("g", groupId).put("user", username).toString()
            fanOut(existing, add)
        }
    }

    /**
     * Remove a member from the group. Only the group's creator can do this.
     * Everyone on the membership list read before the removal, including the
     * removed member, is notified.
     */
    suspend fun removeGroupMember(groupId: String, username: String) {
        withContext(Dispatchers.IO) {
            val group = messages.group(groupId) ?: error("ryhmaa ei loydy")
            // Checked before any write, so a refused removal throws and leaves the membership
            // untouched.
            if (group.createdBy != me) error("vain ryhman luoja voi poistaa jasenia")
            val members = messages.members(groupId)
            if (username !in members) return@withContext
            messages.removeMember(groupId, username)
            val remove = JSONObject()
                .put("t", "grp_remove").put("g", groupId).put("user", username)
                .toString()
            fanOut(members, remove) // includes the removed member
        }
    }

    /**
     * Leave a group. The departing member notifies the others and wipes their
     * own copy: the members, the group and its conversation.
     */
    suspend fun leaveGroup(groupId: String) {
        withContext(Dispatchers.IO) {
            val others = messages.members(groupId).filter { it != me }
            val leave = JSONObject().put("t", "grp_leave").put("g", groupId).put("user", me).toString()
            // Sent before the local wipe; if sending throws, the local group and conversation
            // remain. With no other members, nothing is sent.
            fanOut(others, leave)
            messages.clearMembers(groupId)
            messages.deleteGroup(groupId)
            deleteConversation(groupId)
        }
    }

}
