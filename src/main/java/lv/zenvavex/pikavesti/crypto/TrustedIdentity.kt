package lv.zenvavex.pikavesti.crypto

/**
 * Identity key trusted for a peer address.
 */
data class TrustedIdentity(
    val address: String,
    val identityKey: ByteArray
)
