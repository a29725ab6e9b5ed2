/*
 * Renders one row of the conversation list and routes its actions back through callbacks. Each row
 * keeps its own menuOpen flag: a long press sets it, and dismissing the menu or choosing an item
 * clears it. The blocked set is shared State, so a change to it recomposes every row that reads
 * it. Delete only writes the peer into pendingDelete; whoever observes that value decides what
 * happens next.
 */
package lv.zenvavex.pikavesti.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import lv.zenvavex.pikavesti.MessageRepository
import lv.zenvavex.pikavesti.R

/**
 * Row of the conversation list: a card that opens the conversation on click
 * and shows a block/unblock and delete menu on long press.
 */
class ConversationItemContent(
    private val items: List<MessageRepository.Conversation>,
    private val blocked: State<Set<String>>,
    private val onOpen: (MessageRepository.Conversation) -> Unit,
    private val groupNames: Map<String, String>,
    private val onUnblock: (String) -> Unit,
    private val onBlock: (String) -> Unit,
    private val pendingDelete: MutableState<String>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must be within items, or the indexing throws.
        val conversation = items[index]
        // Remembered per row, so each row's menu opens independently and resets when the row
        // leaves composition.
        val menuOpen = remember { mutableStateOf(false) }
        // Reading blocked.value here subscribes this row to the set, so blocking or unblocking
        // refreshes the mark and the menu label.
        val isBlocked = blocked.value.contains(conversation.peer)
        Box(contentAlignment = Alignment.TopStart) {
            val onLongClick = remember { { menuOpen.value = true } }
            // Keyed on conversation so a reused row opens the conversation it now shows, not the
            // one it first showed.
            val onClick = remember(onOpen, conversation) { { onOpen(conversation) } }
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(onClick = onClick, onLongClick = onLongClick),
                shape = RoundedCornerShape(12.dp),
                color = lvWhite,
                shadowElevation = 2.dp
            ) {
                ConversationCardContent(groupNames, conversation, isBlocked)
            }
            val onDismissRequest = remember { { menuOpen.value = false } }
            DropdownMenu(
                expanded = menuOpen.value,
                onDismissRequest = onDismissRequest
            ) {
                // Keyed on isBlocked so the action always matches the label shown; a stale lambda
                // could block an already blocked peer.
                val onToggleBlock = remember(isBlocked, onUnblock, conversation, onBlock) {
                    {
                        // The menu is closed after the callback runs, so a tap on the item both
                        // performs the action and dismisses the menu.
                        if (isBlocked) onUnblock(conversation.peer) else onBlock(conversation.peer)
                        menuOpen.value = false
                    }
                }
                DropdownMenuItem(
                    text = { BlockToggleLabel(isBlocked) },
                    onClick = onToggleBlock
                )
                val onAskDelete = remember(conversation) {
                    {
                        // Nothing is deleted here; storing the peer lets another part of the UI
                        // act on the request, such as asking for confirmation.
                        pendingDelete.value = conversation.peer
                        menuOpen.value = false
                    }
                }
                DropdownMenuItem(
                    text = { DeleteLabel() },
                    onClick = onAskDelete
                )
            }
        }
    }
}

/**
 * The card's content: the peer or group name (groups tagged with group_label), a preview of the
 * last message and a mark when the peer is blocked.
 */
@Composable
private fun ConversationCardContent(groupNames: Map<String, String>, conversation: MessageRepository.Conversation, blocked: Boolean) {
    // A peer with an entry in groupNames is treated as a group; otherwise the raw peer string is
    // used as the title.
    val groupName = groupNames[conversation.peer]
    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(groupName ?: conversation.peer, color = lvDark, fontWeight = FontWeight.Bold)
                if (groupName != null) {
                    Text(
                        stringResource(R.string.group_label),
                        color = dim, fontSize = 12.sp,
                        modifier = Modifier.padding(start = 6.dp),
                    )
                }
            }
            // Example: lastType 2 with lastFileName "a.pdf" gives the file label plus ": a.pdf";
            // with a null name only the label shows. Any type other than 1 or 2 falls back to
            // lastText.
            val preview = when (conversation.lastType) {
                1 -> stringResource(R.string.preview_image)
                2 -> stringResource(R.string.preview_file) + (conversation.lastFileName?.let { ": $it" } ?: "")
                else -> conversation.lastText
            }
            // Messages sent by the user get the preview_you prefix, and the line is cut to one row
            // with an ellipsis so long text never grows the card.
            Text(
                (if (conversation.lastFromMe) stringResource(R.string.preview_you) else "") + preview,
                color = dim, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Shown beside the text column only for blocked peers; the weighted column keeps it at the
        // right edge.
        if (blocked) Text("\u26d4", fontSize = 16.sp)
    }
}

@Composable
private fun BlockToggleLabel(blocked: Boolean) {
    // The label follows the same isBlocked value that the click handler is keyed on, so the text
    // and the action agree.
    Text(stringResource(if (blocked) R.string.btn_unblock else R.string.btn_block))
}

@Composable
private fun DeleteLabel() {
    ComposableSingletonsChatScreen.deleteChatMenuText()
}
