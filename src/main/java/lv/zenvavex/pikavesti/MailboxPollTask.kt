/*
 * Starts mail handling after unlock: it waits for the unlocked state, then queues a worker to
 * register the Firebase messaging token for me, and finally runs the repository's poll loop.
 */
package lv.zenvavex.pikavesti

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

class MailboxPollTask(
    private val repo: MessageRepository,
    private val unlockedState: State<Boolean>,
    private val ctx: Context,
    private val me: String
) {
    suspend fun CoroutineScope.start() {
        // Wait until the app has been unlocked.
        snapshotFlow { unlockedState.value }.first { it == true }

        FirebaseMessaging.getInstance().token.addOnSuccessListener { t ->
            MailboxWorker.enqueueRegisterToken(ctx, me, t)
        }

        // The token arrives through a callback, so polling starts without waiting for
        // registration.
        repo.pollLoop()
    }
}
