/*
 * Creates a group from a name and member list; only on success is the returned id opened as the
 * peer, and failures are silently dropped.
 */
package lv.zenvavex.pikavesti

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class GroupCreateTask(
    private val repo: MessageRepository,
    private val name: String,
    private val members: List<String>,
    private val openPeer: MutableState<String?>
) {
    suspend fun CoroutineScope.createGroup() {
        runCatching { repo.createGroup(name, members) }
            .onSuccess { id -> openPeer.value = id }
    }
}
