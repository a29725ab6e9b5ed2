/*
 * Admin user listing reply, wrapping a list of AdminUserInfo rows.
 */
package lv.zenvavex.pikavesti.net

data class AdminUsersResponse(val users: List<AdminUserInfo>)
