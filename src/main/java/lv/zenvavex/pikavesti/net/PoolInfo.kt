/*
 * Reply to poolinfo, holding a count and a next id, both Int.
 */
package lv.zenvavex.pikavesti.net

data class PoolInfo(val count: Int, val nextId: Int)
