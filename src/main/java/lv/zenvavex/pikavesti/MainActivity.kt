/*
 * Starts the messaging app: the activity sets up a high-priority notification channel, asks for
 * notification permission and hosts a Compose tree wrapped in a biometric lock. AppLock owns the
 * unlocked flag and passes it down as read-only state to PikavestiApp, which hands it to the
 * session-restore and mailbox tasks. PikavestiApp routes between setup, conversation list, admin
 * and chat screens using plain remembered state, with a null user meaning nobody is signed in. The
 * login helper registers a chosen name and only then saves the session. The lock listens to
 * activity lifecycle events, keeps AppState.foreground in step with them, and re-locks on every
 * stop except one caused by a system picker the app opened itself.
 */
package lv.zenvavex.pikavesti

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lv.zenvavex.pikavesti.ui.AdminScreen
import lv.zenvavex.pikavesti.ui.ChatScreen
import lv.zenvavex.pikavesti.ui.ChatViewModel
import lv.zenvavex.pikavesti.ui.ChatViewModelFactory
import lv.zenvavex.pikavesti.ui.ConversationListScreen
import lv.zenvavex.pikavesti.ui.SetupScreen
import lv.zenvavex.pikavesti.ui.latvianColors
import retrofit2.HttpException

/**
 * Extends FragmentActivity rather than a plain ComponentActivity because BiometricPrompt is
 * constructed with a FragmentActivity.
 */
class MainActivity : FragmentActivity() {

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity reaches STARTED. The grant result is not needed: a denial only means
     * notifications are not shown.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* ignore result */ }

    /**
     * The channel is created before content is set, so it already exists when any later code posts
     * to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createNotificationChannel()
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        val container = AppContainer.get(application)
        setContent {
            MaterialTheme(colorScheme = latvianColors) {
                AppLock(activity = this@MainActivity) { unlocked, onPickerOpened, onPickerClosed ->
                    PikavestiApp(
                        container = container,
                        unlockedState = unlocked,
                        onSystemPickerOpened = onPickerOpened,
                        onSystemPickerClosed = onPickerClosed,
                    )
                }
            }
        }
    }

    private fun createNotificationChannel() {
        // The !! throws at startup if the system returns no NotificationManager.
        val mgr = getSystemService(NotificationManager::class.java)!!

        // Remove the old channel
        mgr.deleteNotificationChannel("viestit")

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttr = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        // Sound, vibration and importance on an existing channel cannot be changed by the app once
        // the channel is created, so these settings take effect only under a channel ID that does
        // not yet exist. Calling create again with the same ID keeps the user's current settings.
        val channel = NotificationChannel("viestit_v2", getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(soundUri, audioAttr)
            enableVibration(true)
            // The pattern alternates off and on times in milliseconds: no delay, buzz 200, pause
            // 100, buzz 200.
            vibrationPattern = longArrayOf(0, 200, 100, 200)
            enableLights(true)
            setShowBadge(true)
        }
        mgr.createNotificationChannel(channel)
    }
}

/**
 * Root router. [AppContainer] (the repository factories) is passed in; the current
 * user name lives in memory. Plain Compose state only, no Navigation graph.
 */
