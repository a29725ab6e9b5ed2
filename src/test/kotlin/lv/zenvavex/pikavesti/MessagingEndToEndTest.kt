/*
 * Each test registers accounts through AppContainer's per-user repositories and then drives the
 * exchange with direct suspend calls: a send, a pollOnce on the receiver, and a history snapshot
 * read from local storage. The attachment tests go through MainActivity instead, so the app's own
 * picking, encoding and upload path runs before the peer polls. Order matters in every test: a
 * receiver sees nothing until it polls, and the sender's status changes only after the sender
 * polls again.
 */
package lv.zenvavex.pikavesti

import android.net.Uri
import com.google.gson.Gson
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import lv.zenvavex.pikavesti.net.PoolInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The messaging jobs end to end: the app's classes as AppContainer joins them (attachments picked through the chat's 📎), against the mailbox stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessagingEndToEndTest {
    /**
     * Starts the mailbox server on port 8089 before each test and stops it after each test, so
     * accounts, queues and blobs never carry over between tests.
     */
    @get:Rule val standIn = StandInRule()

    /** A registered account, with its own repository from the shared container. */
    private fun user(name: String) = AppContainer.get(app()).repository(name).also { runBlocking { it.register() } }

    private fun <T> io(block: suspend () -> T): T = runBlocking { block() }

    /**
     * Takes only the first emission of the history flow, which is a snapshot of the rows stored at
     * that moment, and does not wait for later changes.
     */
    private fun history(r: MessageRepository, peer: String) = io { r.history(peer).first() }


    /** Reads the stand-in directly, as the server sees it. */
    private fun server(query: String) = URL("http://127.0.0.1:8089/api.php?$query").readText()

    /**
     * The status is 1 after sending and becomes 2 only after ann's own pollOnce brings back what
     * bob's receipt produced; bob's pollOnce returns 1, the single message it took in.
     */
    @Test fun textReachesPeerAndReceiptMarksItDelivered() {
        val ann = user("ann"); val bob = user("bob")
        io { ann.sendText("bob", "tere") }
        assertEquals(1, history(ann, "bob").single().status)
        assertEquals(1, io { bob.pollOnce() })
        assertEquals("tere", history(bob, "ann").single().text)
        io { ann.pollOnce() }
        assertEquals(2, history(ann, "bob").single().status)
    }

    /** [me] signed in, MainActivity started; [uri] picked through the chat's 📎 and sent to [peer]. */
    private fun pickAndSend(me: MessageRepository, peer: String, uri: Uri) {
        // Saving the session before the activity starts opens the conversation list instead of the
        // login screen, and the empty-list text shows that the list is ready for pickInChat.
        Session.save(app(), me.me)
        val activity = standIn.startApp().get()
        idleUntil { app().getString(R.string.empty_conversations) in screenTexts(activity) }
        pickInChat(activity, peer, uri)
        runCatching { idleUntil { history(me, peer).singleOrNull()?.status == 1 } }
            .getOrElse { error("not sent: ${screenTexts(activity)}") }
    }

    @Test fun pickedImageArrivesAsDecryptedDownscaledJpeg() {
        val ann = user("ann"); val bob = user("bob")
        // A 2000×1000 source must arrive as 1280×640, with the longer side brought to 1280 and the
        // 2:1 ratio kept.
        val png = picked("photo.png") { ImageIO.write(BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB), "png", it) }
        pickAndSend(ann, "bob", png)
        io { bob.pollOnce() }
        val got = File(checkNotNull(history(bob, "ann").single().imagePath))
        val reader = ImageIO.getImageReaders(ImageIO.createImageInputStream(got)).next()
        assertEquals("jpeg", reader.formatName.lowercase())
        val image = ImageIO.read(got)
        assertEquals(1280 to 640, image.width to image.height)
    }

    @Test fun pickedFileArrivesWithItsNameAndTheSameBytes() {
        val ann = user("ann"); val bob = user("bob")
        // A varying byte pattern (it*31 truncated to a byte) makes any reordering or loss show up
        // in the array comparison.
        val bytes = ByteArray(50_000) { (it * 31).toByte() }
        pickAndSend(ann, "bob", picked("arve.txt") { it.writeBytes(bytes) })
        io { bob.pollOnce() }
        val row = history(bob, "ann").single()
        assertEquals("arve.txt", row.fileName)
        assertArrayEquals(bytes, File(checkNotNull(row.imagePath)).readBytes())
    }

    @Test fun groupMessageReachesEveryMember() {
        val ann = user("ann"); val bob = user("bob"); val cat = user("cat")
        // createGroup returns the group's id, which then serves as the peer key for history and
        // groupInfo.
        val group = io { ann.createGroup("koor", listOf("bob", "cat")) }
        io { ann.sendGroupText(group, "proov") }
        for (member in listOf(bob, cat)) {
            io { member.pollOnce() }
            assertEquals("koor", io { member.groupInfo(group) }?.name)
            assertEquals(listOf("proov"), history(member, group).map { it.text })
        }
    }

    @Test fun blockedSendersMessageIsNotDelivered() {
        val ann = user("ann"); val bob = user("bob")
        assertTrue(io { ann.block("bob") }.isSuccess)
        io { bob.sendText("ann", "kuule") }
        // The server's own queue for ann is already empty, so the message was dropped on the
        // server and not filtered out by ann's app.
        assertEquals("[]", server("action=poll&user=ann"))
        assertEquals(0, io { ann.pollOnce() })
        assertTrue(history(ann, "bob").isEmpty())
    }

    @Test fun preKeyPoolIsRefilledWhenLow() {
        val bob = user("bob")
        fun pool() = Gson().fromJson(server("action=poolinfo&user=bob"), PoolInfo::class.java)
        // Other users' first messages use up bob's one-time pre-keys.
        while (pool().count >= MessageRepository.MIN_PREKEYS) server("action=bundle&user=bob")
        // pollLoop does not return on its own, so it runs in a separate scope that the finally
        // block cancels even when the wait times out; the pool must climb back to exactly
        // TARGET_PREKEYS after being drained below MIN_PREKEYS.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch { bob.pollLoop() }
        try { idleUntil { pool().count == MessageRepository.TARGET_PREKEYS } } finally { scope.cancel() }
    }
}
