/*
 * One polled message, with a numeric id, a sender, an integer type and a string body.
 */
package lv.zenvavex.pikavesti.net

data class Incoming(val id: Long, val from: String, val type: Int, val body: String)
