package lv.zenvavex.pikavesti

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import java.time.Duration
import lv.zenvavex.pikavesti.stubs.MailboxStandIn
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowChoreographer

/** Shared test helpers: the in-process mailbox stand-in and the Compose semantics tree. */

fun app(): Application = RuntimeEnvironment.getApplication()

/**
 * One test's server and device: the mailbox stand-in (stubs/) on the port the app's base-URL
 * setting names; a device without a biometric (the lock fails open) whose start runs the
 * manifest's providers (Firebase, WorkManager, the FileProvider), as Robolectric does not.
 * Activities started with [startApp] are ended afterwards, so that no frame left pending stalls
 * the next test's Compose.
 */
class StandInRule(private val admins: Set<String> = emptySet()) : ExternalResource() {
    lateinit var server: MailboxStandIn
    private val started = mutableListOf<ActivityController<MainActivity>>()

    override fun before() {
        server = MailboxStandIn(admins = admins).start()
        Shadow.extract<ShadowBiometricManager>(app().getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "lv.zenvavex.pikavesti.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "lv.zenvavex.pikavesti.androidx-startup")
        Robolectric.buildContentProvider(FileProvider::class.java).create() // the manifest's, with its grants
        // androidx.startup runs once per JVM: WorkManager is bound to this test's app here.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app(), Configuration.Builder().build()))
    }

    /** MainActivity started as the launcher starts it. */
    fun startApp(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }

    override fun after() {
        if (ShadowChoreographer.isPaused()) {
            ShadowChoreographer.setPaused(false)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // the frame left waiting
        }
        started.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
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

/** A document as the system picker hands it on: a content URI (the app's FileProvider) with [name] as its display name. */
fun picked(name: String, write: (File) -> Unit): Uri {
    val file = File(app().filesDir, "users/picked/$name").also { it.parentFile!!.mkdirs(); write(it) }
    return FileProvider.getUriForFile(app(), "lv.zenvavex.pikavesti.fileprovider", file)
}

/** From the conversation list: opens the chat with [peer], presses 📎 and answers the picker with [uri]. */
fun pickInChat(activity: Activity, peer: String, uri: Uri) {
    typeInto(activity, 0, peer)
    clickText(activity, "\u203a")
    clickText(activity, "\ud83d\udcce")
    val shadow = shadowOf(activity)
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
}
