package lv.zenvavex.pikavesti.ui

/** Maps a list index to the key of the conversation at that position. */
class ConversationItemsKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // index must be a valid position in items, else this throws.
        return key(items[index])
    }
}
