/*
 * Deletes one block entry through the admin repository, clears the pending-deletion state, then
 * reloads the admin screen's data. A failed delete does not stop the rest.
 */
package lv.zenvavex.pikavesti.ui

import kotlinx.coroutines.CoroutineScope
import lv.zenvavex.pikavesti.AdminRepository
import lv.zenvavex.pikavesti.net.AdminBlockEntry
import lv.zenvavex.pikavesti.net.AdminMailboxStats
import lv.zenvavex.pikavesti.net.AdminUserInfo

internal suspend fun deleteBlockAndRefresh(
    scope: CoroutineScope,
    admin: AdminRepository,
    entry: AdminBlockEntry,
    pendingDeleteBlock: androidx.compose.runtime.MutableState<AdminBlockEntry?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    users: androidx.compose.runtime.MutableState<List<AdminUserInfo>>,
    stats: androidx.compose.runtime.MutableState<AdminMailboxStats>,
    blocks: androidx.compose.runtime.MutableState<List<AdminBlockEntry>>
) {
    // runCatching swallows any exception from deleteBlock, so the pending state is still cleared
    // and the refresh still runs.
    runCatching { admin.deleteBlock(entry.owner, entry.blockedPeer) }
    // Cleared whatever the outcome, so the entry no longer counts as awaiting deletion.
    pendingDeleteBlock.value = null
    // The reloaded block list shows whether the delete took effect.
    refreshAdminScreen(scope, loading, error, admin, users, stats, blocks)
}
