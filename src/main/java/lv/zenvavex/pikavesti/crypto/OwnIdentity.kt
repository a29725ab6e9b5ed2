/*
 * Room row holding a serialized identity key pair and its registration ID; the key defaults to 0.
 */
package lv.zenvavex.pikavesti.crypto

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "own_identity")
data class OwnIdentity(
    @PrimaryKey val id: Int = 0,
    val identityKeyPair: ByteArray, // serializēts IdentityKeyPair
    val registrationId: Int,
)
