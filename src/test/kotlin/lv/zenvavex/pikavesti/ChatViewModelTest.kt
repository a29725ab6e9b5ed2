/*
 * Exercises ChatViewModel built through ChatViewModelFactory, with repositories taken from
 * AppContainer and already registered. The tests cover a refused file type, deleting a message
 * together with its stored file, the safety number on both sides, and the identity warning raised
 * when a peer's keys change. The safety helper opens the safety number, waits for loading to
 * finish, reads the number and closes it. The last test relies on that close to acknowledge the
 * warning.
 */
package lv.zenvavex.pikavesti

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import lv.zenvavex.pikavesti.ui.ChatViewModel
import lv.zenvavex.pikavesti.ui.ChatViewModelFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ChatViewModel as PikavestiApp builds it: file refusal, message deletion, safety number and identity warning. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    @get:Rule val standIn = StandInRule(admins = setOf("ann"))

    /**
     * user registers on every call. Each test calls it once per name, except where bob is
     * recreated after losing his keys.
     */
    private fun user(name: String) = AppContainer.get(app()).repository(name).also { runBlocking { it.register() } }

    private fun chat(repo: MessageRepository, peer: String) =
        ChatViewModelFactory(app(), repo, peer).create(ChatViewModel::class.java)

    private fun safety(vm: ChatViewModel): String? {
        vm.openSafetyNumber()
        idleUntil { !vm.safetyLoading }
        return vm.safetyNumber.also { vm.closeSafety() }
    }

    @Test fun blockedFileTypeIsRefused() {
        val ann = user("ann"); val bob = user("bob")
        val vm = chat(ann, "bob")
        // The test sends an .apk of ten zero bytes. It is refused before anything reaches bob,
        // whose poll then finds nothing.
        vm.sendFile(picked("game.apk") { it.writeBytes(ByteArray(10)) })
        val failed = app().getString(R.string.err_send_file_failed, "")
        idleUntil { vm.status.startsWith(failed) }
        assertTrue(vm.messages.isEmpty())
        assertEquals(0, runBlocking { bob.pollOnce() })
    }

    @Test fun deletedMessageTakesItsFile() {
        val ann = user("ann"); val bob = user("bob")
        runBlocking { ann.sendFile("bob", picked("a.txt") { it.writeText("x") }) }
        runBlocking { bob.pollOnce() }
        val vm = chat(bob, "ann")
        idleUntil { vm.messages.isNotEmpty() }
        // A received file's local copy is recorded in imagePath, even for a text file.
        val file = File(checkNotNull(vm.messages.single().imagePath))
        assertTrue(file.exists())
        vm.deleteMessage(vm.messages.single().id)
        idleUntil { vm.messages.isEmpty() }
        assertFalse(file.exists())
    }

    @Test fun safetyNumberIsUnknownBeforeASessionThenTheSameOnBothSides() {
        val ann = user("ann"); val bob = user("bob")
        val annChat = chat(ann, "bob")
        // No session with bob exists yet, so the safety number is null.
        assertNull(safety(annChat))
        runBlocking { ann.sendText("bob", "tere"); bob.pollOnce() }
        val number = safety(annChat)
        assertNotNull(number)
        assertEquals(number, safety(chat(bob, "ann")))
    }

    @Test fun peersNewKeysRaiseAWarningThatClosingSafetyAcknowledges() {
        val ann = user("ann"); var bob = user("bob")
        runBlocking { bob.sendText("ann", "tere"); ann.pollOnce() }
        val vm = chat(ann, "bob")
        idleUntil { vm.messages.size == 1 }
        assertFalse(vm.identityWarning)
        // Bob's name is freed and he installs the app anew, with new keys.
        runBlocking { AppContainer.get(app()).adminRepository("ann").deleteUser("bob") }
        AppContainer.get(app()).closeUserScope("bob")
        // The lowercase hex of the name's SHA-256 is the id in bob's database names. Deleting both
        // files makes the next user("bob") build fresh keys.
        val id = MessageDigest.getInstance("SHA-256").digest("bob".toByteArray()).joinToString("") { "%02x".format(it) }
        app().deleteDatabase("signal_$id.db"); app().deleteDatabase("chat_$id.db")
        bob = user("bob")
        runBlocking { bob.sendText("ann", "taas"); ann.pollOnce() }
        idleUntil { vm.identityWarning }
        // Nothing goes to the new keys until Ann has looked at the new safety number.
        assertTrue(runCatching { runBlocking { ann.sendText("bob", "kes sa oled?") } }.isFailure)
        vm.openSafetyNumber()
        vm.closeSafety()
        assertFalse(vm.identityWarning)
        // The acknowledgement reaches the repository asynchronously, so the test waits before
        // sending.
        idleUntil { !runBlocking { ann.peerIdentityChanged("bob") } }
        runBlocking { ann.sendText("bob", "tere jälle") }
        // bob's mailbox holds exactly the one message sent after the acknowledgement, because the
        // refused send earlier delivered nothing.
        assertEquals(1, runBlocking { bob.pollOnce() })
    }
}
