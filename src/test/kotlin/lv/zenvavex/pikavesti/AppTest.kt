/*
 * Runs MainActivity and PushService under Robolectric against the server that standIn starts. The
 * tests cover first start, unlocking, login and its failures, a restored session the server
 * rejects, push handling and logout. They read the screen through screenTexts and compare it with
 * string resources, and they check server-side state through the admin "root". State passes
 * between the app and the checks through Session, AppState.foreground and WorkManager's
 * MailboxWorker tag.
 */
package lv.zenvavex.pikavesti

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app's start, login, session restore, push wake-up and logout, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val standIn = StandInRule(admins = setOf("root"))

    private fun text(id: Int) = app().getString(id)

    private fun notificationManager() = app().getSystemService(NotificationManager::class.java)!!

    private fun start() = standIn.startApp()

    /**
     * shows is true when the resource's current text is among the texts that screenTexts reads
     * from the activity.
     */
    private fun shows(ctl: ActivityController<MainActivity>, id: Int) = text(id) in screenTexts(ctl.get())

    /** The server's view of [user]'s push token, read through the admin "root". */
    private fun hasToken(user: String): Boolean = runBlocking {
        val c = AppContainer.get(app())
        // hasToken registers root before asking, so the admin calls work even in tests that never
        // registered root.
        c.repository("root").register()
        c.adminRepository("root").users().single { it.username == user }.hasToken
    }

    /** Registers [user] on the stand-in, then loses this device's keys for it (a reinstall). */
    private fun registerThenLoseKeys(user: String) {
        val c = AppContainer.get(app())
        runBlocking { c.repository(user).register() }
        // The user's scope is closed before the databases whose names start with signal_ are
        // deleted. Afterwards the server keeps the name while this device holds no keys for it.
        c.closeUserScope(user)
        app().databaseList().filter { it.startsWith("signal_") }.forEach { app().deleteDatabase(it) }
    }

    @Test
    fun startCreatesChannelAsksPermissionAndUnlocksToSetup() {
        val ctl = start()
        // The test waits for the login button with the lock text gone, meaning the start has
        // unlocked into setup by itself.
        idleUntil { shows(ctl, R.string.btn_login) && !shows(ctl, R.string.lock_locked) }
        // The channel id and a single POST_NOTIFICATIONS request are checked once the setup screen
        // shows.
        assertNotNull(notificationManager().getNotificationChannel("viestit_v2"))
        assertEquals(
            Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(ctl.get()).lastRequestedPermission.requestedPermissions.single(),
        )
    }

    @Test
    fun leavingTheForegroundLocksAgainButNotForTheAppsOwnPicker() {
        runBlocking { AppContainer.get(app()).repository("gil").register() }
        Session.save(app(), "gil")
        val ctl = start()
        idleUntil { shows(ctl, R.string.empty_conversations) }
        // Typing the peer and clicking lead into ChatScreen, whose attachment picker the next
        // click opens.
        typeInto(ctl.get(), 0, "hal")
        clickText(ctl.get(), "\u203a")
        clickText(ctl.get(), "\ud83d\udcce") // ChatScreen's attachment picker
        // Stopping while the app's own picker is open must not lock, even though foreground is
        // already false.
        ctl.pause().stop()
        assertFalse(shows(ctl, R.string.lock_locked))
        assertFalse(AppState.foreground)
        ctl.restart().resume()
        assertTrue(AppState.foreground)
        // A second stop with no picker open does lock. The resume after it unlocks again without
        // any input from the test.
        ctl.pause().stop()
        assertTrue(shows(ctl, R.string.lock_locked))
        ctl.restart().resume()
        idleUntil { !shows(ctl, R.string.lock_locked) }
        assertTrue(AppState.foreground)
    }

    @Test
    fun loginRegistersAndSavesSession() {
        val ctl = start()
        idleUntil { shows(ctl, R.string.btn_login) }
        typeInto(ctl.get(), 0, "alice")
        clickText(ctl.get(), text(R.string.btn_login))
        idleUntil { shows(ctl, R.string.empty_conversations) }
        assertEquals("alice", Session.me(app()))
        // Registration alone leaves no push token on the server for alice.
        assertFalse(hasToken("alice")) // registered on the stand-in
    }

    @Test
    fun loginWithAnotherDevicesNameShowsNameTaken() {
        registerThenLoseKeys("eve")
        val ctl = start()
        idleUntil { shows(ctl, R.string.btn_login) }
        typeInto(ctl.get(), 0, "eve")
        clickText(ctl.get(), text(R.string.btn_login))
        // The server still holds eve's name from the earlier registration, so this login is
        // refused and no session is saved.
        idleUntil { shows(ctl, R.string.err_name_taken) }
        assertNull(Session.me(app()))
    }

    @Test
    fun loginWithTheServerDownShowsLoginFailed() {
        // The server is stopped before start, so login cannot reach it.
        standIn.server.stop()
        val ctl = start()
        idleUntil { shows(ctl, R.string.btn_login) }
        typeInto(ctl.get(), 0, "frank")
        clickText(ctl.get(), text(R.string.btn_login))
        // Formatting with an empty detail gives the message's fixed prefix. The wait needs a
        // longer text, so some detail must have been filled in.
        val failed = app().getString(R.string.err_login_failed, "")
        idleUntil { screenTexts(ctl.get()).any { it.startsWith(failed) && it.length > failed.length } }
        assertNull(Session.me(app()))
    }

    @Test
    fun restoredSessionAnswered401IsClearedAndShowsNameLost() {
        // bob is known to the server, but this device has lost his keys. With his session saved,
        // start restores it and gets the 401 that the test name refers to.
        registerThenLoseKeys("bob")
        Session.save(app(), "bob")
        val ctl = start()
        idleUntil { shows(ctl, R.string.err_name_lost) }
        assertNull(Session.me(app()))
        assertTrue(shows(ctl, R.string.btn_login))
    }

    @Test
    fun pushEnqueuesPollAndNotifiesOnlyInBackground() {
        Session.save(app(), "carol")
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(notificationManager())
        val push = Robolectric.setupService(PushService::class.java)
        val message = RemoteMessage(Bundle().apply { putString("body", "secret") })
        val work = WorkManager.getInstance(app())
        // This is the count of MailboxWorker-tagged work before either push, and the last check
        // compares against it.
        val enqueued = work.getWorkInfosByTag(MailboxWorker::class.java.name).get().size

        AppState.foreground = true
        // A push received in the foreground shows no notification.
        push.onMessageReceived(message)
        assertEquals(0, notifications.allNotifications.size)

        AppState.foreground = false
        push.onMessageReceived(message)
        // In the background exactly one notification appears. It carries the fixed title and body
        // resources rather than the payload's "secret".
        val shown = notifications.allNotifications.single()
        assertEquals(text(R.string.notif_title), shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(text(R.string.notif_body), shown.extras.getString(Notification.EXTRA_TEXT))
        // The two pushes together added two MailboxWorker-tagged works, whether or not the app was
        // in the foreground.
        assertEquals(enqueued + 2, work.getWorkInfosByTag(MailboxWorker::class.java.name).get().size)
    }

    @Test
    fun newTokenIsRegisteredAndDeletedMessagesEnqueueAPoll() {
        runBlocking { AppContainer.get(app()).repository("erin").register() }
        Session.save(app(), "erin")
        val push = Robolectric.setupService(PushService::class.java)
        val work = WorkManager.getInstance(app())
        val enqueued = work.getWorkInfosByTag(MailboxWorker::class.java.name).get().size
        // The new token reaches the server asynchronously, which is why the test waits on
        // hasToken.
        push.onNewToken("token-2")
        idleUntil { hasToken("erin") }
        push.onDeletedMessages()
        // onNewToken and onDeletedMessages together added two tagged works.
        assertEquals(enqueued + 2, work.getWorkInfosByTag(MailboxWorker::class.java.name).get().size)
    }

    @Test
    fun logoutSendsEmptyTokenAndClosesScope() {
        val c = AppContainer.get(app())
        val repo = c.repository("dave")
        // dave starts with a token on the server, so the logout below has one to clear.
        runBlocking { repo.register(); repo.registerFcmToken("token-1") }
        assertTrue(hasToken("dave"))
        Session.save(app(), "dave")
        val ctl = start()
        idleUntil { shows(ctl, R.string.empty_conversations) }
        // The btn_change button is the one that logs out.
        clickText(ctl.get(), text(R.string.btn_change))
        // Closed: the container opens a new scope for the name.
        idleUntil { shows(ctl, R.string.btn_login) && c.repository("dave") !== repo }
        assertFalse(hasToken("dave"))
        assertNull(Session.me(app()))
    }
}
