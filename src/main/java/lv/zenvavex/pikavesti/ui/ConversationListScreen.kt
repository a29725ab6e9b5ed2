/*
 * Draws the conversation list screen and its new-group dialog in Compose. ConversationListScreen
 * collects three repository flows (conversations, blocked peers and groups) into state and hands
 * the rows to ConversationItemContent together with the callbacks. Every action (open, block,
 * unblock, delete, create, logout, admin) leaves through a callback parameter, so the screen
 * itself keeps only UI state. Two values gate the dialogs: showNewGroup shows NewGroupDialog, and
 * a non-empty pendingDelete shows the delete confirmation, which is the only place onDelete is
 * called here. NewGroupDialog keeps its own name and member state and reports back through
 * onCreate.
 */
package lv.zenvavex.pikavesti.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.map
import lv.zenvavex.pikavesti.MessageRepository
import lv.zenvavex.pikavesti.R

/**
 * The signed-in user's conversations, newest first. A name typed in the field opens a 1:1 chat,
 * the new-group dialog creates a group, and a long press on a row offers block/unblock and
 * delete (confirmed in a dialog).
 */
@Composable
fun ConversationListScreen(
    me: String,
    repository: MessageRepository,
    onConversation: (String) -> Unit,
    onUnblock: (String) -> Unit,
    onBlock: (String) -> Unit,
    onDelete: (String) -> Unit,
    onLogout: () -> Unit,
    onCreateChat: (String, List<String>) -> Unit,
    onAdmin: () -> Unit,
) {
    // The list starts empty, so the empty-state text shows until the flow's first emission rather
    // than a blank list.
    val conversations by repository.conversations().collectAsState(initial = emptyList())
    // The mapped flow is remembered per repository. If it were built afresh on each recomposition,
    // collectAsState would see a new flow and restart collecting. The State is kept undelegated so
    // ConversationItemContent receives the holder itself, and the Set turns each row's membership
    // check into a direct lookup.
    val blocked = remember(repository) { repository.blocked().map { it.toSet() } }.collectAsState(initial = emptySet())
    val groups by repository.groups().collectAsState(initial = emptyList())
    // This map is rebuilt on each recomposition from the latest groups. If two groups share a
    // groupId, associate keeps the later one's name.
    val groupNames = groups.associate { it.groupId to it.name }
    // This is the text of the new-chat field. remember keeps it across recompositions, but it
    // starts empty whenever this screen enters composition again.
    var newChat by remember { mutableStateOf("") }
    // This flag drives NewGroupDialog below. The new-group button sets it, and both of the
    // dialog's exits clear it.
    var showNewGroup by remember { mutableStateOf(false) }
    // The peer whose deletion waits for confirmation; empty while none does.
    val pendingDelete = remember { mutableStateOf("") }

    Surface(modifier = Modifier.fillMaxSize(), color = lvCream) {
        // safeDrawingPadding keeps the header and the list clear of system bars and display
        // cutouts.
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().background(lvWhite)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 gives this column all the width the two buttons leave, which pushes the
                // buttons to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.app_title),
                        color = lvRed, fontWeight = FontWeight.Bold, fontSize = 20.sp,
                    )
                    Text(me, color = dim, fontSize = 13.sp)
                }
                // onLogout and onAdmin are passed straight through, and this screen keeps no state
                // for either.
                TextButton(onClick = onLogout, content = ComposableSingletonsChatScreen.changeUserButtonContent)
                TextButton(onClick = onAdmin, content = ComposableSingletonsChatScreen.hashMarkButtonContent)
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = newChat,
                    onValueChange = { newChat = it },
                    label = ComposableSingletonsChatScreen.newChatLabel,
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // For example, "  anna " opens the chat with "anna" and empties the field, while a
                // field of only spaces does nothing and keeps its text. The field is cleared
                // before onConversation runs.
                IconButton(
                    onClick = {
                        val peer = newChat.trim()
                        if (peer.isNotEmpty()) {
                            newChat = ""
                            onConversation(peer)
                        }
                    },
                    content = ComposableSingletonsChatScreen.openChatButtonContent,
                )
            }
            // This button only opens the dialog. The group itself is created through onCreateChat
            // once NewGroupDialog confirms.
            TextButton(
                onClick = { showNewGroup = true },
                modifier = Modifier.padding(horizontal = 8.dp),
                content = ComposableSingletonsChatScreen.newGroupButtonContent,
            )

            if (conversations.isEmpty()) {
                Box(Modifier.fillMaxSize().padding(24.dp), Alignment.Center) {
                    Text(stringResource(R.string.empty_conversations), color = dim)
                }
            } else {
                // This is one local reference that the key lookup, the content-type lookup and the
                // item content all share, so all three index the same list.
                val items = conversations
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The item content is built once per run of the list's content lambda and
                    // called for every index. The row click turns the row's item into its peer
                    // before calling onConversation. pendingDelete goes in as its MutableState,
                    // which lets the callee both read and set the value that the confirmation
                    // dialog below depends on.
                    val itemContent = ConversationItemContent(
                        items, blocked, { onConversation(it.peer) }, groupNames,
                        onUnblock, onBlock, pendingDelete,
                    )
                    // A null key leaves the list's default (index) key in effect.
                    @Suppress("UNCHECKED_CAST")
                    items(
                        count = items.size,
                        key = ConversationItemsKeyLookup(ConversationItemsNullKey, items) as (Int) -> Any,
                        contentType = ConversationItemsTypeLookup(ConversationItemsNullKey, items),
                    ) { index -> itemContent(this, index) }
                }
            }
        }
    }

    // NewGroupDialog's state is remembered inside it, so closing the dialog here drops the typed
    // name and members, and the next opening starts empty.
    if (showNewGroup) {
        // onCreate closes the dialog before passing the name and members on. NewGroupDialog calls
        // onCreate only when at least one member is listed.
        NewGroupDialog(
            onCreate = { name, members ->
                showNewGroup = false
                onCreateChat(name, members)
            },
            onDismiss = { showNewGroup = false },
        )
    }

    // Deletion runs only after the user confirms here.
    if (pendingDelete.value.isNotEmpty()) {
        // Confirm reads the peer before clearing pendingDelete, because clearing first would hand
        // onDelete an empty name. Dismissing or cancelling only clears the value, so the chat
        // stays. Clearing it also removes this dialog on the next recomposition.
        AlertDialog(
            onDismissRequest = { pendingDelete.value = "" },
            title = ComposableSingletonsChatScreen.deleteChatTitle,
            text = { Text(stringResource(R.string.dlg_delete_chat_body), color = lvDark) },
            confirmButton = {
                TextButton(
                    onClick = {
                        val peer = pendingDelete.value
                        pendingDelete.value = ""
                        onDelete(peer)
                    },
                    content = ComposableSingletonsChatScreen.deleteChatConfirmButtonContent,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingDelete.value = "" },
                    content = ComposableSingletonsChatScreen.deleteChatCancelButtonContent,
                )
            },
        )
    }
}

