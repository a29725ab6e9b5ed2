// STAND-IN, NOT THE REAL SERVER: a small in-memory replacement for the Pikavesti mailbox server
// (`api.php?action=…`, see net/MailboxApi.kt), for running and testing the app on this machine.
// It serves only the actions the app calls, on 127.0.0.1, and reads and writes the app's own
// request/response classes (net/, crypto/UploadBundle.kt) with Gson, as the app's Retrofit does.
// It does not check the requests' signatures and keeps nothing once it stops.
package lv.zenvavex.pikavesti.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.TreeMap
import java.util.UUID
import lv.zenvavex.pikavesti.crypto.UploadBundle
import lv.zenvavex.pikavesti.crypto.UploadPreKey
import lv.zenvavex.pikavesti.net.AckRequest
import lv.zenvavex.pikavesti.net.AddPreKeysRequest
import lv.zenvavex.pikavesti.net.AdminBlockEntry
import lv.zenvavex.pikavesti.net.AdminBlocksResponse
import lv.zenvavex.pikavesti.net.AdminDeleteBlockRequest
import lv.zenvavex.pikavesti.net.AdminDeleteUserRequest
import lv.zenvavex.pikavesti.net.AdminMailboxPerUser
import lv.zenvavex.pikavesti.net.AdminMailboxStats
import lv.zenvavex.pikavesti.net.AdminUserInfo
import lv.zenvavex.pikavesti.net.AdminUsersResponse
import lv.zenvavex.pikavesti.net.BlobData
import lv.zenvavex.pikavesti.net.BlobId
import lv.zenvavex.pikavesti.net.BlobUpload
import lv.zenvavex.pikavesti.net.BlockRequest
import lv.zenvavex.pikavesti.net.Incoming
import lv.zenvavex.pikavesti.net.PoolInfo
import lv.zenvavex.pikavesti.net.RemoteBundle
import lv.zenvavex.pikavesti.net.SendRequest
import lv.zenvavex.pikavesti.net.TokenRequest

class MailboxStandIn(private val port: Int = 8089, private val admins: Set<String> = emptySet()) {

    /** A registered account: its keys, the one-time pre-keys left and the highest id it uploaded. */
    private class Account(
        var bundle: UploadBundle,
        val preKeys: TreeMap<Int, String> = TreeMap(),
        var maxPreKeyId: Int = 0,
        var token: String = "",
    )

    private class Fail(val code: Int, message: String) : Exception(message)

    private val gson = Gson()
    private val accounts = HashMap<String, Account>()
    private val queues = HashMap<String, MutableList<Incoming>>()
    private val blocks = HashMap<String, MutableSet<String>>() // owner -> blocked peers
    private val blobs = HashMap<String, String>()
    private var nextMessageId = 1L
    private var server: HttpServer? = null

    fun start(): MailboxStandIn {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        // No executor: requests are handled one at a time on the server's own thread, so the
        // maps above need no locking.
        s.createContext("/api.php") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val (code, reply) = try {
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val parts = it.split('=', limit = 2)
                decode(parts[0]) to decode(parts.getOrElse(1) { "" })
            }
            200 to route(query["action"].orEmpty(), query, ex)
        } catch (e: Fail) {
            e.code to mapOf("error" to e.message)
        } catch (e: Exception) {
            400 to mapOf("error" to e.toString())
        }
        val bytes = gson.toJson(reply).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private inline fun <reified T> body(ex: HttpExchange): T =
        InputStreamReader(ex.requestBody, Charsets.UTF_8).use { gson.fromJson(it, T::class.java) }

    private fun account(name: String?) = accounts[name] ?: throw Fail(404, "no such user: $name")

    private fun requireAdmin(name: String?) {
        if (name !in admins) throw Fail(403, "not an admin: $name")
    }

