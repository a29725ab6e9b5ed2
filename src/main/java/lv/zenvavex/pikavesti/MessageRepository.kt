/*
 * Connects the UI, the local message database and the mailbox server for one account, `me`.
 * Outgoing text, images and files are first stored as local rows with a status. They are then
 * encrypted per recipient through sendEncrypted, which sets up a session under a per-peer lock,
 * and posted with a signature over a canonical string; group sends pass one payload to fanOut for
 * every member. pollOnce, driven by pollLoop, fetches envelopes, decrypts each under the sender's
 * lock and dispatches it by its "t" tag in handlePayload, then acknowledges, deletes blobs and
 * sends receipts in that order. Failed attachment downloads stay on the row and are retried later
 * with backoff, and the server's prekey pool is topped up periodically.
 */
package lv.zenvavex.pikavesti

import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import lv.zenvavex.pikavesti.crypto.CryptoManager
import lv.zenvavex.pikavesti.crypto.UploadPreKey
import lv.zenvavex.pikavesti.history.BlockedEntity
import lv.zenvavex.pikavesti.history.GroupEntity
import lv.zenvavex.pikavesti.history.GroupMemberEntity
import lv.zenvavex.pikavesti.history.MessageDao
import lv.zenvavex.pikavesti.history.MessageEntity
import lv.zenvavex.pikavesti.net.AckRequest
import lv.zenvavex.pikavesti.net.AddPreKeysRequest
import lv.zenvavex.pikavesti.net.BlobId
import lv.zenvavex.pikavesti.net.BlobUpload
import lv.zenvavex.pikavesti.net.BlockRequest
import lv.zenvavex.pikavesti.net.MailboxApi
import lv.zenvavex.pikavesti.net.SendRequest
import lv.zenvavex.pikavesti.net.TokenRequest
import org.json.JSONArray
import org.json.JSONObject
import org.whispersystems.libsignal.SignalProtocolAddress

/**
 * Sends files and end-to-end encrypted messages, and builds the canonical strings
 * that are signed for mailbox requests.
 */
