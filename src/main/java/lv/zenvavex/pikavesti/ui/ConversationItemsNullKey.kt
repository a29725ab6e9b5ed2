package lv.zenvavex.pikavesti.ui

/** Default key/content-type selector for the conversation list: every item maps to null. */
object ConversationItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        // Returning null leaves the list's default keys and content types in effect.
        return null
    }
}
