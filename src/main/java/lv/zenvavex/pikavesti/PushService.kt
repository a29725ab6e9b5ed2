package lv.zenvavex.pikavesti

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM wake-up service. The push payload is never read: a message only means
 * "something landed", and the wake runs the same mailbox poll the app uses.
 *
 * [showWakeupNotification] is deliberately minimal and contentless: it names
 * no sender, subject, or preview, and no element of the push payload ever
 * reaches it.
 */
class PushService : FirebaseMessagingService() {

    /**
     * We do not read anything from [message]. A wake is a wake: enqueue a poll
     * for the signed-in account, and show the generic notification only while
     * the app is not in the foreground.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        // No signed-in account means there is nothing to poll, so the wake is dropped.
        val me = Session.me(applicationContext) ?: return
        MailboxWorker.enqueuePoll(applicationContext, me)
        // In the foreground only the poll runs, and no notification is posted.
        if (!AppState.foreground) showWakeupNotification()
    }

    /**
     * FCM dropped pending messages; since the payload is never read anyway,
     * a poll is enough to catch up on the mailbox.
     */
    override fun onDeletedMessages() {
        val me = Session.me(applicationContext) ?: return
        MailboxWorker.enqueuePoll(applicationContext, me)
    }

    @SuppressLint("MissingPermission") // a refused notify() is swallowed by runCatching below
    private fun showWakeupNotification() {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every wake.
        // CLEAR_TASK makes a tap start a fresh MainActivity task.
        val open = PendingIntent.getActivity(
            applicationContext, 0,
            Intent(applicationContext, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // On Android 8 and later, a notification posted to a channel id that was never created is
        // not shown.
        val notif = NotificationCompat.Builder(applicationContext, "viestit_v2")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The fixed id 1 means each wake replaces the previous notification instead of stacking
        // another.
        runCatching { NotificationManagerCompat.from(applicationContext).notify(1, notif) }
    }

    /** A fresh token: re-register it for the signed-in account. */
    override fun onNewToken(token: String) {
        // A token that arrives before sign-in is not registered here.
        val me = Session.me(applicationContext) ?: return
        MailboxWorker.enqueueRegisterToken(applicationContext, me, token)
    }
}
