/*
 * Draws one conversation in Compose and passes every user action back to ChatViewModel. ChatScreen
 * lays out a header, an optional identity-warning banner, the message list and an input row. It
 * then shows the safety or members dialog when the model's flags ask for them. Each bubble comes
 * from MessageRow, which hands image decoding to MessageImage and the opening or sharing of local
 * attachments to openFile. The composables hold only short-lived UI state: the draft, menu and
 * confirmation toggles, and decoded bitmaps. Messages, status and dialog contents are read from
 * the model on every recomposition.
 */
package lv.zenvavex.pikavesti.ui

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import lv.zenvavex.pikavesti.R

/**
 * One conversation, 1:1 or group. All state comes from [model]; [me] tells the group creator
 * (who may remove members) apart. The system picker for attachments is announced through
 * [onSystemPickerOpened]/[onSystemPickerClosed] so that leaving for it does not lock the app.
 */
@Composable
fun ChatScreen(
    model: ChatViewModel,
    me: String,
    onBack: () -> Unit,
    onSystemPickerOpened: () -> Unit,
    onSystemPickerClosed: () -> Unit,
) {
    val context = LocalContext.current
    // The draft is kept with remember, not rememberSaveable, so it lasts only as long as this
    // composition and is not restored when the activity is recreated.
    var input by remember { mutableStateOf("") }
    // Images and files share one picker; the content type decides how the pick is sent.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onSystemPickerClosed()
        // A null uri means the picker was cancelled; onSystemPickerClosed runs before this check,
        // so the return is reported either way.
        if (uri != null) {
            // The provider reports the type. A null type makes the comparison false, so such picks
            // go to sendFile. Example: image/png goes to sendImage and application/pdf to
            // sendFile.
            if (context.contentResolver.getType(uri)?.startsWith("image/") == true) model.sendImage(uri)
            else model.sendFile(uri)
        }
    }
    // The same list state drives the LazyColumn below, which lets the effect jump to the last
    // index. The effect restarts only when the count changes, so a message whose status changes in
    // place causes no scroll.
    val listState = rememberLazyListState()
    val messages = model.messages
    // Keeps the newest message in view.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }

    Surface(modifier = Modifier.fillMaxSize(), color = lvCream) {
        // safeDrawingPadding keeps the header and the input row clear of the system bars and the
        // on-screen keyboard.
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().background(lvWhite)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack, content = ComposableSingletonsChatScreen.backButtonContent)
                // When groupName is null the peer's name is shown. weight(1f) lets the title take
                // the free width and pushes the trailing button to the end.
                Text(
                    model.groupName ?: model.peer,
                    color = lvRed, fontWeight = FontWeight.Bold, fontSize = 20.sp,
                    modifier = Modifier.weight(1f),
                )
                // Only one header button is shown, chosen by isGroup: members for groups, the
                // safety number for 1:1 chats.
                if (model.isGroup) {
                    TextButton(onClick = model::openMembers, content = ComposableSingletonsChatScreen.membersButtonContent)
                } else {
                    TextButton(onClick = model::openSafetyNumber, content = ComposableSingletonsChatScreen.hashMarkButtonContent)
                }
            }

            // The whole banner is clickable and opens the same safety-number dialog as the header
            // button.
            if (model.identityWarning) {
                Text(
                    stringResource(R.string.identity_warning),
                    color = MaterialTheme.colorScheme.onError,
                    fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.error)
                        .clickable(onClick = model::openSafetyNumber).padding(12.dp),
                )
            }

            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying items by message id keeps each row's own state attached to the right
                // message as rows come and go. That state includes an open menu and a decoded
                // image.
                items(messages, key = { it.id }) { m ->
                    MessageRow(m, model.isGroup, onDelete = { model.deleteMessage(m.id) })
                }
            }

            Text(model.status, color = dim, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
            Row(
                modifier = Modifier.fillMaxWidth().background(lvWhite).padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = {
                        onSystemPickerOpened()
                        picker.launch(arrayOf("*/*"))
                    },
                    content = ComposableSingletonsChatScreen.attachButtonContent,
                )
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    placeholder = ComposableSingletonsChatScreen.messagePlaceholder,
                    maxLines = 4,
                    modifier = Modifier.weight(1f),
                )
                // The draft is cleared right after send is called, whatever it held, including
                // blank text; the model decides whether to send it.
                IconButton(
                    onClick = {
                        model.send(input)
                        input = ""
                    },
                    content = ComposableSingletonsChatScreen.sendButtonContent,
                )
            }
        }
    }

    // Both dialogs are drawn from model flags alone. Dismissing one calls closeSafety or
    // closeMembers on the model, and the screen keeps no copy of either flag.
    if (model.showSafety) SafetyDialog(model)
    // me lets the dialog tell whether this user created the group, and onBack lets leaving the
    // group navigate away.
    if (model.showMembers) MembersDialog(model, me, onBack)
}

