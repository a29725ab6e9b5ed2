/*
 * Checks AdminRepository's user, block and mailbox listings and its two deletions. It then checks
 * that a non-admin opening the admin view gets an error naming status 403. Both tests run under
 * StandInRule with "root" as the only admin, and they register users through AppContainer before
 * acting on them.
 */
package lv.zenvavex.pikavesti

import kotlinx.coroutines.runBlocking
import lv.zenvavex.pikavesti.net.AdminBlockEntry
import lv.zenvavex.pikavesti.net.AdminMailboxPerUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The admin's lists and deletions against the stand-in, and a non-admin refused on AdminScreen. */
@RunWith(RobolectricTestRunner::class)
class AdminRepositoryTest {
    @get:Rule val standIn = StandInRule(admins = setOf("root"))

    @Test
    fun listsAndDeletions() = runBlocking {
        val c = AppContainer.get(app())
        for (name in listOf("root", "alice", "bob")) c.repository(name).register()
        c.repository("alice").block("bob").getOrThrow()
        // Alice never polls, so root's message stays in her mailbox, and it is the message the
        // stats count.
        c.repository("root").sendText("alice", "hei")
        val admin = c.adminRepository("root")

        // Users come back in name order, not registration order: root was registered first yet is
        // listed last.
        assertEquals(listOf("alice", "bob", "root"), admin.users().map { it.username })
        assertEquals(listOf(AdminBlockEntry("alice", "bob")), admin.blocks())
        // Only alice has waiting mail, and users with none get no perUser entry.
        assertEquals(listOf(AdminMailboxPerUser("alice", 1)), admin.mailboxStats().perUser)

        admin.deleteBlock("alice", "bob")
        assertEquals(emptyList<AdminBlockEntry>(), admin.blocks())
        admin.deleteUser("bob")
        assertEquals(listOf("alice", "root"), admin.users().map { it.username })
    }

    @Test
    fun nonAdminIsRefusedOnAdminScreen() {
        // Registering alice and saving her session lets the app open straight onto her
        // conversation list, whose empty-state text the wait below looks for.
        runBlocking { AppContainer.get(app()).repository("alice").register() }
        Session.save(app(), "alice")
        val a = standIn.startApp().get()
        idleUntil { app().getString(R.string.empty_conversations) in screenTexts(a) }
        // The test clicks the "[#]" text and then waits for the error line that the failed admin
        // load shows.
        clickText(a, "[#]")
        idleUntil { screenTexts(a).any { it.startsWith("Virhe:") } }
        assertTrue(screenTexts(a).any { "403" in it })
    }
}
