/*
 * Wraps a list of AdminBlockEntry owner and blocked-peer pairs as one response object.
 */
package lv.zenvavex.pikavesti.net

data class AdminBlocksResponse(
    val blocks: List<AdminBlockEntry>
)
