package lv.zenvavex.pikavesti

/**
 * Delete a conversation. Fire-and-forget: any error is swallowed and not
 * surfaced to the user.
 */
suspend fun deleteConversationQuietly(repo: MessageRepository, conversationId: String) {
    // The Result is dropped, so callers cannot tell whether deletion happened.
    runCatching { repo.deleteConversation(conversationId) }
}
