package lv.zenvavex.pikavesti

import android.util.Log
import lv.zenvavex.pikavesti.history.MessageDao
import org.json.JSONObject

class MessageRepository(
    private val messages: MessageDao
) {
    companion object {
        private const val TAG = "Pikavesti"
    }

    // Accepts a group message only if the group is known and the sender is one of its members.
    private suspend fun isKnownGroupSender(groupId: String, from: String): Boolean {
        // A blank id is rejected without querying the DAO.
        if (groupId.isBlank() || !messages.isGroup(groupId)) {
            Log.w(TAG, "hylattiin ryhmaviesti ($from): tuntematon ryhma")
            return false
        }
        if (!messages.members(groupId).contains(from)) {
            Log.w(TAG, "hylattiin ryhmaviesti ($from): ei ryhman jasen")
            return false
        }
        return true
    }

    // Sends an encrypted delivery receipt for a message; a failure is only logged.
    private suspend fun sendReceiptFor(from: String, msgId: String) {
        // An empty id gives the receipt nothing to refer to, so none is sent.
        if (msgId.isEmpty()) return
        // Exceptions from building or sending are logged and never rethrown, so a failed receipt
        // never aborts the caller.
        runCatching {
            val payload = JSONObject().put("t", "rcpt").put("id", msgId).toString()
            sendEncrypted(from, payload)
        }.exceptionOrNull()?.let { e ->
            Log.w(TAG, "kuittauksen lahetys epaonnistui ($from/$msgId): ${e.message}")
        }
    }
}
