package lv.zenvavex.pikavesti.history

/**
 * One row of [MessageDao.conversations]: the columns that query selects.
 */
data class ConversationRow(
    val peer: String,
    val unread: Int,
    val lastText: String?,
    val lastTs: Long,
    val lastMeTs: Long,
)