class MessageRepository(
    internal val me: String,
    private val api: MailboxApi,
    internal val crypto: CryptoManager,
    internal val messages: MessageDao,
    private val attachments: Attachments,
) {
    /**
     * State in the companion object is shared by all instances in the process, not kept per
     * account: pollMutex keeps two polls from overlapping even across repositories, and
     * decryptAttempts counts failures per server envelope id.
     */
    companion object {
        /**
         * The prekey pool is refilled when the server reports fewer than MIN_PREKEYS keys, aiming
         * for TARGET_PREKEYS; with 3 left on the server, 17 keys are requested.
         */
        const val MIN_PREKEYS = 5
        const val TARGET_PREKEYS = 20
        /**
         * ATTACHMENT_RETRY_BATCH and MAX_ATTACHMENT_RETRIES are both passed to the DAO as limits
         * when pending attachment rows are picked for a retry.
         */
        private const val ATTACHMENT_RETRY_BATCH = 5
        private const val MAX_ATTACHMENT_RETRIES = 8
        // Aiztures starp pielikumu atkārtotajiem mēģinājumiem (ms).
        private val ATTACHMENT_RETRY_BACKOFF_MS = longArrayOf(
            5000L, 15000L, 60000L, 300000L, 900000L, 1800000L, 3600000L, 21600000L
        )
        // Neļauj vienlaikus palaist vairākus poll.
        private val pollMutex = Mutex()
        // Dešifrēšanas mēģinājumi katrai ziņai.
        private val decryptAttempts = ConcurrentHashMap<Long, Int>()
        /**
         * An envelope that fails this many times is added to the ack list anyway and its counter
         * is dropped.
         */
        private const val MAX_DECRYPT_ATTEMPTS = 5
        private const val TAG = "Pikavesti"
        /**
         * Values of the "t" field that handlePayload dispatches on; the grp_ tags also carry a "g"
         * group id, and any other tag is handled as a success but stores nothing.
         */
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
        /**
         * Outgoing rows use status 0 before sending, 1 once sent and 3 on failure; an incoming
         * receipt sets the matching row to this value.
         */
        private const val STATUS_READ = 2
    }

    // Viens loks katram peer, lai operacijas ar vienu peer neiet paralelli.
    private val peerMutexes = ConcurrentHashMap<String, Mutex>()
    /** Sarjallistaa liitteen haun ja purun. */
    private val attachmentRetryMutex = Mutex()

    /**
     * Lokālā sarakstes vēsture ar peer.
     */
    fun history(peer: String): Flow<List<ChatMessage>> =
        HistoryMapFlow(messages.forPeer(peer))

    /**
     * Dzēš ziņu un tās pielikuma failu.
     */
    suspend fun deleteMessage(id: Long) {
        // The file is removed before the row because its path is read from the row; a failed file
        // delete is ignored and the row is still deleted.
        withContext(Dispatchers.IO) {
            messages.attachmentPathById(id)?.let { runCatching { File(it).delete() } }
            messages.deleteById(id)
        }
    }

    /**
     * Maps the DAO's conversation list into Conversation rows through ConversationsMapFlow, just
     * as history and groups wrap their own DAO flows.
     */
    fun conversations(): Flow<List<Conversation>> =
        ConversationsMapFlow(messages.conversations())

    /**
     * Bloķētie lietotāji.
     */
    fun blocked(): Flow<List<String>> = messages.blockedFlow()

    /**
     * Bloķē lokāli uzreiz, pēc tam sinhronizē ar serveri parakstītu pieprasījumu ar nonce.
     */
    suspend fun block(peer: String): Result<Unit> = withContext(Dispatchers.IO) {
        // The local block is written outside runCatching, so a database failure throws, while a
        // server failure only yields a failed Result and leaves the local block in place.
        messages.block(BlockedEntity(peer))
        runCatching {
            val ts = System.currentTimeMillis() / 1000
            val nonce = UUID.randomUUID().toString()
            // The peer appears in the signature only as a SHA-256 hex digest: the canonical string
            // is "block", base64 of me, that digest, ts and nonce, one per line.
            val content = canonicalSigned("block", me, listOf(sha256Hex(peer)), ts, nonce)
            api.blockUser(BlockRequest(me, peer, ts, nonce, crypto.signAccount(content)))
            Unit
        }.onFailure { e ->
            Log.w(TAG, "eston synkronointi palvelimelle epaonnistui: ${e.message}")
        }
    }

    /**
     * Mirrors block: the local unblock happens first and is kept even if the signed server request
     * fails.
     */
    suspend fun unblock(peer: String): Result<Unit> = withContext(Dispatchers.IO) {
        messages.unblock(peer)
        runCatching {
            val ts = System.currentTimeMillis() / 1000
            val nonce = UUID.randomUUID().toString()
            // Only the action word "unblock" separates this signature from block's; the rest of
            // the canonical string has the same layout.
            val content = canonicalSigned("unblock", me, listOf(sha256Hex(peer)), ts, nonce)
            api.unblockUser(BlockRequest(me, peer, ts, nonce, crypto.signAccount(content)))
            Unit
        }.onFailure { e ->
            Log.w(TAG, "eston poiston synkronointi epaonnistui: ${e.message}")
        }
    }

    /* -------------------------- grupas -------------------------- */

    fun groups(): Flow<List<GroupInfo>> =
        GroupsMapFlow(messages.groupsFlow())

    fun groupMembers(groupId: String): Flow<List<String>> = messages.membersFlow(groupId)

    // Group operations: looking up a group, creating it, adding and removing members, and leaving
    // a group. Changes to membership are sent to the affected members through the shared fan-out path.
    suspend fun isGroup(peer: String): Boolean =
        withContext(Dispatchers.IO) { messages.isGroup(peer) }

    /**
     * Returns null when the group is not stored locally; otherwise copies id, name and creator out
     * of the entity.
     */
    suspend fun groupInfo(groupId: String): GroupInfo? = withContext(Dispatchers.IO) {
        messages.group(groupId)?.let { GroupInfo(it.groupId, it.name, it.createdBy) }
    }
    /**
     * createGroupOnIo is an extension on the IO CoroutineScope, so the action runs with that scope
     * as its receiver.
     */
    suspend fun createGroup(name: String, members: List<String>): String =
        withContext(Dispatchers.IO) { createGroupOnIo(name, members) }

    /**
     * Builds a CreateGroupAction from the members, this repository and the name, invokes it with
     * this scope and returns its String result unchanged.
     */
    private suspend fun CoroutineScope.createGroupOnIo(name: String, members: List<String>): String =
        CreateGroupAction(members, this@MessageRepository, name)(this)

    /**
     * Add a member to an existing group and notify everyone involved: the new
     * member together with the group's full membership, the existing members of
     * the change. Idempotent — adding someone who is already a member is a
     * no-op (nothing is written or sent).
     */
    suspend fun addGroupMember(groupId: String, username: String) {
        withContext(Dispatchers.IO) {
            // Throws when the group is unknown; no creator check is made here, unlike
            // removeGroupMember.
            val group = messages.group(groupId) ?: error("ryhmaa ei loydy")
            val existing = messages.members(groupId)
            if (username in existing) return@withContext
            // The local member row is written before anything is sent, so failed sends still leave
            // the member added locally.
            messages.putMember(GroupMemberEntity(groupId, username))
            val allMembers = existing + username
            // The new member gets a full grp_create rather than a grp_add; the receiving handler
            // accepts it only when the list contains that user, and allMembers ends with username.
            // Example: existing [ann, bob] plus cid gives members [ann, bob, cid].
            val config = JSONObject()
                .put("t", TYPE_GROUP_CREATE).put("g", groupId)
                .put("name", group.name).put("by", group.createdBy)
                .put("members", JSONArray(allMembers))
                .toString()
            fanOut(listOf(username), config)
            val add = JSONObject().put("t", TYPE_GROUP_ADD).put("g", groupId).put("user", username).toString()
            // Existing members get only the grp_add; their handlers accept it when me is already
            // in their own member list.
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
            // Only the creator stored with the group may remove; anyone else gets an
            // IllegalStateException from error.
            if (group.createdBy != me) error("vain ryhman luoja voi poistaa jasenia")
            val members = messages.members(groupId)
            // Removing a non-member is a no-op, with nothing written or sent.
            if (username !in members) return@withContext
            messages.removeMember(groupId, username)
            val remove = JSONObject()
                .put("t", TYPE_GROUP_REMOVE).put("g", groupId).put("user", username)
                .toString()
            // Because the list was read before removeMember, the removed user's handler sees user
            // equal to its own name and deletes its copy of the group and members.
            fanOut(members, remove) // includes the removed member
        }
    }

    /**
     * Leave a group. The departing member notifies the others and wipes their
     * own copy: the members, the group and its conversation.
     */
    suspend fun leaveGroup(groupId: String) {
        withContext(Dispatchers.IO) {
            // The list is read before the local wipe below, since after clearMembers nobody would
            // be left to notify.
            val others = messages.members(groupId).filter { it != me }
            val leave = JSONObject().put("t", TYPE_GROUP_LEAVE).put("g", groupId).put("user", me).toString()
            // fanOut swallows failures per recipient, so the local wipe follows even if nobody
            // could be reached.
            fanOut(others, leave)
            messages.clearMembers(groupId)
            messages.deleteGroup(groupId)
            // deleteConversation removes the group's message rows and attachment files, because
            // group rows use the group id as peer.
            deleteConversation(groupId)
        }
    }

    /** Nosūta vienu šifrētu ielādi katram grupas loceklim (bez pašam).
     *  Kļūda vienam loceklim netraucē pārējiem. */
    internal suspend fun fanOut(recipients: List<String>, payload: String) {
        // Sends run one after another in list order, and me is skipped so a list that includes
        // this account never encrypts to itself. A Throwable from one recipient is logged and the
        // loop moves on, so the caller never sees a send failure.
        recipients.filter { it != me }.forEach { to ->
            try {
                sendEncrypted(to, payload)
            } catch (t: Throwable) {
                Log.w(TAG, "ryhmalevitys epaonnistui ($to): ${t.message}")
            }
        }
    }

    /** Grupas ziņa. Vēstures ieraksts ar peer=grupas id. */
    suspend fun sendGroupText(groupId: String, text: String): Unit = withContext(Dispatchers.IO) {
        // Recipients are read before the local insert; the row uses the group id as peer and me as
        // senderName.
        val msgId = UUID.randomUUID().toString()
        val recipients = messages.members(groupId)
        messages.insert(
            MessageEntity(
                peer = groupId, fromMe = true, text = text,
                status = 0, msgId = msgId, senderName = me,
            )
        )
        val json = JSONObject()
            .put("t", TYPE_GROUP_MSG).put("g", groupId).put("id", msgId)
            .put("from", me).put("body", text).toString()
        fanOut(recipients, json)
        // Status becomes 1 after the fan-out even when some or all recipients failed, since fanOut
        // reports no errors.
        messages.updateStatus(msgId, 1)
    }

    /** Grupas attēls. Blobu augšupielādē VIENREIZ, un visi locekļi saņem to pašu
     *  blob id, atslēgu un iv. */
    suspend fun sendGroupImage(groupId: String, uri: Uri): Unit = withContext(Dispatchers.IO) {
        val msgId = UUID.randomUUID().toString()
        val recipients = messages.members(groupId)
        // prepareImage yields the local path, the encrypted blob in base64, the key and the iv;
        // the same key and iv go to every member.
        val out = attachments.prepareImage(uri)
        try {
            messages.insert(
                MessageEntity(
                    peer = groupId, fromMe = true, text = "",
                    type = 1, imagePath = out.localPath,
                    status = 0, msgId = msgId, senderName = me,
                )
            )
        } catch (insertError: Exception) {
            // Ievietošana neizdevās pirms augšupielādes — izdzēš sagatavoto lokālo failu.
            try { File(out.localPath).delete() } catch (_: Throwable) { }
            throw insertError
        }
        // The upload and fan-out are not wrapped: an upload exception leaves this function with
        // the row still at status 0, and status 3 is never set here.
        val blobId = api.uploadBlob(BlobUpload(blob = out.blobB64)).blobId
        val json = JSONObject()
            .put("t", TYPE_GROUP_IMG).put("g", groupId).put("id", msgId).put("from", me)
            .put("blob", blobId).put("key", out.key).put("iv", out.iv).toString()
        // One payload string is built once and encrypted separately for each recipient, so every
        // member downloads the same blob.
        fanOut(recipients, json)
        messages.updateStatus(msgId, 1)
    }

    suspend fun sendGroupFile(groupId: String, uri: Uri): Unit = withContext(Dispatchers.IO) {
        val msgId = UUID.randomUUID().toString()
        // Follows sendGroupImage but with type 2 and the original file name, which also travels in
        // the payload so receivers save the file under it.
        val members = messages.members(groupId)
        // Prepare the encrypted local copy first, then record the local sent row
        // pointing to that copy before any upload.
        val prepared = attachments.prepareFile(uri)
        try {
            messages.insert(
                MessageEntity(
                    peer = groupId, fromMe = true, text = "",
                    status = 0, type = 2,
                    imagePath = prepared.localPath, fileName = prepared.name,
                    msgId = msgId, senderName = me,
                )
            )
        } catch (e: Exception) {
            // The row was not stored, so drop the local copy again.
            runCatching { File(prepared.localPath).delete() }
            throw e
        }
        // Upload the encrypted blob, then send its id and key to every member.
        val blobId = api.uploadBlob(BlobUpload(prepared.blobB64)).blobId
        val payload = JSONObject().put("t", TYPE_GROUP_FILE).put("g", groupId)
            .put("id", msgId).put("from", me).put("blob", blobId).put("key", prepared.key)
            .put("iv", prepared.iv).put("name", prepared.name).toString()
        fanOut(members, payload)
        // Set to 1 whatever the per-member send results were.
        messages.updateStatus(msgId, 1)
    }

    /**
     * Files are deleted one by one with errors ignored, then every row for the peer is cleared;
     * group ids work here because group rows store the group id as peer.
     */
    suspend fun deleteConversation(peer: String): Unit = withContext(Dispatchers.IO) {
        messages.attachmentPaths(peer).forEach {
            runCatching {
                File(it).delete()
            }
        }
        messages.clearPeer(peer)
    }

    suspend fun register(): Unit = withContext(Dispatchers.IO) {
        // Key installation runs before the bundle that is uploaded is built.
        crypto.installIfNeeded()
        val ts = System.currentTimeMillis() / 1000
        val nonce = UUID.randomUUID().toString()
        val upload = crypto.buildUploadBundle(me)
        // The four hashes are signed in this fixed order; the prekey list is first put in
        // canonical form, sorted by id with one "id:key" per line, so its hash does not depend on
        // list order.
        val contentHashes = listOf(
            sha256Hex(upload.identityKey),         // identitātes atslēgu
            sha256Hex(upload.signedPreKey),        // signēto preatslēgu
            sha256Hex(canonicalPreKeys(upload.preKeys)), // preatslēgu komplektu
            sha256Hex(upload.accountKey),          // konta atslēgu
        )
        val signature = crypto.signAccount(
            canonicalSigned("register", me, contentHashes, ts, nonce),
        )
        // The bundle is sent as a copy with ts, nonce and sig filled in; the signature covers the
        // canonical string of hashes, not the bundle JSON.
        api.register(upload.copy(ts = ts, nonce = nonce, sig = signature))
    }

    suspend fun registerFcmToken(token: String): Unit = withContext(Dispatchers.IO) {
        val ts = System.currentTimeMillis() / 1000
        val nonce = UUID.randomUUID().toString()
        // The token is sent in the request as is, and only its SHA-256 hex appears in the string
        // signed under the action "token".
        api.registerToken(
            TokenRequest(me, token, ts, nonce, crypto.signAccount(
                canonicalSigned("token", me, listOf(sha256Hex(token)), ts, nonce)
            ))
        )
    }

    /** Clear this account's stored FCM token by registering a signed empty token. */
    suspend fun clearFcmToken(): Unit = withContext(Dispatchers.IO) {
        val ts = System.currentTimeMillis() / 1000L
        val nonce = UUID.randomUUID().toString()
        // Clearing reuses the "token" action with an empty token, so the signed string is built
        // the same way registerFcmToken would build it for "".
        val fcmHash = sha256Hex("")
        val canonical = canonicalSigned("token", me, listOf(fcmHash), ts, nonce)
        api.registerToken(
            TokenRequest(me, "", ts, nonce, crypto.signAccount(canonical))
        )
    }

    /** Send a text message. Inserts locally, sends it, then marks it sent (or failed on error). */
    suspend fun sendText(toUser: String, text: String): Unit = withContext(Dispatchers.IO) {
        // The client UUID is both the local msgId and the payload "id", which the receiver echoes
        // back in its receipt to mark this row read.
        val clientId = UUID.randomUUID().toString()
        // Optimistic local insert.
        messages.insert(
            MessageEntity(
                msgId = clientId, peer = toUser, fromMe = true,
                text = text, status = 0, type = 0
            )
        )
        try {
            val payload = JSONObject()
                .put("t", TYPE_MSG).put("id", clientId).put("body", text).toString()
            sendEncrypted(toUser, payload)
            messages.updateStatus(clientId, 1)
        } catch (e: Exception) {
            // Status 3 marks the row failed before the exception is rethrown to the caller.
            messages.updateStatus(clientId, 3)
            throw e
        }
    }

    /** Send an image: prepare the encrypted attachment, upload the blob, then send a small
     *  descriptor message containing the blob id + key + iv. */
    suspend fun sendImage(toUser: String, uri: Uri): Unit = withContext(Dispatchers.IO) {
        val clientId = UUID.randomUUID().toString()
        // Prepared before the insert; if the insert fails, the prepared local file is deleted and
        // the error rethrown, so neither a row nor a file is left.
        val prepared = attachments.prepareImage(uri)
        try {
            // Record the outgoing image locally with its path.
            messages.insert(
                MessageEntity(
                    msgId = clientId, peer = toUser, fromMe = true,
                    text = "", status = 0, type = 1,
                    imagePath = prepared.localPath
                )
            )
        } catch (e: Exception) {
            runCatching { File(prepared.localPath).delete() }
            throw e
        }
        // Upload and send share one try, so a failure in either marks the row 3.
        try {
            val blobId = api.uploadBlob(BlobUpload(prepared.blobB64)).blobId
            val payload = JSONObject()
                .put("t", TYPE_IMG).put("id", clientId)
                .put("blob", blobId)
                .put("key", prepared.key).put("iv", prepared.iv)
                .toString()
            // The key and iv needed to decrypt the blob travel only inside this encrypted message.
            sendEncrypted(toUser, payload)
            messages.updateStatus(clientId, 1)
        } catch (e: Exception) {
            messages.updateStatus(clientId, 3)
            throw e
        }
    }

    /** Uploads the prepared file as a blob and sends the blob reference, key and IV to [toUser]. */
    suspend fun sendFile(toUser: String, uri: Uri): Unit = withContext(Dispatchers.IO) {
        val msgId = UUID.randomUUID().toString()
        val prepared = attachments.prepareFile(uri)
        try {
            // Record the outgoing message before uploading; drop the prepared file if that fails.
            messages.insert(
                MessageEntity(
                    msgId = msgId,
                    peer = toUser,
                    fromMe = true,
                    text = "",
                    status = 0,
                    type = 2,
                    imagePath = prepared.localPath,
                    fileName = prepared.name,
                )
            )
        } catch (e: Exception) {
            runCatching { File(prepared.localPath).delete() }
            throw e
        }
        try {
            // Same order as sendImage: upload, then the descriptor with the file name, with any
            // failure marking the row 3.
            val blob = api.uploadBlob(BlobUpload(prepared.blobB64)).blobId
            val payload = JSONObject()
                .put("t", TYPE_FILE)
                .put("id", msgId)
                .put("blob", blob)
                .put("key", prepared.key)
                .put("iv", prepared.iv)
                .put("name", prepared.name)
                .toString()
            sendEncrypted(toUser, payload)
            messages.updateStatus(msgId, 1)
        } catch (e: Exception) {
            messages.updateStatus(msgId, 3)
            throw e
        }
    }

    /** Encrypt [payload] for [toUser] (establishing a session first if needed), then send it. */
    private suspend fun sendEncrypted(toUser: String, payload: String) {
        // Device id 1 is used for every peer, matching the address pollOnce uses when decrypting.
        val addr = SignalProtocolAddress(toUser, 1)
        // Session setup and encryption run under the per-peer lock.
        val env = withPeerLock(toUser) {
            ensureSession(addr, toUser)
            crypto.encrypt(addr, payload.toByteArray())
        }
        // Signing and the network send happen after the lock is released; the signed string covers
        // the envelope type and a hash of the ciphertext body.
        val ts = System.currentTimeMillis() / 1000
        val nonce = UUID.randomUUID().toString()
        val canonical = canonicalSend(me, toUser, env.type, env.body, ts, nonce)
        api.send(
            SendRequest(
                from = me,
                to = toUser,
                type = env.type,
                body = env.body,
                ts = ts,
                nonce = nonce,
                sig = crypto.signAccount(canonical),
            )
        )
    }

    // -- Canonical signing strings. --

    private fun canonicalSend(from: String, to: String, type: Int, body: String, ts: Long, nonce: String): String {
        // Base64 with NO_WRAP contains no newline, so a name cannot add or shift a line in the
        // signed string. Example: from "ann" becomes "YW5u", giving the lines send, YW5u, base64
        // of to, type, body hash, ts, nonce.
        val f = b64(from)
        val t = b64(to)
        val bodyHash = sha256Hex(body)
        return listOf("send", f, t, type.toString(), bodyHash, ts.toString(), nonce).joinToString("\n")
    }

    /**
     * Hashes the UTF-8 bytes and prints each byte as two lowercase hex digits; Formatter treats a
     * negative Byte as unsigned, so -1 prints as "ff" and the result is always 64 characters.
     */
    private fun sha256Hex(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Shared layout for account-signed requests: action, base64 username, the content parts in the
     * given order, then ts and nonce, joined by newlines. With one content part, as in block, the
     * string has five lines.
     */
    private fun canonicalSigned(
        action: String,
        username: String,
        contentParts: List<String>,
        ts: Long,
        nonce: String,
    ): String {
        val u = b64(username)
        return (listOf(action, u) + contentParts + listOf(ts.toString(), nonce)).joinToString("\n")
    }

    /**
     * Sorting with PreKeyIdComparator before joining makes the same key set produce the same
     * string whatever order the list arrived in.
     */
    private fun canonicalPreKeys(preKeys: List<UploadPreKey>): String =
        preKeys.sortedWith(PreKeyIdComparator()).joinToString("\n") { "${it.id}:${it.key}" }

    /**
     * Ids are sorted ascending and joined with commas: [42, 7, 13] becomes "7,13,42", so the ack
     * signature does not depend on the order ackIds were collected in.
     */
    private fun canonicalIds(ids: List<Long>): String =
        ids.sorted().joinToString(",")

    private fun b64(value: String): String =
        Base64.encodeToString(value.toByteArray(), Base64.NO_WRAP)

    /**
     * One Mutex per peer is created on first use and kept in the map. Mutex is not reentrant, so
     * block must not take the same peer's lock again or it suspends forever.
     */
    private suspend fun <T> withPeerLock(peer: String, block: suspend () -> T): T {
        val mutex = peerMutexes.computeIfAbsent(peer) { Mutex() }
        // The return inside withLock returns from this function, and withLock still releases the
        // lock on return or exception.
        mutex.withLock { return block() }
    }

    private suspend fun ensureSession(addr: SignalProtocolAddress, toUser: String) {
        // A bundle is fetched only when no session exists; because this runs inside the peer lock,
        // two sends cannot both fetch and establish a session for one peer.
        if (crypto.hasSession(addr)) return
        val bundle = api.fetchBundle(toUser)
        crypto.establishSession(addr, bundle)
    }

    /**
     * Runs on IO and passes the nullable result through unchanged.
     */
    suspend fun safetyNumber(peer: String): String? =
        withContext(Dispatchers.IO) { crypto.safetyNumber(me, peer) }

    /** Vai peer identitates atslega ir mainijusies. */
    suspend fun peerIdentityChanged(peer: String): Boolean {
        // Unlike most methods here, this does not switch to Dispatchers.IO and runs on the
        // caller's context.
        return crypto.peerIdentityChanged(peer)
    }

    /** Apstiprina mainito identitati. */
    suspend fun acknowledgePeerIdentity(peer: String) {
        // Also runs on the caller's context, like peerIdentityChanged.
        crypto.acknowledgePeerIdentity(peer)
    }

    /** Darbina aptaujas ciklu, lidz korutine tiek atcelta. */
    suspend fun pollLoop(intervalMs: Long = 3_000) {
        // Startejot atiestata iestregusos zinojumus.
        try { messages.resetStuckMessages() } catch (t: Throwable) {
            // A cleanup failure is logged and polling still starts.
            Log.e(TAG, "jumiviestien siivous epaonnistui", t)
        }
        // cycle is post-incremented, so prekeys are checked on cycles 0, 20, 40 and so on; with
        // the default interval that is once every 20 delays of 3000 ms, at least 60 s apart.
        var cycle = 0
        while (true) {
            // Poll failures are swallowed so one bad round does not end the loop; the loop has no
            // exit and stops only when cancellation is thrown from delay.
            runCatching { pollOnce() }
            // Ik pec 20 cikliem papildina prekey atslegas.
            if (cycle++ % 20 == 0) {
                runCatching { replenishPreKeysIfNeeded() }
            }
            delay(intervalMs)
        }
    }

    // --- Poll: hae, pura, kuittaa, poista palvelimelta ---

    /** Palauttaa NAKYVINA (ei-control) viestien maaran.
     *
     *  pollMutex: pollaukset eivat aja rinnakkain.
     *
     *  Jokainen viesti puretaan erikseen, joten yhden viestin virhe ei kaada muita.
     *  Viesti, jonka purku epaonnistuu liian monta kertaa, kuitataan pois palvelimelta. */
    suspend fun pollOnce(): Int = pollMutex.withLock { withContext(Dispatchers.IO) {
        // The poll signature is a pipe-separated string of "poll", me and the timestamp in
        // seconds, with no nonce or base64, unlike the canonical strings.
        val ts = System.currentTimeMillis() / 1000
        val sig = crypto.signAccount("poll|$me|$ts")
        val incoming = api.poll(me, ts, sig)
        // An empty inbox returns 0 with no ack, blob deletion or receipt; the attachment retry in
        // also still runs.
        if (incoming.isEmpty()) return@withContext 0

        // Acks, blob deletions and receipts are collected during the loop and carried out only
        // after every envelope has been tried.
        val ackIds = mutableListOf<Long>()
        val blobsToDelete = mutableListOf<String>()
        val receipts = mutableListOf<Pair<String, String>>() // (lahettaja, msgId) -> toimituskuittaus
        var visible = 0
        for (env in incoming) {
            // Decryption and handling share one runCatching, so a database error in handlePayload
            // counts as a failed attempt just like a decryption error.
            val outcome = runCatching {
                val addr = SignalProtocolAddress(env.from, 1)
                // Purku lahettajakohtaisen lukon alla.
                val payload = withPeerLock(env.from) { PlainTextDecryptor(this@MessageRepository, addr, env)() }
                handlePayload(env.from, payload)
            }
            // Success acknowledges the envelope even when the payload was dropped, as for a
            // blocked sender or an unknown type, and clears its failure counter.
            outcome.onSuccess { r ->
                if (r.visible) visible++
                r.blobToDelete?.let { blobsToDelete += it }
                if (r.receiptTo != null && r.receiptMsgId != null) receipts += r.receiptTo to r.receiptMsgId
                ackIds += env.id
                decryptAttempts.remove(env.id)
            }.onFailure { e ->
                val tries = (decryptAttempts[env.id] ?: 0) + 1
                decryptAttempts[env.id] = tries
                Log.w(TAG, "purku epaonnistui id=${env.id} (yritys $tries): ${e.message}")
                if (tries >= MAX_DECRYPT_ATTEMPTS) {
                    // Liian monta epaonnistunutta yritysta: kuitataan pois palvelimelta.
                    ackIds += env.id
                    decryptAttempts.remove(env.id)
                }
            }
        }
        if (ackIds.isNotEmpty()) {
            val ats = System.currentTimeMillis() / 1000
            val anonce = UUID.randomUUID().toString()
            // The signed content is the SHA-256 hex of the sorted, comma-joined ids, while the
            // request carries ackIds in collection order.
            val acanon = canonicalSigned("ack", me, listOf(sha256Hex(canonicalIds(ackIds))), ats, anonce)
            api.ack(AckRequest(me, ackIds, ats, anonce, crypto.signAccount(acanon)))
        }
        // Liitteiden poistot vasta kuittauksen jalkeen; virheet ohitetaan.
        for (blobId in blobsToDelete) runCatching { api.deleteBlob(BlobId(blobId)) }
        // Toimituskuittaukset vasta kun viestit on kuitattu palvelimelta.
        for ((who, msgId) in receipts) sendReceiptFor(who, msgId)
        // The also block runs after withLock has returned, so the attachment retry happens outside
        // pollMutex under its own mutex; it is skipped when the poll itself throws.
        visible
    } }.also {
        // Keskeneraisten liitelatausten uusi yritys; virhe vain lokitetaan.
        runCatching { retryPendingAttachments() }.onFailure {
            Log.w(TAG, "liitteiden uudelleenyritys epaonnistui: ${it.message}")
        }
    }

    // Kasittelee saapuneen viestin: tallentaa viestit ja liitteet seka ryhmamuutokset.
    // Jos liitteen lataus epaonnistuu, blobin tiedot tallennetaan myohempaa latausta varten.
    private suspend fun handlePayload(from: String, payload: String): PayloadResult {
        // Blocked senders are checked before parsing; their message is dropped without a row and
        // still counts as a success, so pollOnce acknowledges it.
        if (messages.isBlocked(from)) {
            Log.i(TAG, "estetyn viesti pudotettu: $from")
            return PayloadResult(false)
        }
        val obj = runCatching { JSONObject(payload) }.getOrNull()
        // Any payload that is not a JSON object with a "t" key is stored verbatim as an incoming
        // text row with no id and no receipt.
        if (obj == null || !obj.has("t")) {
            // Ei JSON-rakennetta: tallennetaan sellaisenaan tekstina
            messages.insert(MessageEntity(peer = from, fromMe = false, text = payload))
            return PayloadResult(true)
        }
        when (obj.getString("t")) {
            TYPE_MSG -> {
                // optString gives "" for a missing id; the row is still stored and sendReceiptFor
                // later skips the empty id.
                val id = obj.optString("id")
                messages.insert(
                    MessageEntity(msgId = id, peer = from, fromMe = false, text = obj.optString("body")),
                )
                return PayloadResult(true, receiptTo = from, receiptMsgId = id)
            }
            TYPE_RECEIPT -> {
                val id = obj.optString("id")
                // A receipt only updates the existing local row with that msgId; it creates
                // nothing and is not counted as visible.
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
                // A failed download or decryption yields null; the row is still stored with blob,
                // key and iv kept so retryPendingAttachments can fetch it later.
                val path = runCatching {
                    val data = api.downloadBlob(blob)
                    attachments.saveImage(data.blob, key, iv)
                }.getOrNull()
                // tyyppi: 1 = kuva, 2 = tiedosto
                messages.insert(
                    MessageEntity(
                        msgId = id, peer = from, fromMe = false, text = "", type = 1,
                        imagePath = path,
                        blobId = if (path == null) blob else null,
                        attachmentKey = if (path == null) key else null,
                        attachmentIv = if (path == null) iv else null,
                    ),
                )
                // Only a saved attachment queues its blob for server deletion and a receipt to the
                // sender; for a deferred one, retryPendingAttachments does both once it succeeds.
                return if (path != null) PayloadResult(true, blob, from, id) else PayloadResult(true)
            }
            TYPE_FILE -> {
                val id = obj.optString("id")
                val blob = obj.optString("blob")
                val key = obj.optString("key")
                val iv = obj.optString("iv")
                // A missing or empty name falls back to "tiedosto".
                val name = obj.optString("name").ifEmpty { "tiedosto" }
                val path = runCatching {
                    val data = api.downloadBlob(blob)
                    attachments.saveFile(data.blob, key, iv, name)
                }.getOrNull()
                messages.insert(
                    MessageEntity(
                        msgId = id, peer = from, fromMe = false, text = "", type = 2,
                        imagePath = path, fileName = name,
                        blobId = if (path == null) blob else null,
                        attachmentKey = if (path == null) key else null,
                        attachmentIv = if (path == null) iv else null,
                    ),
                )
                return if (path != null) PayloadResult(true, blob, from, id) else PayloadResult(true)
            }
            TYPE_GROUP_CREATE -> {
                val groupId = obj.optString("g")
                // A missing name falls back to the group id and a missing creator to the sender.
                val name = obj.optString("name").ifEmpty { groupId }
                val by = obj.optString("by").ifEmpty { from }
                val array = obj.optJSONArray("members")
                val members = buildList {
                    if (array != null) {
                        for (i in 0 until array.length()) add(array.optString(i))
                    }
                }.filter { !it.isBlank() }
                // A blank group id or a member list without this account is rejected before
                // anything is written.
                if (groupId.isBlank() || !members.contains(me)) {
                    Log.w(TAG, "hylattiin grp_create ($from): emme ole jasenlistassa")
                    return PayloadResult(false)
                }
                // Olemassa olevan ryhman saa maaritella uudelleen vain sen luoja
                val existing = messages.group(groupId)
                // A stored group may be redefined only by a sender equal to its stored creator; a
                // group id not yet stored is accepted from any sender.
                if (existing != null && from != existing.createdBy) {
                    Log.w(TAG, "hylattiin grp_create ($from): ei ryhman luoja")
                    return PayloadResult(false)
                }
                // Membership is replaced, not merged: clearMembers then re-adds every listed name,
                // so a name missing from the new list is dropped.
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
                // A blank user is ignored, but the envelope still counts as handled.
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
                // When this account is removed, the group and member rows are deleted while the
                // conversation rows under the group id are kept, unlike leaveGroup.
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
                // Only the sender's own member entry is removed, provided the group is stored.
                if (messages.isGroup(groupId)) {
                    messages.removeMember(groupId, from)
                }
                return PayloadResult(false)
            }
            TYPE_GROUP_MSG -> {
                val groupId = obj.optString("g")
                // Group texts and group attachments both pass isKnownGroupSender, so payloads for
                // unknown groups or from non-members are dropped yet acknowledged.
                if (!isKnownGroupSender(groupId, from)) {
                    return PayloadResult(false)
                }
                // Group rows use the group id as peer and the sender as senderName, and no receipt
                // is queued for group messages.
                messages.insert(
                    MessageEntity(
                        msgId = obj.optString("id"), peer = groupId, fromMe = false,
                        text = obj.optString("body"), senderName = from,
                    ),
                )
                return PayloadResult(true)
            }
            TYPE_GROUP_IMG, TYPE_GROUP_FILE -> {
                val groupId = obj.optString("g")
                if (!isKnownGroupSender(groupId, from)) {
                    return PayloadResult(false)
                }
                // One branch serves both tags: isImage picks saveImage or saveFile and row type 1
                // or 2.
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
                        msgId = id, peer = groupId, fromMe = false, text = "",
                        type = if (isImage) 1 else 2,
                        imagePath = path,
                        fileName = if (isImage) null else name,
                        blobId = if (path == null) blob else null,
                        attachmentKey = if (path == null) key else null,
                        attachmentIv = if (path == null) iv else null,
                        senderName = from,
                    ),
                )
                // Unlike direct attachments, no blob deletion or receipt is queued here; other
                // members use the same blob id.
                return PayloadResult(true)
            }
            else -> return PayloadResult(false)
        }
    }

    // Accepts a group message only if the group is known and the sender is one of its members.
    private suspend fun isKnownGroupSender(groupId: String, from: String): Boolean {
        // A blank id is rejected before the database lookup.
        if (groupId.isBlank() || !messages.isGroup(groupId)) {
            Log.w(TAG, "hylattiin ryhmaviesti ($from): tuntematon ryhma")
            return false
        }
        if (!messages.members(groupId).contains(from)) {
            Log.w(TAG, "hylattiin ryhmaviesti ($from): ei ryhman jasen")
            return false
        }
        return true
    }

    // Sends an encrypted delivery receipt for a message; a failure is only logged.
    private suspend fun sendReceiptFor(from: String, msgId: String) {
        // A message with no id produces no receipt.
        if (msgId.isEmpty()) return
        // Any failure, including one from sendEncrypted, is logged and swallowed, so one failed
        // receipt does not stop the ones after it.
        runCatching {
            val payload = JSONObject().put("t", TYPE_RECEIPT).put("id", msgId).toString()
            sendEncrypted(from, payload)
        }.exceptionOrNull()?.let { e ->
            Log.w(TAG, "kuittauksen lahetys epaonnistui ($from/$msgId): ${e.message}")
        }
    }

    /**
     * Liitteen uudelleenyritys: käy läpi liitteet, joiden haku epäonnistui
     * ja joita yrittää vielä — hakee blobin, purkaa ja tallentaa paikalliseksi.
     * Onnistuminen merkitsee viestin liitteen valmiiksi. Sarjallistetaan
     * [attachmentRetryMutex]:llä.
     */
    private suspend fun retryPendingAttachments() = attachmentRetryMutex.withLock {
        withContext(Dispatchers.IO) {
            // The same now selects the due rows and is the base for every new retry time in this
            // batch.
            val now = System.currentTimeMillis()
            // The DAO receives the time, MAX_ATTACHMENT_RETRIES and ATTACHMENT_RETRY_BATCH as its
            // selection limits.
            for (m in messages.pendingDownloads(now, MAX_ATTACHMENT_RETRIES, ATTACHMENT_RETRY_BATCH)) {
                // Rows missing blob, key or iv are skipped without being marked, so here they are
                // neither completed nor rescheduled.
                val blob = m.blobId ?: continue
                val key = m.attachmentKey ?: continue
                val iv = m.attachmentIv ?: continue
                // Download and decryption are chained, so a failure in either reaches onFailure as
                // one error.
                runCatching { api.downloadBlob(blob) }
                    .mapCatching { dl ->
                        // Tyyppi 1 = kuva
                        if (m.type == 1) {
                            attachments.saveImage(dl.blob, key, iv)
                        } else {
                            attachments.saveFile(
                                dl.blob, key, iv, m.fileName ?: "tiedosto"
                            )
                        }
                    }
                    .onSuccess { local ->
                        messages.completeDownload(m.id, local)
                        // Onnistui — siivoa blob palvelimelta.
                        runCatching { api.deleteBlob(BlobId(blob)) }
                        // Liite vihdoin onnistui → lyö kuittaus sisällöstä.
                        sendReceiptFor(m.peer, m.msgId)
                        Log.i(TAG, "liitteen uudelleenyritys onnistui id=${m.id}")
                    }
                    .onFailure { e ->
                        val attempt = m.attachmentAttempts + 1
                        // The delay is picked by the attempt count before this try: 0 gives 5000
                        // ms, 3 gives 300000 ms, and 8 or more falls back to the last entry,
                        // 21600000 ms. The next due time is now plus that delay.
                        val backoff = ATTACHMENT_RETRY_BACKOFF_MS
                            .getOrElse(m.attachmentAttempts) { ATTACHMENT_RETRY_BACKOFF_MS.last() }
                        messages.markAttachmentRetry(m.id, now + backoff)
                        Log.w(TAG, "liitteen uudelleenyritys epaonnistui id=${m.id} (yritys $attempt): ${e.message}")
                    }
            }
        }
    }

    /** Ryhmän tiedot. */
    data class GroupInfo(val groupId: String, val name: String, val createdBy: String)

    /** Chat-näkymän viesti. */
    data class ChatMessage(
        val id: Long,
        val fromMe: Boolean,
        val text: String,
        val ts: Long,
        val status: Int,
        val type: Int,
        val imagePath: String?,
        val fileName: String?,
        val senderName: String? = null,
    )

    /** Keskustelulistan rivi: vastapuoli ja viimeisin viesti. */
    data class Conversation(
        val peer: String,
        val lastText: String,
        val lastType: Int,
        val lastFileName: String?,
        val lastFromMe: Boolean,
        val ts: Long,
    )

    /** Täydentää palvelimen esiavainpoolin, jos siinä on alle 5 avainta. */
    private suspend fun replenishPreKeysIfNeeded() = withContext(Dispatchers.IO) {
        val info = api.poolInfo(me)
        /**
         * Nothing is done while the server reports at least MIN_PREKEYS keys.
         */
        if (info.count >= MIN_PREKEYS) return@withContext
        val localMaxPreKeyId = crypto.localMaxPreKeyId()
        // Jos paikallisesti on jo avaimia palvelimen seuraavasta id:stä alkaen, lähetetään ne uudelleen.
        val toGenerate = if (localMaxPreKeyId >= info.nextId) {
            crypto.existingPreKeysFrom(info.nextId)
        } else {
            crypto.generateMorePreKeys(maxOf(info.nextId, localMaxPreKeyId + 1), TARGET_PREKEYS - info.count)
        }
        /**
         * When nothing was produced, no request is sent, and first() in the log below is never
         * called on an empty list.
         */
        if (toGenerate.isEmpty()) return@withContext

        val ts = System.currentTimeMillis() / 1000
        val nonce = UUID.randomUUID().toString()
        /**
         * Signed like register's prekey part: the keys are put in canonical id order and hashed,
         * and that single hash is the content part.
         */
        val canonical = canonicalSigned(
            "addprekeys", me, listOf(sha256Hex(canonicalPreKeys(toGenerate))), ts, nonce,
        )
        api.addPreKeys(
            AddPreKeysRequest(me, toGenerate, ts, nonce, crypto.signAccount(canonical)),
        )
        Log.i(TAG, "taydennettiin ${toGenerate.size} prekeyta (alkaen id ${toGenerate.first().id})")
    }

    private fun Throwable.rethrow(): Nothing = throw this

    /** Saapuneen sanoman käsittelyn lopputulos. */
    private data class PayloadResult(
        val visible: Boolean,
        val blobToDelete: String? = null,
        val receiptTo: String? = null,
        val receiptMsgId: String? = null,
    )
}