/** Status marks of own messages: 0 pending, 1 sent, 2 delivered, 3 failed. */
private fun statusMark(status: Int): String = when (status) {
    // Any value other than 0, 1 or 2, not only 3, shows the failed mark.
    0 -> "\u2026"
    1 -> "\u2713"
    2 -> "\u2713\u2713"
    else -> "\u26a0"
}

/**
 * One message bubble: own messages on the right in red, others on the left in white. Images and
 * files live at imagePath; a tap opens a file, a long press offers copy, share and delete.
 */
@Composable
private fun MessageRow(m: ChatViewModel.Msg, isGroup: Boolean, onDelete: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    var menuOpen by remember { mutableStateOf(false) }
    // The text colour contrasts with the bubble colour chosen below: white text on red bubbles for
    // own messages, dark text on white bubbles for others.
    val textColor = if (m.fromMe) lvWhite else lvDark
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (m.fromMe) Arrangement.End else Arrangement.Start,
    ) {
        Box {
            // widthIn caps a bubble at 280dp so long text wraps. A tap acts only on a type 2
            // message that has a local path, while a long press opens the menu for every type.
            Surface(
                modifier = Modifier.widthIn(max = 280.dp).combinedClickable(
                    onClick = { if (m.type == 2 && m.imagePath != null) openFile(context, m.imagePath, Intent.ACTION_VIEW) },
                    onLongClick = { menuOpen = true },
                ),
                shape = RoundedCornerShape(12.dp),
                color = if (m.fromMe) lvRed else lvWhite,
                shadowElevation = 1.dp,
            ) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    // The sender line appears only on others' messages in groups, and only when
                    // the sender's name is known.
                    if (isGroup && !m.fromMe && m.senderName != null) {
                        Text(m.senderName, color = lvRed, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    }
                    // Type 1 is an image and type 2 a file; any other value, including 0, is shown
                    // as plain text. Images and files both keep their local path in imagePath.
                    when (m.type) {
                        1 -> MessageImage(m.imagePath, textColor)
                        2 -> {
                            Text(
                                "\ud83d\udcce " + (m.fileName ?: stringResource(R.string.file_default)),
                                color = textColor, fontWeight = FontWeight.Bold,
                            )
                            // A file with no local path gets the unavailable hint, which matches
                            // the tap handler doing nothing for it.
                            Text(
                                stringResource(if (m.imagePath == null) R.string.file_unavailable else R.string.file_open_hint),
                                color = textColor.copy(alpha = 0.7f), fontSize = 12.sp,
                            )
                        }
                        else -> Text(m.text, color = textColor)
                    }
                    if (m.fromMe) {
                        Text(
                            statusMark(m.status),
                            color = textColor.copy(alpha = 0.8f), fontSize = 11.sp,
                            modifier = Modifier.align(Alignment.End),
                        )
                    }
                }
            }
            // The menu shares the Box with the bubble, so it is anchored to the bubble.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Copy is offered only for type 0, so images, files and unknown types get share
                // and delete alone.
                if (m.type == 0) {
                    DropdownMenuItem(
                        text = ComposableSingletonsChatScreen.copyMenuText,
                        onClick = {
                            clipboard.setText(AnnotatedString(m.text))
                            menuOpen = false
                        },
                    )
                }
                DropdownMenuItem(
                    text = ComposableSingletonsChatScreen.shareMenuText,
                    onClick = {
                        menuOpen = false
                        if (m.imagePath != null) {
                            openFile(context, m.imagePath, Intent.ACTION_SEND)
                        } else {
                            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, m.text)
                            context.startActivity(Intent.createChooser(send, null))
                        }
                    },
                )
                // Delete closes the menu first and then calls the id-bound callback from
                // ChatScreen, with no confirmation step.
                DropdownMenuItem(
                    text = ComposableSingletonsChatScreen.deleteMessageMenuText,
                    onClick = {
                        menuOpen = false
                        onDelete()
                    },
                )
            }
        }
    }
}

/** The image at [path], decoded off the main thread; img_missing when there is none to show. */
@Composable
private fun MessageImage(path: String?, textColor: androidx.compose.ui.graphics.Color) {
    // Both values are keyed on path, so a new path resets them to "not loaded, no image" until the
    // effect below reloads.
    var loaded by remember(path) { mutableStateOf(false) }
    var image by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(path) {
        // A null path skips loading, yet loaded still becomes true, so the missing text shows
        // instead of a blank space. A null result from loadLocalImage is shown the same way.
        image = path?.let { loadLocalImage(it) }
        loaded = true
    }
    // Copying the state into a local val lets the null check smart-cast; a delegated var cannot be
    // smart-cast.
    val bitmap = image
    // While loading, neither branch runs, so nothing is drawn until the effect finishes.
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = stringResource(R.string.preview_image),
            modifier = Modifier.widthIn(max = 240.dp).clip(RoundedCornerShape(8.dp)),
        )
    } else if (loaded) {
        Text(stringResource(R.string.img_missing), color = textColor.copy(alpha = 0.7f), fontSize = 13.sp)
    }
}

