/*
 * Backs a chat screen for one peer, which may be a direct contact or a group. On creation it asks
 * the repository which kind the peer is. It then loads either the identity-change flag or the
 * group name and creator, and streams the message history into Compose state. A second coroutine
 * mirrors the group member list. Each send action picks the group or direct repository call from
 * isGroup, and any failure becomes a formatted status string for the UI.
 */
package lv.zenvavex.pikavesti.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import lv.zenvavex.pikavesti.MessageRepository
import lv.zenvavex.pikavesti.R

/**
 * The same peer string serves as the contact id in direct calls and as the group id in group
 * calls.
 */
class ChatViewModel(app: Application, private val repo: MessageRepository, val peer: String) : AndroidViewModel(app) {
    fun openMembers() { showMembers = true }
    fun closeMembers() { showMembers = false }

    fun addMember(username: String) {
        if (username.isBlank()) return
        viewModelScope.launch {
            // Only the added name is trimmed, so "  ana " becomes "ana"; removeMember passes its
            // name unchanged.
            runCatching { repo.addGroupMember(peer, username.trim()) }
                .onFailure { status = fmt(R.string.err_send_failed, it.message ?: "") }
        }
    }

    fun removeMember(username: String) {
        viewModelScope.launch {
            runCatching { repo.removeGroupMember(peer, username) }
                .onFailure { status = fmt(R.string.err_send_failed, it.message ?: "") }
        }
    }

    fun leaveGroup(onDone: () -> Unit) {
        viewModelScope.launch {
            // onDone runs only after a successful leave, so on failure the caller stays put and
            // sees the error in status.
            runCatching { repo.leaveGroup(peer) }
                .onSuccess { onDone() }
                .onFailure { status = fmt(R.string.err_send_failed, it.message ?: "") }
        }
    }

    private fun fmt(resId: Int, vararg args: Any): String =
        getApplication<Application>().getString(resId, *args)

    data class Msg(
        val id: Long, val fromMe: Boolean, val text: String, val status: Int,
        val type: Int, val imagePath: String?, val fileName: String?, val ts: Long,
        val senderName: String? = null
    )

    /**
     * Every state below has a private setter, so the UI reads it and only this ViewModel changes
     * it.
     */
    var messages by mutableStateOf<List<Msg>>(emptyList()); private set
    var status by mutableStateOf(""); private set
    var showSafety by mutableStateOf(false); private set
    var safetyNumber by mutableStateOf<String?>(null); private set
    var safetyLoading by mutableStateOf(false); private set
    var identityWarning by mutableStateOf(false); private set
    var isGroup by mutableStateOf(false); private set
    var groupName by mutableStateOf<String?>(null); private set
    var groupCreatedBy by mutableStateOf<String?>(null); private set
    var groupMembers by mutableStateOf<List<String>>(emptyList()); private set
    var showMembers by mutableStateOf(false); private set

    init {
        status = fmt(R.string.status_ready)
        viewModelScope.launch {
            // isGroup stays false until this call returns, so a send issued before then takes the
            // direct path.
            isGroup = repo.isGroup(peer)
            if (!isGroup) {
                identityWarning = repo.peerIdentityChanged(peer)
            } else {
                val info = repo.groupInfo(peer)
                if (info != null) { groupName = info.name; groupCreatedBy = info.createdBy }
            }
            // Collecting history suspends this coroutine for as long as the flow lasts, which is
            // why members are gathered in their own launch. Each new history list also re-reads
            // the identity flag for direct chats.
            repo.history(peer).collect { list ->
                messages = list.map { Msg(it.id, it.fromMe, it.text, it.status, it.type, it.imagePath, it.fileName, it.ts, it.senderName) }
                if (!isGroup) identityWarning = repo.peerIdentityChanged(peer)
            }
        }
        // Keep groupMembers in sync with the repository
        viewModelScope.launch {
            repo.groupMembers(peer).collect { members ->
                groupMembers = members
            }
        }
    }

    fun send(text: String) {
        if (text.isBlank()) return
        // The blank check comes before trimming, so "  hi " sends "hi" and "   " sends nothing.
        viewModelScope.launch { runCatching { if (isGroup) repo.sendGroupText(peer, text.trim()) else repo.sendText(peer, text.trim()) }.onFailure { status = fmt(R.string.err_send_failed, it.message ?: "") } }
    }

    fun sendImage(uri: Uri) {
        viewModelScope.launch { runCatching { if (isGroup) repo.sendGroupImage(peer, uri) else repo.sendImage(peer, uri) }.onFailure { status = fmt(R.string.err_send_image_failed, it.message ?: "") } }
    }

    fun sendFile(uri: Uri) {
        viewModelScope.launch { runCatching { if (isGroup) repo.sendGroupFile(peer, uri) else repo.sendFile(peer, uri) }.onFailure { status = fmt(R.string.err_send_file_failed, it.message ?: "") } }
    }

    fun deleteMessage(id: Long) {
        viewModelScope.launch { runCatching { repo.deleteMessage(id) } }
    }

    fun openSafetyNumber() {
        showSafety = true; safetyLoading = true
        // A repository exception leaves safetyNumber null, and loading is cleared in either case.
        viewModelScope.launch { safetyNumber = runCatching { repo.safetyNumber(peer) }.getOrNull(); safetyLoading = false }
    }

    fun closeSafety() {
        showSafety = false
        // The peer's identity is acknowledged only when a warning was showing, and the flag is
        // cleared locally before the repository call finishes.
        if (identityWarning) { identityWarning = false; viewModelScope.launch { repo.acknowledgePeerIdentity(peer) } }
    }
}
