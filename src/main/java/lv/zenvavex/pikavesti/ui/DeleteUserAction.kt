/*
 * Deletes one user by name through the admin repository, clears the pending-deletion state, then
 * reloads the admin screen's data. The refresh runs even if the delete fails.
 */
package lv.zenvavex.pikavesti.ui

import kotlinx.coroutines.CoroutineScope
import lv.zenvavex.pikavesti.AdminRepository
import lv.zenvavex.pikavesti.net.AdminBlockEntry
import lv.zenvavex.pikavesti.net.AdminMailboxStats
import lv.zenvavex.pikavesti.net.AdminUserInfo

internal suspend fun deleteUserAndRefresh(
    scope: CoroutineScope,
    admin: AdminRepository,
    target: String,
    pendingDeleteUser: androidx.compose.runtime.MutableState<String?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    users: androidx.compose.runtime.MutableState<List<AdminUserInfo>>,
    stats: androidx.compose.runtime.MutableState<AdminMailboxStats>,
    blocks: androidx.compose.runtime.MutableState<List<AdminBlockEntry>>
) {
    // runCatching discards any exception from deleteUser, so the steps below always run.
    runCatching { admin.deleteUser(target) }
    // Cleared before refreshing, whether or not the delete succeeded.
    pendingDeleteUser.value = null
    // The reloaded users, stats and blocks show whether the user was removed.
    refreshAdminScreen(scope, loading, error, admin, users, stats, blocks)
}