/** Opens (ACTION_VIEW) or shares (ACTION_SEND) a local attachment through the FileProvider. */
private fun openFile(context: Context, path: String, action: String) {
    // The authority must match a provider declared as packageName plus .fileprovider, and the file
    // must lie under a path that provider shares; otherwise getUriForFile throws
    // IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(path))
    // The extension is the part after the last dot, lowercased. No dot gives an empty string and
    // an unknown extension gives null, and both end up as application/octet-stream. Example:
    // report.PDF gives pdf, which maps to application/pdf.
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"
    // The read grant lets the receiving app open the content uri, which it could not read
    // otherwise.
    val intent = Intent(action).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // VIEW sets data and type in one call because setData and setType each clear the other. SEND
    // needs only the type, with the uri carried in EXTRA_STREAM.
    if (action == Intent.ACTION_VIEW) intent.setDataAndType(uri, mime)
    else intent.setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
    // Both actions go through a chooser, so the user picks the receiving app each time.
    context.startActivity(Intent.createChooser(intent, null))
}

/**
 * Shows the model's safety number for this peer in one of three states: loading, a number to
 * compare, or no key. Any dismissal goes to closeSafety.
 */
@Composable
private fun SafetyDialog(model: ChatViewModel) {
    AlertDialog(
        onDismissRequest = model::closeSafety,
        title = ComposableSingletonsChatScreen.safetyTitle,
        text = {
            val number = model.safetyNumber
            Column {
                // Loading is checked first, so any number already held is hidden while a new one
                // is being worked out.
                when {
                    model.safetyLoading -> Text(stringResource(R.string.safety_calculating), color = dim)
                    number != null -> {
                        // Monospace gives every digit the same width, so the number lines up when
                        // it is compared with another device's copy.
                        Text(number, color = lvDark, fontFamily = FontFamily.Monospace, fontSize = 18.sp)
                        Spacer(Modifier.height(12.dp))
                        Text(stringResource(R.string.safety_compare), color = dim, fontSize = 13.sp)
                    }
                    else -> Text(stringResource(R.string.safety_no_key), color = lvDark)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = model::closeSafety, content = ComposableSingletonsChatScreen.closeSafetyButtonContent)
        },
    )
}

/**
 * The group's members; the creator may remove others. Anyone may add a member or leave the group
 * (after a confirmation).
 */
@Composable
private fun MembersDialog(model: ChatViewModel, me: String, onBack: () -> Unit) {
    // Both values are local to the dialog and are lost when it leaves the composition, so a
    // reopened dialog starts with an empty field and no pending leave.
    var newMember by remember { mutableStateOf("") }
    var confirmLeave by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = model::closeMembers,
        title = ComposableSingletonsChatScreen.membersTitle,
        text = {
            Column {
                // Members appear exactly as the model's list gives them, in its order.
                model.groupMembers.forEach { member ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(member, color = lvDark, modifier = Modifier.weight(1f))
                        // A remove button appears only when this user created the group, and only
                        // on other members' rows, so the creator gets no remove button for
                        // themselves.
                        if (model.groupCreatedBy == me && member != me) {
                            TextButton(
                                onClick = { model.removeMember(member) },
                                content = ComposableSingletonsChatScreen.removeMemberButtonContent,
                            )
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = newMember,
                        onValueChange = { newMember = it },
                        label = ComposableSingletonsChatScreen.addMemberLabel,
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // The field is cleared right after addMember is called, whatever it held,
                    // including blank text; the model checks the name.
                    IconButton(
                        onClick = {
                            model.addMember(newMember)
                            newMember = ""
                        },
                        content = ComposableSingletonsChatScreen.addMemberButtonContent,
                    )
                }
                // Tapping leave does nothing at once; it only sets confirmLeave so that the dialog
                // below asks first.
                TextButton(
                    onClick = { confirmLeave = true },
                    content = ComposableSingletonsChatScreen.leaveGroupButtonContent,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = model::closeMembers, content = ComposableSingletonsChatScreen.closeMembersButtonContent)
        },
    )
    // The confirmation is a second AlertDialog drawn over the members dialog. Confirming resets
    // the flag and then calls leaveGroup, passing onBack so the screen can be left.
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = ComposableSingletonsChatScreen.leaveGroupTitle,
            text = { Text(stringResource(R.string.dlg_leave_group_body), color = lvDark) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLeave = false
                        model.leaveGroup(onBack)
                    },
                    content = ComposableSingletonsChatScreen.leaveGroupConfirmButtonContent,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmLeave = false },
                    content = ComposableSingletonsChatScreen.leaveGroupCancelButtonContent,
                )
            },
        )
    }
}