@Composable
fun PikavestiApp(
    container: AppContainer,
    unlockedState: State<Boolean>,
    onSystemPickerOpened: () -> Unit = {},
    onSystemPickerClosed: () -> Unit = {},
) {
    MaterialTheme(colorScheme = latvianColors) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()

        // A null user selects SetupScreen; any non-null value selects the signed-in branch below.
        val me = remember { mutableStateOf<String?>(null) }
        val chatPartner = remember { mutableStateOf<String?>(null) }
        val adminMode = remember { mutableStateOf(false) }
        val loggingIn = remember { mutableStateOf(false) }
        val loginError = remember { mutableStateOf<String?>(null) }

        // Restores the saved session once, taking the lock state into account.
        LaunchedEffect(Unit) {
            // Inside with, login() resolves against the task as receiver. The private login
            // function below needs seven arguments, so it cannot match this call.
            with(AppLoginTask(context, container, unlockedState, me, chatPartner, loginError)) { login() }
        }

        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            val user = me.value
            when {
                user == null -> SetupScreen(
                    onLogin = { chosen -> login(scope, loggingIn, loginError, container, context, me, chosen) },
                    onCancel = { if (context is Activity) context.finish() },
                    loading = loggingIn.value,
                    error = loginError.value,
                )

                else -> {
                    // Keyed on the user, so the same repository instance is reused across
                    // recompositions and replaced only when the signed-in name changes.
                    val repository = remember(user) { container.repository(user) }

                    // Per-user work on entry; restarts when the user changes.
                    LaunchedEffect(user) {
                        // Because it is keyed on the user, this coroutine is cancelled when the
                        // user changes. It is also cancelled when logout sets the user to null and
                        // this branch leaves composition.
                        with(MailboxPollTask(repository, unlockedState, context, user)) { start() }
                    }

                    val partner = chatPartner.value
                    when {
                        // Admin mode is checked first, so it hides both the list and any open chat
                        // until onExit clears it.
                        adminMode.value -> AdminScreen(
                            admin = container.adminRepository(user),
                            onExit = { adminMode.value = false },
                        )

                        // Callbacks launch on scope, which belongs to PikavestiApp rather than to
                        // this branch. Work started at logout therefore keeps running after the
                        // branch is removed. Logout clears the partner and admin flags before the
                        // user, so a later sign-in starts on the list.
                        partner == null -> ConversationListScreen(
                            me = user,
                            repository = repository,
                            onConversation = { chatPartner.value = it },
                            onUnblock = { partnerName -> scope.launch { unblockUserQuietly(repository, partnerName) } },
                            onBlock = { partnerName -> scope.launch { blockUserQuietly(repository, partnerName) } },
                            onDelete = { peer -> scope.launch { deleteConversationQuietly(repository, peer) } },
                            onLogout = {
                                Session.clear(context)
                                chatPartner.value = null
                                adminMode.value = false
                                me.value = null
                                // Ask the server to forget the push token, in the background.
                                MailboxWorker.enqueueClearToken(context, user)
                                // Clears the push token and closes the user's scope, in the background.
                                scope.launch { logOutUser(container, user, repository) }
                            },
                            onCreateChat = { name, members ->
                                scope.launch { with(GroupCreateTask(repository, name, members, chatPartner)) { createGroup() } }
                            },
                            onAdmin = { adminMode.value = true },
                        )

                        else -> {
                            // The key gives each user and partner pair its own ViewModel in the
                            // activity store; for example, user u1 chatting with p2 uses "u1::p2".
                            // The factory is built on every recomposition but is only used when no
                            // ViewModel exists yet for that key.
                            val vm: ChatViewModel = viewModel(
                                key = "$user::$partner",
                                factory = ChatViewModelFactory(
                                    context.applicationContext as Application,
                                    repository,
                                    partner,
                                ),
                            )
                            ChatScreen(
                                model = vm,
                                me = user,
                                onBack = { chatPartner.value = null },
                                onSystemPickerOpened = onSystemPickerOpened,
                                onSystemPickerClosed = onSystemPickerClosed,
                            )
                        }
                    }
                }
            }
        }
    }
}

private fun login(
    scope: CoroutineScope,
    loggingIn: MutableState<Boolean>,
    loginError: MutableState<String?>,
    container: AppContainer,
    context: Context,
    me: MutableState<String?>,
    username: String,
) {
    // The spinner is set and the old error is cleared before the coroutine starts, so the setup
    // screen updates right away.
    loggingIn.value = true
    loginError.value = null
    scope.launch {
        // runCatching turns any thrown error, including HTTP errors from Retrofit, into the
        // failure branch instead of crashing the scope.
        container.repository(username).runCatching { register() }
            .onSuccess {
                // The session is stored only after registration succeeds, and it is stored before
                // the user is set, so a restart after this point restores the same name.
                Session.save(context, username)
                loggingIn.value = false
                me.value = username
            }
            .onFailure { e ->
                loggingIn.value = false
                // 401 = name taken, any other failure is shown with its detail.
                loginError.value =
                    if (e is HttpException && e.code() == 401) {
                        context.getString(R.string.err_name_taken)
                    } else {
                        // A null exception message becomes an empty string in the formatted text.
                        context.getString(R.string.err_login_failed, e.message.orEmpty())
                    }
            }
    }
}

