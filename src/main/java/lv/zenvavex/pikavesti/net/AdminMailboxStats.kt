package lv.zenvavex.pikavesti.net

/** admin/mailbox-stats — aggregate mailbox and blob statistics. */
data class AdminMailboxStats(
    val totalMailbox: Int,
    val perUser: List<AdminMailboxPerUser>,
    val blobCount: Int,
    val blobBytes: Long
)