/**
 * A group needs a name and at least one other member; without a member the dialog shows
 * err_group_needs_member instead of creating it.
 */
@Composable
private fun NewGroupDialog(onCreate: (String, List<String>) -> Unit, onDismiss: () -> Unit) {
    // All four states live only while the dialog is composed, so each opening starts with empty
    // fields, no members and no error.
    var name by remember { mutableStateOf("") }
    var member by remember { mutableStateOf("") }
    // This is a snapshot state list, so adding or removing a member recomposes the member rows
    // below.
    val members = remember { mutableStateListOf<String>() }
    // A confirm with no members sets this flag. The next press of the add button clears it,
    // whether or not that press adds anyone.
    var needsMember by remember { mutableStateOf(false) }

    // Confirm checks only the member list. With no members it shows the error and the dialog stays
    // open. Otherwise it calls onCreate with the trimmed name and a copy of the members, so later
    // changes to the dialog's list do not reach the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsChatScreen.newGroupTitle,
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = ComposableSingletonsChatScreen.groupNameLabel,
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = member,
                        onValueChange = { member = it },
                        label = ComposableSingletonsChatScreen.newMemberLabel,
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // The typed name is trimmed, and blanks and exact duplicates are skipped. With
                    // "anna" already listed, " anna " adds nothing, while "Anna" is added. The
                    // field is cleared either way.
                    TextButton(
                        onClick = {
                            val m = member.trim()
                            if (m.isNotEmpty() && m !in members) members.add(m)
                            member = ""
                            needsMember = false
                        },
                        content = ComposableSingletonsChatScreen.addNewMemberButtonContent,
                    )
                }
                // Rows follow the order in which members were added. Removal goes by value, which
                // is unambiguous because duplicates never enter the list.
                members.forEach { m ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(m, color = lvDark, modifier = Modifier.weight(1f))
                        TextButton(
                            onClick = { members.remove(m) },
                            content = ComposableSingletonsChatScreen.removeNewMemberButtonContent,
                        )
                    }
                }
                if (needsMember) {
                    Text(stringResource(R.string.err_group_needs_member), color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (members.isEmpty()) needsMember = true
                    else onCreate(name.trim(), members.toList())
                },
                content = ComposableSingletonsChatScreen.createGroupButtonContent,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsChatScreen.newGroupCancelButtonContent)
        },
    )
}
