/*
 * Runs one mailbox action for one user in the background through WorkManager. The companion's
 * enqueue helpers pack the user name, an action string and, for registration, the token into the
 * work's input data. doWork reads them back, gets that user's MessageRepository from the
 * process-wide AppContainer and calls the matching method.
 */
package lv.zenvavex.pikavesti

import android.app.Application
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

/**
 * Background mailbox work for one user: a poll, or registering / clearing the push token. A
 * failure ends the work as failed.
 */
class MailboxWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // Without a user name there is no repository to pick, so the work fails before
        // AppContainer is touched.
        val me = inputData.getString(KEY_ME) ?: return Result.failure()
        val repo = AppContainer.get(applicationContext as Application).repository(me)
        when (inputData.getString(KEY_ACTION)) {
            ACTION_POLL -> repo.pollOnce()
            // A register request that arrives without a token fails here and never calls the
            // repository.
            ACTION_REGISTER_TOKEN -> repo.registerFcmToken(inputData.getString(KEY_TOKEN) ?: return Result.failure())
            ACTION_CLEAR_TOKEN -> repo.clearFcmToken()
            else -> return Result.failure()
        }
        return Result.success()
    }

    companion object {
        private const val KEY_ME = "me"
        private const val KEY_ACTION = "action"
        private const val KEY_TOKEN = "token"
        private const val ACTION_POLL = "poll"
        private const val ACTION_REGISTER_TOKEN = "register_token"
        private const val ACTION_CLEAR_TOKEN = "clear_token"

        fun enqueuePoll(ctx: Context, me: String) = enqueue(ctx, me, ACTION_POLL)

        fun enqueueRegisterToken(ctx: Context, me: String, token: String) =
            enqueue(ctx, me, ACTION_REGISTER_TOKEN, token)

        fun enqueueClearToken(ctx: Context, me: String) = enqueue(ctx, me, ACTION_CLEAR_TOKEN)

        /**
         * Each call builds a separate one-time request with no unique name, so two quick calls
         * queue two runs. For poll and clear the token slot is null, and doWork never reads it for
         * those actions.
         */
        private fun enqueue(ctx: Context, me: String, action: String, token: String? = null) {
            val request = OneTimeWorkRequestBuilder<MailboxWorker>()
                .setInputData(workDataOf(KEY_ME to me, KEY_ACTION to action, KEY_TOKEN to token))
                .build()
            WorkManager.getInstance(ctx).enqueue(request)
        }
    }
}
