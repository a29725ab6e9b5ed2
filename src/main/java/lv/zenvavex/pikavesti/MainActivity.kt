package lv.zenvavex.pikavesti

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.fragment.app.FragmentActivity
import lv.zenvavex.pikavesti.ui.latvianColors

class MainActivity : FragmentActivity() {

    /**
     * Must be registered before the activity starts, which this field initializer ensures. A
     * denial is ignored, so notifications stay blocked.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* ignore result */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createNotificationChannel()
        // Runs on every create, so the request repeats each launch until granted.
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
        val mgr = getSystemService(NotificationManager::class.java)!!

        // Remove the old channel
        mgr.deleteNotificationChannel("viestit")

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttr = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        // Android fixes a channel's sound, vibration and importance once it exists, so changing
        // these settings needs a new channel id. Creating the same id again on later launches
        // leaves the existing channel unchanged.
        val channel = NotificationChannel("viestit_v2", getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(soundUri, audioAttr)
            enableVibration(true)
            // Starts at once, then vibrates 200 ms, pauses 100 ms, and vibrates 200 ms.
            vibrationPattern = longArrayOf(0, 200, 100, 200)
            enableLights(true)
            setShowBadge(true)
        }
        mgr.createNotificationChannel(channel)
    }
}
