/*
 * Shows an admin view that loads the user list, mailbox and attachment statistics, and block
 * relations through AdminRepository, and lets the operator delete an account or lift a block. One
 * local refresh function drives all loading. It sets the loading and error flags, which choose
 * between a spinner, an error panel with a retry button, and the scrollable lists. The list
 * buttons only store a target in state; the matching AlertDialog shows while that target is
 * non-null, runs the repository call in the screen's coroutine scope, then clears the target and
 * either reloads or reports the failure.
 */
package lv.zenvavex.pikavesti.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch
import lv.zenvavex.pikavesti.AdminRepository
import lv.zenvavex.pikavesti.net.AdminBlockEntry
import lv.zenvavex.pikavesti.net.AdminMailboxStats
import lv.zenvavex.pikavesti.net.AdminUserInfo

/**
 * Admin-ruutu: postilaatikon ja liitetilan tilastot, rekisteröityneet käyttäjät
 * (tilin poisto) ja estosuhteet (eston ohitus). Latausvirhe näytetään ruudulla.
 */
@Composable
fun AdminScreen(admin: AdminRepository, onExit: () -> Unit) {
    // Coroutines launched in this scope are cancelled when the screen leaves composition, so a
    // pending load or delete stops with it.
    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows the spinner instead of empty lists before the first
    // load finishes.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var users by remember { mutableStateOf<List<AdminUserInfo>>(emptyList()) }
    var stats by remember { mutableStateOf<AdminMailboxStats?>(null) }
    var blocks by remember { mutableStateOf<List<AdminBlockEntry>>(emptyList()) }
    // A non-null username means the delete dialog is open, and setting it back to null closes the
    // dialog.
    var deleteTarget by remember { mutableStateOf<String?>(null) }
    // A non-null entry opens the block dialog; the whole entry is kept because lifting a block
    // needs both names.
    var blockTarget by remember { mutableStateOf<AdminBlockEntry?>(null) }

    // The three requests run one after another in a single coroutine. If one throws, the lists
    // already assigned keep their new values and the later ones keep their old values, but the
    // error panel hides them all. Clearing error first lets a retry leave the error panel.
    fun refresh() {
        scope.launch {
            loading = true
            error = null
            try {
                users = admin.users()
                stats = admin.mailboxStats()
                blocks = admin.blocks()
            } catch (e: Throwable) {
                // A throwable with no message still yields a non-null error, so the error branch
                // is still chosen.
                error = e.message ?: "tuntematon virhe"
            } finally {
                // Runs on success and on failure alike, so the spinner is cleared after each
                // finished attempt.
                loading = false
            }
        }
    }

    // The Unit key runs the first load once, when the screen enters composition, and not on every
    // recomposition.
    LaunchedEffect(Unit) { refresh() }

    Surface(modifier = Modifier.fillMaxSize(), color = lvCream) {
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().background(lvWhite)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onExit) { Text("‹ takaisin") }
                Text(
                    "Admin",
                    color = lvRed, fontWeight = FontWeight.Bold, fontSize = 20.sp,
                    modifier = Modifier.weight(1f).padding(start = 4.dp),
                )
                // Reloads without leaving the screen; while the load runs, the body below is
                // replaced by the spinner but this header row stays.
                TextButton(onClick = { refresh() }) { Text("Päivitä") }
            }

            when {
                // The checks run in order: while loading is true the spinner shows even if error
                // is set, and the lists show only when neither flag is set.
                loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = lvRed)
                }
                error != null -> Box(Modifier.fillMaxSize().padding(24.dp), Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Virhe: $error", color = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(12.dp))
                        Button(onClick = { refresh() }) { Text("Yritä uudelleen") }
                    }
                }
                else -> Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        .padding(16.dp),
                ) {
                    SectionTitle("Postilaatikko ja tallennustila")
                    // Skipped while stats is null, so the section title can appear without a card
                    // below it.
                    stats?.let { s ->
                        AdminCard {
                            StatRow("Postilaatikossa yhteensä", "${s.totalMailbox}")
                            StatRow("Liiteblobeja", "${s.blobCount}")
                            // Example: a blobBytes of 1_572_864 gives "1.5 Mt" through
                            // formatBytes.
                            StatRow("Liitetila", formatBytes(s.blobBytes))
                            if (s.perUser.isNotEmpty()) {
                                Spacer(Modifier.height(8.dp))
                                Text("Odottavat viestit käyttäjittäin:", color = dim, fontSize = 12.sp)
                                // Only the first ten entries, in the order the repository returned
                                // them, are shown; nothing marks that more were left out.
                                s.perUser.take(10).forEach { u ->
                                    StatRow(u.username, "${u.pending}")
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(20.dp))
                    // The count comes from the loaded list, so it matches the number of cards
                    // drawn below.
                    SectionTitle("Rekisteröityneet käyttäjät (${users.size})")
                    users.forEach { u ->
                        AdminCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(u.username, color = lvDark, fontWeight = FontWeight.Bold)
                                    Text(
                                        "push: ${if (u.hasToken) "kyllä" else "ei"} · " +
                                            "prekeys: ${u.prekeyCount}",
                                        color = dim, fontSize = 12.sp,
                                    )
                                }
                                // Only records the name; nothing is deleted until the dialog is
                                // confirmed.
                                TextButton(onClick = { deleteTarget = u.username }) {
                                    Text("Poista", color = MaterialTheme.colorScheme.error)
                                }
                            }
                        }
                    }
                    if (users.isEmpty()) Text("Ei rekisteröityneitä käyttäjiä.", color = dim, fontSize = 13.sp)

                    Spacer(Modifier.height(20.dp))
                    SectionTitle("Estosuhteet (${blocks.size})")
                    blocks.forEach { b ->
                        AdminCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text("${b.owner} → estänyt", color = lvDark, fontSize = 13.sp)
                                    Text(b.blockedPeer, color = lvDark, fontWeight = FontWeight.Bold)
                                }
                                // Keeps the whole entry, because the confirm step needs both the
                                // owner and the blocked peer.
                                TextButton(onClick = { blockTarget = b }) {
                                    Text("Ohita", color = MaterialTheme.colorScheme.primary)
                                }
                            }
                        }
                    }
                    if (blocks.isEmpty()) Text("Ei aktiivisia estoja.", color = dim, fontSize = 13.sp)
                    Spacer(Modifier.height(32.dp))
                }
            }
        }
    }

    // Declared after the Surface so the dialog draws above the screen; it stays up as long as
    // deleteTarget holds a name.
    deleteTarget?.let { name ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("Poistetaan tili") },
            text = {
                Text(
                    "Poistetaan \"$name\" palvelimelta kokonaan: tili, prekeyt, odottavat viestit " +
                        "ja estosuhteet. Ei voi perua. Laitteella oleva paikallinen historia ei muutu.",
                    color = lvDark,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val target = name
                    scope.launch {
                        // The dialog stays open until deleteUser returns, then closes and
                        // reloads the lists. The captured target keeps the name even after
                        // deleteTarget is cleared.
                        try {
                            admin.deleteUser(target)
                            deleteTarget = null
                            // refresh clears any earlier error and reloads all three lists, so the
                            // deleted user drops out of the lists and the block list.
                            refresh()
                        } catch (e: Throwable) {
                            deleteTarget = null
                            // Setting error switches the main area to the error panel; its retry
                            // button calls refresh, which clears this message.
                            error = "Poisto epäonnistui: ${e.message}"
                        }
                    }
                }) { Text("Poista tili", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("Peruuta") } },
        )
    }

    // Follows the same flow as the delete dialog, but is keyed on blockTarget.
    blockTarget?.let { block ->
        AlertDialog(
            onDismissRequest = { blockTarget = null },
            title = { Text("Ohitetaan esto") },
            text = {
                Text(
                    "\"${block.owner}\" ei enää estä käyttäjää \"${block.blockedPeer}\".",
                    color = lvDark,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val target = block
                    scope.launch {
                        try {
                            // Both names are sent because a block is identified by the owner and
                            // peer pair, not by either user alone.
                            admin.deleteBlock(target.owner, target.blockedPeer)
                            blockTarget = null
                            refresh()
                        } catch (e: Throwable) {
                            blockTarget = null
                            // Closes the dialog before the error shows, so the failure appears in
                            // the error panel and not over an open dialog.
                            error = "Ohitus epäonnistui: ${e.message}"
                        }
                    }
                }) { Text("Ohita esto", color = MaterialTheme.colorScheme.primary) }
            },
            dismissButton = { TextButton(onClick = { blockTarget = null }) { Text("Peruuta") } },
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Kotlin's uppercase() does not depend on locale, so titles look the same under any device
    // language.
    Text(
        text.uppercase(),
        color = dim, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

@Composable
private fun AdminCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        shape = RoundedCornerShape(10.dp),
        color = lvWhite,
        tonalElevation = 0.dp,
        shadowElevation = 1.dp,
    ) {
        Column(modifier = Modifier.padding(14.dp), content = content)
    }
}

@Composable
private fun StatRow(label: String, value: String) {
    // SpaceBetween puts the label at the left edge and the value at the right edge of the
    // full-width row.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = dim, fontSize = 13.sp)
        Text(value, color = lvDark, fontWeight = FontWeight.Bold, fontSize = 13.sp)
    }
}

/**
 * Uses 1024-based steps: 1_572_864 bytes gives "1.5 Mt", 2048 gives "2.0 kt", and 500 gives "500
 * t". String.format follows the default locale, so the decimal separator may be a comma. Negative
 * values fall through to the last branch.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1_048_576 -> "%.1f Mt".format(bytes / 1_048_576.0)
    bytes >= 1024 -> "%.1f kt".format(bytes / 1024.0)
    else -> "$bytes t"
}
