package lv.zenvavex.pikavesti

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import kotlinx.coroutines.runBlocking
import lv.zenvavex.pikavesti.net.AdminBlockEntry
import lv.zenvavex.pikavesti.net.AdminMailboxPerUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** The admin's lists and deletions against the stand-in, and a non-admin refused on AdminScreen. */
@RunWith(RobolectricTestRunner::class)
class AdminRepositoryTest {
    @get:Rule val standIn = StandInRule(admins = setOf("root"))

    /** As on a device without a biometric, whose start runs the manifest's providers (Firebase, WorkManager). */
    @Before
    fun device() {
        Shadow.extract<ShadowBiometricManager>(app().getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "lv.zenvavex.pikavesti.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "lv.zenvavex.pikavesti.androidx-startup")
    }

    @Test
    fun listsAndDeletions() = runBlocking {
        val c = AppContainer.get(app())
        for (name in listOf("root", "alice", "bob")) c.repository(name).register()
        c.repository("alice").block("bob").getOrThrow()
        c.repository("root").sendText("alice", "hei")
        val admin = c.adminRepository("root")

        assertEquals(listOf("alice", "bob", "root"), admin.users().map { it.username })
        assertEquals(listOf(AdminBlockEntry("alice", "bob")), admin.blocks())
        assertEquals(listOf(AdminMailboxPerUser("alice", 1)), admin.mailboxStats().perUser)

        admin.deleteBlock("alice", "bob")
        assertEquals(emptyList<AdminBlockEntry>(), admin.blocks())
        admin.deleteUser("bob")
        assertEquals(listOf("alice", "root"), admin.users().map { it.username })
    }

    @Test
    fun nonAdminIsRefusedOnAdminScreen() {
        runBlocking { AppContainer.get(app()).repository("alice").register() }
        Session.save(app(), "alice")
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = ctl.get()
        idleUntil { app().getString(R.string.empty_conversations) in screenTexts(a) }
        clickText(a, "[#]")
        idleUntil { screenTexts(a).any { it.startsWith("Virhe:") } }
        assertTrue(screenTexts(a).any { "403" in it })
        ctl.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
