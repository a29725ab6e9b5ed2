/*
 * Removes the observer from the activity's lifecycle when the Compose effect that returned it is
 * disposed.
 */
package lv.zenvavex.pikavesti

import androidx.compose.runtime.DisposableEffectResult
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleEventObserver

internal class ObserverDisposable(
    private val activity: FragmentActivity,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
    }
}
