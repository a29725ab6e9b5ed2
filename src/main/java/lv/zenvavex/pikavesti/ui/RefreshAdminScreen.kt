package lv.zenvavex.pikavesti.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lv.zenvavex.pikavesti.AdminRepository
import lv.zenvavex.pikavesti.net.AdminBlockEntry
import lv.zenvavex.pikavesti.net.AdminMailboxStats
import lv.zenvavex.pikavesti.net.AdminUserInfo

/**
 * Reloads users, mailbox stats and blocks into the given states, as AdminScreen's refresh does:
 * the loads run in order and stop at the first failure, which becomes the error text.
 */
internal fun refreshAdminScreen(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    admin: AdminRepository,
    users: MutableState<List<AdminUserInfo>>,
    stats: MutableState<AdminMailboxStats>,
    blocks: MutableState<List<AdminBlockEntry>>,
) {
    scope.launch {
        loading.value = true
        error.value = null
        try {
            users.value = admin.users()
            stats.value = admin.mailboxStats()
            blocks.value = admin.blocks()
        } catch (e: Throwable) {
            error.value = e.message ?: "tuntematon virhe"
        } finally {
            loading.value = false
        }
    }
}
