package lv.zenvavex.pikavesti.ui

/** Maps a list index to the content type of the conversation at that position. */
class ConversationItemsTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // index must be a valid position in items, else this throws.
        return contentType(items[index])
    }
}
