/*
 * Builds chat view models bound to one application, repository and peer, so the view model
 * receives these constructor arguments.
 */
package lv.zenvavex.pikavesti.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import lv.zenvavex.pikavesti.MessageRepository

class ChatViewModelFactory(
    private val app: Application,
    private val repo: MessageRepository,
    private val peer: String
) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored and a ChatViewModel is always returned, so a request for any other
     * class is not caught here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ChatViewModel(app, repo, peer) as T
}
