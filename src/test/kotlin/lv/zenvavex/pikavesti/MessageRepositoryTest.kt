/*
 * Checks MessageRepository, built through AppContainer, against the standIn server. The tests
 * cover a sender blocked only on this device, group membership messages, forged group messages, a
 * failed send's status, and attachment downloads retried after failing. Each test registers its
 * users and acts, then has receivers call pollOnce and reads the results from the first emission
 * of the history, groupInfo and groupMembers flows. The statuses checked are 1 for a sent message
 * with no receipt, 2 once the receipt has arrived and 3 for a failed send.
 */
package lv.zenvavex.pikavesti

import java.awt.image.BufferedImage
import java.io.File
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import lv.zenvavex.pikavesti.MessageRepository.GroupInfo
import lv.zenvavex.pikavesti.history.BlockedEntity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MessageRepository's own rules, as AppContainer builds it: local block, groups, failed send, attachment retry. */
@RunWith(RobolectricTestRunner::class)
class MessageRepositoryTest {
    @get:Rule val standIn = StandInRule()

    private fun users(vararg names: String): List<MessageRepository> = runBlocking {
        names.map { AppContainer.get(app()).repository(it).also { r -> r.register() } }
    }

    /**
     * texts returns only the first emission of the peer's history, meaning what is stored when it
     * is called.
     */
    private suspend fun MessageRepository.texts(peer: String) = history(peer).first().map { it.text }

    /**
     * payload builds the raw JSON string that fanOut sends, from key/value pairs.
     */
    private fun payload(vararg kv: Pair<String, Any>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }.toString()

    @Test
    fun blockedSendersPayloadIsDropped() = runBlocking {
        val (anna, berzs) = users("anna", "berzs")
        // Blocked on this device only, so the server still delivers and the repository must drop it.
        anna.messages.block(BlockedEntity("berzs"))
        berzs.sendText("anna", "hei")
        // anna's poll returns 0, so the blocked message is not counted and nothing is stored.
        assertEquals(0, anna.pollOnce())
        assertEquals(emptyList<String>(), anna.texts("berzs"))
        berzs.pollOnce()
        assertEquals(1, berzs.history("anna").first().single().status) // no receipt came back
    }

    @Test
    fun groupMembershipChangesOnEveryDevice() = runBlocking {
        val (anna, berzs, cirulis, dace) = users("anna", "berzs", "cirulis", "dace")
        // Members learn of the new group only when they poll.
        val gid = anna.createGroup("Koris", listOf("berzs", "cirulis"))
        berzs.pollOnce(); cirulis.pollOnce()
        assertEquals(GroupInfo(gid, "Koris", "anna"), cirulis.groupInfo(gid))

        // A remove attempted by a non-creator throws.
        assertTrue(runCatching { berzs.removeGroupMember(gid, "cirulis") }.isFailure) // only the creator removes
        anna.addGroupMember(gid, "dace")
        dace.pollOnce(); berzs.pollOnce()
        assertEquals(listOf("anna", "berzs", "cirulis", "dace"), dace.groupMembers(gid).first())
        assertEquals(listOf("anna", "berzs", "cirulis", "dace"), berzs.groupMembers(gid).first())

        anna.removeGroupMember(gid, "cirulis")
        cirulis.pollOnce(); berzs.pollOnce()
        // The removed member's own device forgets the group once it polls.
        assertNull(cirulis.groupInfo(gid))
        assertEquals(listOf("anna", "berzs", "dace"), berzs.groupMembers(gid).first())

        berzs.leaveGroup(gid)
        anna.pollOnce()
        // Leaving clears the group on berzs's side at once, and anna's member list drops him after
        // her poll.
        assertNull(berzs.groupInfo(gid))
        assertEquals(listOf("anna", "dace"), anna.groupMembers(gid).first())
    }

    @Test
    fun groupRefusesNonCreatorsAndNonMembers() = runBlocking {
        val (anna, berzs, cirulis, dace) = users("anna", "berzs", "cirulis", "dace")
        val gid = anna.createGroup("Koris", listOf("berzs", "cirulis"))
        berzs.pollOnce(); cirulis.pollOnce()
        // A member who is not the creator redefines the existing group and removes its creator.
        berzs.fanOut(listOf("cirulis"), payload("t" to "grp_create", "g" to gid, "name" to "Mans", "by" to "berzs",
            "members" to JSONArray(listOf("berzs", "cirulis"))))
        berzs.fanOut(listOf("cirulis"), payload("t" to "grp_remove", "g" to gid, "user" to "anna"))
        cirulis.pollOnce()
        assertEquals(GroupInfo(gid, "Koris", "anna"), cirulis.groupInfo(gid))
        assertEquals(listOf("anna", "berzs", "cirulis"), cirulis.groupMembers(gid).first())

        // dace was never a member. anna drops dace's message and keeps only berzs's real one.
        dace.fanOut(listOf("anna"), payload("t" to "grp_msg", "g" to gid, "id" to "x", "from" to "dace", "body" to "svešs"))
        berzs.sendGroupText(gid, "sveiki")
        anna.pollOnce()
        assertEquals(listOf("sveiki"), anna.texts(gid))
    }

    @Test
    fun failedSendLeavesStatus3() = runBlocking {
        val (anna) = users("anna")
        // neviens is never registered, so the send throws, yet the message is kept with status 3.
        assertTrue(runCatching { anna.sendText("neviens", "hei") }.isFailure)
        assertEquals(3, anna.history("neviens").first().single().status)
    }

    @Test
    fun failedAttachmentDownloadsAreRetriedAsWhatTheyAre() = runBlocking {
        val (anna, berzs) = users("anna", "berzs")
        anna.sendImage("berzs", picked("a.png") { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) })
        anna.sendFile("berzs", picked("piezimes.txt") { it.writeText("saturs") })

        // Berzs's attachment folder is a plain file for now: both downloads fail and wait for a retry.
        val id = MessageDigest.getInstance("SHA-256").digest("berzs".toByteArray()).joinToString("") { "%02x".format(it) }
        val dir = File(app().filesDir, "users/$id")
        dir.deleteRecursively(); dir.writeText("")
        // Both messages are counted even though neither attachment was saved, and their paths stay
        // null.
        assertEquals(2, berzs.pollOnce())
        assertEquals(listOf(null, null), berzs.history("anna").first().map { it.imagePath })

        dir.delete(); dir.mkdirs()
        // The backoff has passed.
        berzs.history("anna").first().forEach { berzs.messages.markAttachmentRetry(it.id, 0) }
        berzs.pollOnce()
        val byType = berzs.history("anna").first().associateBy { it.type }
        // Type 1 is the image and type 2 the file, and each keeps its own type after the retry.
        assertEquals(setOf(1, 2), byType.keys)
        assertTrue(File(byType.getValue(1).imagePath!!).length() > 0)
        assertEquals("saturs", File(byType.getValue(2).imagePath!!).readText())
        anna.pollOnce()
        // Receipts go back only after the retry succeeds, so anna sees status 2 for both messages.
        assertEquals(listOf(2, 2), anna.history("berzs").first().map { it.status }) // receipts after the retry
    }
}
