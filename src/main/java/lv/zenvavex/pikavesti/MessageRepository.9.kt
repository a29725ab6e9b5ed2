package lv.zenvavex.pikavesti

import android.util.Log
import lv.zenvavex.pikavesti.history.GroupEntity
import lv.zenvavex.pikavesti.history.GroupMemberEntity
import lv.zenvavex.pikavesti.history.MessageDao
import lv.zenvavex.pikavesti.history.MessageEntity
import lv.zenvavex.pikavesti.net.MailboxApi
import org.json.JSONObject

class MessageRepository(
    internal val me: String,
    private val api: MailboxApi,
    internal val messages: MessageDao,
    private val attachments: Attachments,
) {

    companion object {
        private const val TAG = "Pikavesti"
        private const val TYPE_MSG = "msg"
        private const val TYPE_RECEIPT = "rcpt"
        private const val TYPE_IMG = "img"
        private const val TYPE_FILE = "file"
        private const val TYPE_GROUP_CREATE = "grp_create"
        private const val TYPE_GROUP_ADD = "grp_add"
        private const val TYPE_GROUP_REMOVE = "grp_remove"
        private const val TYPE_GROUP_MSG = "grp_msg"
        private const val TYPE_GROUP_IMG = "grp_img"
        private const val TYPE_GROUP_FILE = "grp_file"
        private const val TYPE_GROUP_LEAVE = "grp_leave"
        private const val STATUS_READ = 2
    }

    // Kasittelee saapuneen viestin: tallentaa viestit ja liitteet seka ryhmamuutokset.
    // Jos liitteen lataus epaonnistuu, blobin tiedot tallennetaan myohempaa latausta varten.
    private suspend fun handlePayload(from: String, payload: String): PayloadResult {
        if (messages.isBlocked(from)) {
            Log.i(TAG, "estetyn viesti pudotettu: $from")
            return PayloadResult(false)
        }
        val obj = runCatching { JSONObject(payload) }.getOrNull()
        if (obj == null || !obj.has("t")) {
            // Ei JSON-rakennetta: tallennetaan sellaisenaan tekstina
            messages.insert(MessageEntity(peer = from, outgoing = false, body = payload))
            return PayloadResult(true)
        }
        when (obj.getString("t")) {
            TYPE_MSG -> {
                val id = obj.optString("id")
                messages.insert(
                    MessageEntity(msgId = id, peer = from, outgoing = false, body = obj.optString("body")),
                )
                return PayloadResult(true, author = from, msgId = id)
            }
            TYPE_RECEIPT -> {
                val id = obj.optString("id")
                if (id.isNotEmpty()) {
                    messages.updateStatus(id, STATUS_READ)
                }
                return PayloadResult(false)
            }
            TYPE_IMG -> {
                val id = obj.optString("id")
                val blob = obj.optString("blob")
                val key = obj.optString("key")
                val iv = obj.optString("iv")
                val path = runCatching {
                    val data = api.downloadBlob(blob)
                    attachments.saveImage(data.blob, key, iv)
                }.getOrNull()
                // tyyppi: 1 = kuva, 2 = tiedosto
                messages.insert(
                    MessageEntity(
                        msgId = id, peer = from, outgoing = false, body = "", kind = 1,
                        localPath = path,
                        blobId = if (path == null) blob else null,
                        blobKey = if (path == null) key else null,
                        blobIv = if (path == null) iv else null,
                    ),
                )
                return if (path != null) PayloadResult(true, blob, from, id) else PayloadResult(true)
            }
            TYPE_FILE -> {
                val id = obj.optString("id")
                val blob = obj.optString("blob")
                val key = obj.optString("key")
                val iv = obj.optString("iv")
                val name = obj.optString("name").ifEmpty { "tiedosto" }
                val path = runCatching {
                    val data = api.downloadBlob(blob)
                    attachments.saveFile(data.blob, key, iv, name)
                }.getOrNull()
                messages.insert(
                    MessageEntity(
                        msgId = id, peer = from, outgoing = false, body = "", kind = 2,
                        localPath = path, fileName = name,
                        blobId = if (path == null) blob else null,
                        blobKey = if (path == null) key else null,
                        blobIv = if (path == null) iv else null,
                    ),
                )
                return if (path != null) PayloadResult(true, blob, from, id) else PayloadResult(true)
            }
            TYPE_GROUP_CREATE -> {
                val groupId = obj.optString("g")
                val name = obj.optString("name").ifEmpty { groupId }
                val by = obj.optString("by").ifEmpty { from }
                val array = obj.optJSONArray("members")
                val members = buildList {
                    if (array != null) {
                        for (i in 0 until array.length()) add(array.optString(i))
                    }
                }.filter { !it.isBlank() }
                if (groupId.isBlank() || !members.contains(me)) {
                    Log.w(TAG, "hylattiin grp_create ($from): emme ole jasenlistassa")
                    return PayloadResult(false)
                }
                // Olemassa olevan ryhman saa maaritella uudelleen vain sen luoja
                val existing = messages.group(groupId)
                if (existing != null && from != existing.createdBy) {
                    Log.w(TAG, "hylattiin grp_create ($from): ei ryhman luoja")
                    return PayloadResult(false)
                }
                messages.putGroup(GroupEntity(groupId, name, by))
                messages.clearMembers(groupId)
                members.forEach { member ->
                    messages.putMember(GroupMemberEntity(groupId, member))
                }
                return PayloadResult(false)
            }
            TYPE_GROUP_ADD -> {
                val groupId = obj.optString("g")
                val user = obj.optString("user")
                // Vain ryhman jasen saa lisata jasenia
                if (!messages.isGroup(groupId) || !messages.members(groupId).contains(from)) {
                    Log.w(TAG, "hylattiin grp_add ($from): ei ryhman jasen")
                    return PayloadResult(false)
                }
                if (!user.isBlank()) {
                    messages.putMember(GroupMemberEntity(groupId, user))
                }
                return PayloadResult(false)
            }
            TYPE_GROUP_REMOVE -> {
                val groupId = obj.optString("g")
                val user = obj.optString("user")
                // Vain ryhman luoja saa poistaa jasenia
                val group = messages.group(groupId)
                if (group == null || from != group.createdBy) {
                    Log.w(TAG, "hylattiin grp_remove ($from): ei ryhman luoja")
                    return PayloadResult(false)
                }
                if (user == me) {
                    // Meidat poistettiin: koko ryhma pois
                    messages.clearMembers(groupId)
                    messages.deleteGroup(groupId)
                } else if (!user.isBlank()) {
                    messages.removeMember(groupId, user)
                }
                return PayloadResult(false)
            }
            TYPE_GROUP_LEAVE -> {
                val groupId = obj.optString("g")
                if (messages.isGroup(groupId)) {
                    messages.removeMember(groupId, from)
                }
                return PayloadResult(false)
            }
            TYPE_GROUP_MSG -> {
                val groupId = obj.optString("g")
                if (!isKnownGroupSender(groupId, from)) {
                    return PayloadResult(false)
                }
                messages.insert(
                    MessageEntity(
                        msgId = obj.optString("id"), peer = groupId, outgoing = false,
                        body = obj.optString("body"), groupSender = from,
                    ),
                )
                return PayloadResult(true)
            }
            TYPE_GROUP_IMG, TYPE_GROUP_FILE -> {
                val groupId = obj.optString("g")
                if (!isKnownGroupSender(groupId, from)) {
                    return PayloadResult(false)
                }
                val isImage = obj.getString("t") == TYPE_GROUP_IMG
                val id = obj.optString("id")
                val blob = obj.optString("blob")
                val key = obj.optString("key")
                val iv = obj.optString("iv")
                val name = obj.optString("name").ifEmpty { "tiedosto" }
                val path = runCatching {
                    val data = api.downloadBlob(blob)
                    if (isImage) {
                        attachments.saveImage(data.blob, key, iv)
                    } else {
                        attachments.saveFile(data.blob, key, iv, name)
                    }
                }.getOrNull()
                messages.insert(
                    MessageEntity(
                        msgId = id, peer = groupId, outgoing = false, body = "",
                        kind = if (isImage) 1 else 2,
                        localPath = path,
                        fileName = if (isImage) null else name,
                        blobId = if (path == null) blob else null,
                        blobKey = if (path == null) key else null,
                        blobIv = if (path == null) iv else null,
                        groupSender = from,
                    ),
                )
                return PayloadResult(true)
            }
            else -> return PayloadResult(false)
        }
    }
}
