/*
 * Resumes a saved session after unlock: it suspends until the unlocked state is true, publishes
 * the saved value to me, and re-registers through a repository built for it. A 401 from
 * registration clears the session, me and the open peer, and sets an error message.
 */
package lv.zenvavex.pikavesti

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import retrofit2.HttpException

class AppLoginTask(
    private val ctx: Context,
    private val container: AppContainer,
    private val unlockedState: State<Boolean>,
    private val me: MutableState<String?>,
    private val openPeer: MutableState<String?>,
    private val loginError: MutableState<String?>
) {
    suspend fun CoroutineScope.login() {
        // Wait until the app has been unlocked.
        snapshotFlow { unlockedState.value }.first { it == true }

        // With no saved value nothing further runs and me is left untouched.
        val saved = Session.me(ctx) ?: return
        me.value = saved

        val repo = container.repository(saved)

        runCatching { repo.register() }
            .onFailure { error ->
                val code = (error as? HttpException)?.code()
                // Any other failure, including a non-HTTP error whose code is null, is ignored.
                if (code == 401) {
                    Session.clear(ctx)
                    me.value = null
                    openPeer.value = null
                    loginError.value = ctx.getString(R.string.err_name_lost)
                }
            }
    }
}
