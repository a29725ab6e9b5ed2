package lv.zenvavex.pikavesti.net

/** One user row in the admin user listing. */
data class AdminUserInfo(
    val username: String,
    val hasToken: Boolean,
    val prekeyCount: Int,
)