/**
 * App-level biometric lock. [content] receives the unlocked state, and
 * [openSystemPicker]/[closedSystemPicker] mark a system surface launched by the app
 * itself, so that the stop it causes does not re-lock. Whenever the app leaves the
 * foreground otherwise, the lock engages again. Fails open: if the device has no usable
 * biometric/device credential, it simply unlocks and never blocks the user.
 */
@Composable
fun AppLock(
    activity: FragmentActivity,
    content: @Composable (unlocked: State<Boolean>, openSystemPicker: () -> Unit, closedSystemPicker: () -> Unit) -> Unit,
) {
    // The flag starts locked, so the first ON_START always goes through authenticate.
    val unlocked = remember { mutableStateOf(false) }
    // Set true right before launching a system surface that is about to cover our window.
    val ownLaunchedPicker = remember { mutableStateOf(false) }

    // Keyed on Unit, so the observer is added once for this composition. The last expression is
    // the effect's disposal result.
    DisposableEffect(Unit) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // The foreground flag drops on every stop, including stops caused by the app's
                    // own pickers.
                    AppState.foreground = false
                    // A stop caused by our own system-picker launch must not re-lock;
                    // the flag is consumed on this stop.
                    if (ownLaunchedPicker.value) {
                        ownLaunchedPicker.value = false
                    } else {
                        unlocked.value = false // lock when leaving the foreground
                    }
                }
                Lifecycle.Event.ON_START -> {
                    if (unlocked.value) {
                        AppState.foreground = true
                    } else {
                        // Unlocked already -> just reassert the foreground state;
                        // locked -> biometric.
                        authenticate(activity) {
                            unlocked.value = true
                            AppState.foreground = true
                        }
                    }
                }
                else -> {}
            }
        }
        // A lifecycle observer added while the activity is already started still receives the
        // catch-up events up to the current state. The first ON_START therefore arrives even
        // though composition runs after onCreate.
        activity.lifecycle.addObserver(observer)
        ObserverDisposable(activity, observer)
    }

    Box(Modifier.fillMaxSize()) {
        content(unlocked, { ownLaunchedPicker.value = true }, { ownLaunchedPicker.value = false })
        // LockScreen is drawn after content in the same Box, so it sits on top of the app while
        // locked.
        if (!unlocked.value) {
            LockScreen(onUnlock = {
                authenticate(activity) {
                    unlocked.value = true
                    AppState.foreground = true
                }
            })
        }
    }
}

/** A plain cover while locked: the app name and a manual retry if the prompt was dismissed. */
@Composable
private fun LockScreen(onUnlock: () -> Unit) {
    // Consuming pointer events keeps taps from falling through the cover to the
    // screen underneath.
    Surface(modifier = Modifier
        .fillMaxSize()
        .pointerInput(Unit, LockScreenPointerHandler),
        color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("\uD83D\uDD12", fontSize = 48.sp)
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.app_title),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(R.string.lock_locked),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
            Spacer(Modifier.height(28.dp))
            // Each tap starts a fresh prompt through authenticate, which is how the user retries
            // after dismissing or failing it.
            Button(onClick = onUnlock, content = unlockButtonContent)
        }
    }
}

private fun authenticate(activity: FragmentActivity, onSuccess: () -> Unit) {
    // Strong biometrics or the device PIN, pattern or password are accepted. Since the device
    // credential is allowed, the prompt is built without a negative button, as the biometric
    // library requires for this combination.
    val failOpen = BiometricManager.Authenticators.BIOMETRIC_STRONG or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL
    // Any status other than success (no hardware, nothing enrolled, no credential set) unlocks at
    // once through onSuccess, and no prompt is shown.
    when (BiometricManager.from(activity).canAuthenticate(failOpen)) {
        BiometricManager.BIOMETRIC_SUCCESS -> Unit
        else -> {
            onSuccess()
            return
        }
    }
    // The callback runs on the main executor, so onSuccess can write Compose state directly.
    val prompt = BiometricPrompt(activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
            // onAuthenticationError / Failed: stay locked; user taps the button to retry.
        })
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle(activity.getString(R.string.app_name))
        .setSubtitle(activity.getString(R.string.biometric_subtitle))
        .setAllowedAuthenticators(failOpen)
        .build()
    // An exception thrown while showing the prompt is swallowed. The app stays locked, and the
    // button remains the way to try again.
    runCatching { prompt.authenticate(info) }
}
