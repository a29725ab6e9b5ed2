/*
 * Key bundle fetched for one user; preKeyId and preKey are nullable, so the bundle may arrive
 * without a pre-key.
 */
package lv.zenvavex.pikavesti.net

data class RemoteBundle(
    val registrationId: Int,
    val deviceId: Int,
    val identityKey: String,
    val signedPreKeyId: Int,
    val signedPreKey: String,
    val signedPreKeySignature: String,
    val preKeyId: Int?,
    val preKey: String?,
)
