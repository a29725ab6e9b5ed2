/*
 * Creates a new group. It stores the group and its members locally, sends a grp_create JSON
 * message to every member through fanOut, and returns the new group id.
 */
package lv.zenvavex.pikavesti

import java.util.UUID

import kotlinx.coroutines.CoroutineScope

import lv.zenvavex.pikavesti.history.GroupEntity
import lv.zenvavex.pikavesti.history.GroupMemberEntity

import org.json.JSONArray
import org.json.JSONObject

/**
 * Izveido jaunu grupu: lokāli saglabā DB un nosūta dalībniekiem ar [MessageRepository.fanOut].
 */
internal class CreateGroupAction(
    private val members: List<String>,
    private val repository: MessageRepository,
    private val name: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): String {
        val gid = "g-" + UUID.randomUUID()
        // Adds the current user, drops duplicates, then drops blank ids, so the user appears once;
        // e.g. members [a, " ", a] with me = m gives [a, m].
        val all = (members + repository.me).distinct().filter { it.isNotBlank() }
        // The group row is written before the member rows and before sending, so the id sent out
        // is already stored locally.
        repository.messages.putGroup(GroupEntity(gid, name, repository.me))
        all.forEach { m -> repository.messages.putMember(GroupMemberEntity(gid, m)) }
        // The members array holds the same cleaned list that is used as recipients.
        val body = JSONObject().put("t", "grp_create").put("g", gid).put("name", name)
            .put("by", repository.me)
            .put("members", JSONArray(all)).toString()
        repository.fanOut(all, body)
        return gid
    }
}
