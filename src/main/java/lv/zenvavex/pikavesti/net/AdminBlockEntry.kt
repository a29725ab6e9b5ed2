/*
 * Pairs an owner username with the peer that owner blocks.
 */
package lv.zenvavex.pikavesti.net

data class AdminBlockEntry(
    val owner: String,
    val blockedPeer: String
)
