package lv.zenvavex.pikavesti.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import lv.zenvavex.pikavesti.MessageRepository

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
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items, so the list given to the lazy list must be this
        // same items.
        val conversation = items[index]
        val menuOpen = remember { mutableStateOf(false) }
        // The blocked set is read during composition, so blocking or unblocking this peer
        // recomposes the row and flips both the card and the menu label.
        val contains = blocked.value.contains(conversation.peer)
        Box(contentAlignment = Alignment.TopStart) {
            val onLongClick = remember { { menuOpen.value = true } }
            // Keyed on conversation so a row that now shows a different conversation doesn't open
            // the old one.
            val onClick = remember(onOpen, conversation) { { onOpen(conversation) } }
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(onClick = onClick, onLongClick = onLongClick),
                shape = RoundedCornerShape(12.dp),
                color = lvWhite,
                shadowElevation = 2.dp
            ) {
                GroupNameRow(groupNames, conversation, contains)
            }
            val onDismissRequest = remember { { menuOpen.value = false } }
            DropdownMenu(
                expanded = menuOpen.value,
                onDismissRequest = onDismissRequest
            ) {
                // Keyed on contains so the action always matches the label shown; a stale lambda
                // could block an already blocked peer.
                val onClick = remember(contains, onUnblock, conversation, onBlock) {
                    {
                        if (contains) onUnblock(conversation.peer) else onBlock(conversation.peer)
                        menuOpen.value = false
                    }
                }
                val textContent: @Composable () -> Unit = { BlockToggleLabel(contains) }
                DropdownMenuItem(
                    text = textContent,
                    onClick = onClick
                )
                // This only records the peer in pendingDelete and closes the menu; nothing is
                // deleted here.
                val onClick2 = remember(conversation) {
                    {
                        pendingDelete.value = conversation.peer
                        menuOpen.value = false
                    }
                }
                val textContent2: @Composable () -> Unit = { DeleteLabel() }
                DropdownMenuItem(
                    text = textContent2,
                    onClick = onClick2
                )
            }
        }
    }
}
