package lv.zenvavex.pikavesti

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start as its host runs it (README): MainActivity under Robolectric against the
 * mailbox stand-in, printing what the first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {
    @get:Rule val standIn = StandInRule()

    @Test fun start() {
        val activity = standIn.startApp().get()
        idleUntil { screenTexts(activity).isNotEmpty() }
        println("First screen: ${screenTexts(activity)}")
    }
}
