package lv.zenvavex.pikavesti

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import lv.zenvavex.pikavesti.stubs.MailboxStandIn
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared test helpers: the in-process mailbox stand-in and the Compose semantics tree. */

fun app(): Application = RuntimeEnvironment.getApplication()

/** Starts the mailbox stand-in (stubs/) on the port the app's base-URL setting names, for one test. */
class StandInRule(private val admins: Set<String> = emptySet()) : ExternalResource() {
    lateinit var server: MailboxStandIn
    override fun before() {
        server = MailboxStandIn(admins = admins).start()
    }
    override fun after() {
        server.stop()
    }
}

/** Runs the main looper until [done] holds, letting background work (network, Room) finish. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

private fun findRoot(v: View): RootForTest? {
    if (v is RootForTest) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) findRoot(v.getChildAt(i))?.let { return it }
    return null
}

/** Every semantics node shown by [activity], unmerged, depth first. */
fun nodes(activity: Activity): List<SemanticsNode> {
    shadowOf(Looper.getMainLooper()).idle()
    val root = findRoot(activity.window.decorView) ?: return emptyList()
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
    return walk(root.semanticsOwner.unmergedRootSemanticsNode)
}

fun SemanticsNode.texts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

/** All texts on screen. */
fun screenTexts(activity: Activity): List<String> = nodes(activity).flatMap { it.texts() }

/** The nearest clickable node that shows [text] (itself or an ancestor). */
fun clickText(activity: Activity, text: String) {
    var n: SemanticsNode? = nodes(activity).firstOrNull { text in it.texts() } ?: error("no '$text' in ${screenTexts(activity)}")
    while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
    checkNotNull(n) { "'$text' is not clickable" }.config[SemanticsActions.OnClick].action?.invoke()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Types [value] into the [index]th text field on screen. */
fun typeInto(activity: Activity, index: Int, value: String) {
    val fields = nodes(activity).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
    fields[index].config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
    shadowOf(Looper.getMainLooper()).idle()
}
