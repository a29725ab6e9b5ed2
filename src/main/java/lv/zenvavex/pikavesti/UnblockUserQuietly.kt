package lv.zenvavex.pikavesti

/**
 * Reverse of [blockUserQuietly].
 *
 * Fire-and-forget: any error is swallowed and not surfaced to the user.
 */
suspend fun unblockUserQuietly(repo: MessageRepository, userId: String) {
    // Any exception from unblock stops here, so this returns normally.
    runCatching { repo.unblock(userId) }
}