    private fun route(action: String, q: Map<String, String>, ex: HttpExchange): Any = when (action) {
        "register" -> register(body(ex))
        "bundle" -> bundle(account(q["user"]))
        "poolinfo" -> account(q["user"]).let { PoolInfo(it.preKeys.size, it.maxPreKeyId + 1) }
        "addprekeys" -> body<AddPreKeysRequest>(ex).let { addPreKeys(account(it.username), it.preKeys); OK }
        "send" -> send(body(ex))
        "poll" -> queues[q["user"]].orEmpty().toList()
        "ack" -> body<AckRequest>(ex).let { r -> queues[r.username]?.removeAll { it.id in r.ids }; OK }
        "blobupload" -> BlobId(UUID.randomUUID().toString()).also { blobs[it.blobId] = body<BlobUpload>(ex).blob }
        "blobdownload" -> BlobData(blobs[q["blob"]] ?: throw Fail(404, "no such blob"))
        "blobdelete" -> { blobs.remove(body<BlobId>(ex).blobId); OK }
        "token" -> body<TokenRequest>(ex).let { account(it.username).token = it.fcmToken; OK }
        "block" -> body<BlockRequest>(ex).let { blocks.getOrPut(it.user) { mutableSetOf() }.add(it.peer); OK }
        "unblock" -> body<BlockRequest>(ex).let { blocks[it.user]?.remove(it.peer); OK }
        "admin_users" -> {
            requireAdmin(q["user"])
            AdminUsersResponse(accounts.toSortedMap().map { (name, a) -> AdminUserInfo(name, a.token.isNotEmpty(), a.preKeys.size) })
        }
        "admin_mailbox_stats" -> {
            requireAdmin(q["user"])
            val perUser = queues.filterValues { it.isNotEmpty() }.toSortedMap().map { (n, l) -> AdminMailboxPerUser(n, l.size) }
            AdminMailboxStats(perUser.sumOf { it.pending }, perUser, blobs.size, blobs.values.sumOf { it.length.toLong() })
        }
        "admin_blocks" -> {
            requireAdmin(q["user"])
            AdminBlocksResponse(blocks.toSortedMap().flatMap { (owner, peers) -> peers.sorted().map { AdminBlockEntry(owner, it) } })
        }
        "admin_delete_user" -> body<AdminDeleteUserRequest>(ex).let { r ->
            requireAdmin(r.user)
            account(r.target)
            accounts.remove(r.target)
            queues.remove(r.target)
            // Its own block list, and its name in the lists of others.
            blocks.remove(r.target)
            blocks.values.forEach { it.remove(r.target) }
            OK
        }
        "admin_delete_block" -> body<AdminDeleteBlockRequest>(ex).let { r ->
            requireAdmin(r.user)
            if (blocks[r.owner]?.remove(r.peer) != true) throw Fail(404, "no such block")
            OK
        }
        else -> throw Fail(404, "unknown action: $action")
    }

    private fun register(b: UploadBundle): Any {
        val old = accounts[b.username]
        // The name belongs to whoever registered it first with their account key.
        if (old != null && old.bundle.accountKey != b.accountKey) throw Fail(401, "name taken")
        val a = old ?: Account(b).also { accounts[b.username] = it }
        // The same account registering again replaces its keys.
        a.bundle = b
        a.preKeys.clear()
        addPreKeys(a, b.preKeys)
        return OK
    }

    private fun addPreKeys(a: Account, keys: List<UploadPreKey>) {
        for (k in keys) a.preKeys[k.id] = k.key
        a.maxPreKeyId = maxOf(a.maxPreKeyId, keys.maxOfOrNull { it.id } ?: 0)
    }

    /** The user's keys with one one-time pre-key, which is used up (none left: null). */
    private fun bundle(a: Account): RemoteBundle {
        val b = a.bundle
        val preKeyId = a.preKeys.keys.firstOrNull()
        val preKey = preKeyId?.let { a.preKeys.remove(it) }
        // One device per account: the app addresses every peer as device 1.
        return RemoteBundle(b.registrationId, 1, b.identityKey, b.signedPreKeyId, b.signedPreKey,
            b.signedPreKeySignature, preKeyId, preKey)
    }

    private fun send(r: SendRequest): Any {
        account(r.to)
        // A message to someone who blocked the sender is dropped without telling the sender.
        if (blocks[r.to]?.contains(r.from) != true) {
            queues.getOrPut(r.to) { mutableListOf() }.add(Incoming(nextMessageId++, r.from, r.type, r.body))
        }
        return OK
    }

    private companion object {
        val OK = emptyMap<String, String>()
    }
}

/** Starts the stand-in on 127.0.0.1:8089 with the names in [args] as admins; runs until the process ends. */
fun main(args: Array<String>) {
    val standIn = MailboxStandIn(admins = args.toSet()).start()
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    println("Mailbox stand-in (not the real server) on http://127.0.0.1:8089/, admins: ${args.toList()}")
    Thread.currentThread().join()
}
