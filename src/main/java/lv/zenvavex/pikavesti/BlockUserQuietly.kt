package lv.zenvavex.pikavesti

/**
 * Block a user. Fire-and-forget: any error is swallowed and not surfaced
 * to the user.
 */
suspend fun blockUserQuietly(repo: MessageRepository, userId: String) {
    // Dropping the Result means a failed block is never reported back.
    runCatching { repo.block(userId) }
}
