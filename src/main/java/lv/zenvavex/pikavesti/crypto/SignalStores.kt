package lv.zenvavex.pikavesti.crypto

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import org.whispersystems.libsignal.SignalProtocolAddress

val SIGNAL_MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS sender_keys (groupId TEXT NOT NULL, sender TEXT NOT NULL, record BLOB NOT NULL, PRIMARY KEY(groupId, sender))")
    }
}

// Konta privātā atslēga
val SIGNAL_MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS account_key (id INTEGER NOT NULL, privateKey BLOB NOT NULL, PRIMARY KEY(id))")
    }
}

// Brīdinājums par mainījušos identitātes atslēgu
val SIGNAL_MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS identity_warnings (peer TEXT NOT NULL, PRIMARY KEY(peer))")
    }
}

/** "name:deviceId" atslēgas forma Signal DB (vienīgā atzīstamā vieta, ne dublēt to). */
internal fun key(address: SignalProtocolAddress) = "${address.name}:${address.deviceId}"

/** Ekranē speciālās rakstzīmes SQL LIKE šablonam. */
internal fun escapeLike(s: String) = s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
