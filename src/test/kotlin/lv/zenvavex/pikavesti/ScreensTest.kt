/*
 * The tests drive MainActivity only through Compose semantics. They gather nodes from every
 * attached window, find them by shown text or content description, and invoke click, long-click or
 * set-text actions on them. Users, messages and files are put in place through repositories before
 * the activity starts. Each press or type ends with settle, which steps the clock instead of
 * idling once a test pauses the Choreographer; StandInRule resumes the Choreographer afterwards.
 */
package lv.zenvavex.pikavesti

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.awt.image.BufferedImage
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import lv.zenvavex.pikavesti.net.AdminBlockEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * The setup, conversation-list and chat screens as PikavestiApp shows them, from MainActivity,
 * against the stand-in. Dialogs and menus are windows of their own, so these helpers read every
 * window, not only the activity's.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Makes root an admin, so adminRepository("root") can read the server's block list, which the
     * server refuses for any other name.
     */
    @get:Rule val standIn = StandInRule(admins = setOf("root"))

    private fun start() {
        standIn.startApp()
    }

    private fun text(id: Int) = app().getString(id)

    private fun user(name: String) = AppContainer.get(app()).repository(name).also { runBlocking { it.register() } }

    /** Starts the app with [me] registered and signed in. */
    private fun signedIn(me: String) {
        user(me)
        Session.save(app(), me)
        start()
    }

    private fun windowNodes(): List<SemanticsNode> {
        // WindowManagerGlobal is not public API, so its list of root views is read through
        // reflection; that list also holds dialog and popup windows, and press treats the last one
        // as frontmost.
        val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = wmg.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg) as List<*>
        fun root(v: View): RootForTest? =
            v as? RootForTest ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        val roots = views.toList().mapNotNull { root(it as View) }
        // Nothing draws here, so a lazy list would compose its items only on a measure pass.
        roots.forEach { it.measureAndLayoutForTest() }
        return roots.flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.shown(): List<String> =
        texts() + (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    private fun shown() = windowNodes().flatMap { it.shown() }

    /** With a menu open the frames never settle, so time is stepped instead of idled. */
    private fun settle() =
        if (ShadowChoreographer.isPaused()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        else shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(vararg texts: String) =
        runCatching { idleUntil { settle(); shown().containsAll(texts.toList()) } }
            .getOrElse { error("no ${texts.toList()} in ${shown()}") }

    /** The topmost window's node showing [text], or its nearest ancestor with the action. */
    private fun press(text: String, long: Boolean = false) {
        val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        // lastOrNull prefers the node in the last window, so an open dialog's button wins over a
        // node with the same text beneath it; the climb then reaches, for example, a clickable row
        // around a plain text.
        var n: SemanticsNode? = windowNodes().lastOrNull { text in it.shown() } ?: error("no '$text' in ${shown()}")
        while (n != null && n.config.getOrNull(action) == null) n = n.parent
        checkNotNull(n) { "'$text' has no $action" }.config[action].action?.invoke()
        settle()
    }

    private fun type(index: Int, value: String) {
        // The index counts editable nodes across all windows in tree order, so when a dialog is
        // open its fields come after the screen's own fields.
        windowNodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
            .config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        settle()
    }

    private fun loginButton(): SemanticsNode {
        var n = windowNodes().first { text(R.string.btn_login) in it.shown() }
        // Climbs to the nearest node with a click action, whose Disabled property the test reads;
        // if there is none, the climb ends in a NullPointerException.
        while (n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent!!
        return n
    }

    @Test fun setupRefusesABlankName() {
        start()
        waitFor(text(R.string.btn_login))
        type(0, "   ")
        assertNotNull(loginButton().config.getOrNull(SemanticsProperties.Disabled))
        type(0, "ann")
        assertNull(loginButton().config.getOrNull(SemanticsProperties.Disabled))
    }

    @Test fun listShowsReceivedPreviewAndOpensTheChat() {
        user("ann")
        runBlocking { user("bob").sendText("ann", "labdien") }
        signedIn("ann")
        waitFor("bob", "labdien")
        press("bob")
        waitFor("\u2190", "bob", "labdien", text(R.string.hint_message))
    }

    @Test fun deleteDialogRemovesTheConversation() {
        user("ann")
        runBlocking { user("bob").sendText("ann", "labdien") }
        signedIn("ann")
        waitFor("bob")
        // An open menu asks for frames without end, so from here time is stepped (settle).
        ShadowChoreographer.setPaused(true)
        press("bob", long = true)
        press(text(R.string.btn_delete))
        waitFor(text(R.string.dlg_delete_chat_title))
        // The same label appears first in the row menu and then as the dialog's confirmation, and
        // each press takes the topmost window's node.
        press(text(R.string.btn_delete))
        waitFor(text(R.string.empty_conversations))
    }

    @Test fun rowMenuBlocksThenUnblocksLocallyAndOnTheServer() {
        user("root"); user("ann")
        val admin = AppContainer.get(app()).adminRepository("root")
        runBlocking { user("bob").sendText("ann", "labdien") }
        signedIn("ann")
        waitFor("bob")
        val ann = AppContainer.get(app()).repository("ann")
        // Pairs ann's local blocked list (its first emission) with the server's list as the admin
        // sees it, so each wait ends only after both lists have changed.
        fun lists() = runBlocking { ann.blocked().first() to admin.blocks() }
        ShadowChoreographer.setPaused(true) // the row menu, as in deleteDialogRemovesTheConversation
        press("bob", long = true)
        press(text(R.string.btn_block))
        idleUntil { settle(); lists() == listOf("bob") to listOf(AdminBlockEntry("ann", "bob")) }
        press("bob", long = true)
        press(text(R.string.btn_unblock))
        idleUntil { settle(); lists() == emptyList<String>() to emptyList<AdminBlockEntry>() }
    }

    @Test fun newGroupWithoutMemberShowsTheError() {
        signedIn("ann")
        waitFor(text(R.string.empty_conversations))
        // press compares whole strings, so the emoji prefix and its two spaces must match the
        // button's text exactly.
        press("\ud83d\udc65  " + text(R.string.btn_new_group))
        type(1, "perhe")
        press(text(R.string.btn_create))
        waitFor(text(R.string.err_group_needs_member))
    }

    @Test fun receivedFileOpensThroughTheFileProvider() {
        user("ann")
        val doc = picked("notes.txt") { it.writeText("muistiinpano") }
        runBlocking { user("bob").sendFile("ann", doc) }
        signedIn("ann")
        waitFor("bob")
        press("bob")
        waitFor(text(R.string.file_open_hint))
        press(text(R.string.file_open_hint))
        // The file opens through a chooser: the started intent carries the VIEW intent in
        // EXTRA_INTENT, and that intent's URI must use the FileProvider authority that picked()
        // also uses.
        val view = shadowOf(app()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("lv.zenvavex.pikavesti.fileprovider", view.data!!.authority)
    }

    @Test fun chatShowsSentTextWithStatusAndReceivedImage() {
        user("ann")
        val png = picked("photo.png") { ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", it) }
        runBlocking { user("bob").sendImage("ann", png) }
        signedIn("ann")
        waitFor("bob")
        // The peer name is typed with spaces around it on the list screen, so a chat that opens
        // showing bob's image shows that the name was trimmed.
        type(0, " bob ")
        press("\u203a")
        waitFor(text(R.string.hint_message), text(R.string.preview_image))
        // In the open chat, field 0 is the message box and the same glyph now sends, so the sent
        // text must appear together with its status mark.
        type(0, "sveiki")
        press("\u203a")
        waitFor("sveiki", "\u2713")
    }
}
