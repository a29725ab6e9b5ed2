package lv.zenvavex.pikavesti

/**
 * Log the user out locally.
 *
 *   1. Clear the FCM device token. Best-effort: any failure is swallowed.
 *   2. Close the user's scope in the [AppContainer]. This runs whether or
 *      not step 1 succeeded.
 */
suspend fun logOutUser(
    container: AppContainer,
    loggingOutUser: String,
    repo: MessageRepository,
) {
    // Caught so a token failure can never skip closing the scope below.
    runCatching { repo.clearFcmToken() }
    container.closeUserScope(loggingOutUser)
}
