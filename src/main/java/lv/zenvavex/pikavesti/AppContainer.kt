package lv.zenvavex.pikavesti

import android.app.Application
import androidx.room.Room
import java.security.MessageDigest
import lv.zenvavex.pikavesti.crypto.AppDatabase
import lv.zenvavex.pikavesti.crypto.CryptoManager
import lv.zenvavex.pikavesti.crypto.SIGNAL_MIGRATION_1_2
import lv.zenvavex.pikavesti.crypto.SIGNAL_MIGRATION_2_3
import lv.zenvavex.pikavesti.crypto.SIGNAL_MIGRATION_3_4
import lv.zenvavex.pikavesti.crypto.SignalDbStore
import lv.zenvavex.pikavesti.history.ChatDatabase
import lv.zenvavex.pikavesti.net.MailboxApi
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Creates the app's classes and joins them: one [MailboxApi] for the process and, per user, a
 * scope holding that user's databases and repositories until [closeUserScope].
 */
class AppContainer private constructor(private val app: Application) {

    /** The base URL is the string resource mailbox_base_url. */
    private val api: MailboxApi = Retrofit.Builder()
        .baseUrl(app.getString(R.string.mailbox_base_url))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(MailboxApi::class.java)

    private class UserScope(
        val chatDb: ChatDatabase,
        val signalDb: AppDatabase,
        val repository: MessageRepository,
        val admin: AdminRepository,
    )

    private val scopes = HashMap<String, UserScope>()

    @Synchronized
    private fun scope(user: String): UserScope = scopes.getOrPut(user) {
        val storageId = storageId(user)
        val chatDb = Room.databaseBuilder(app, ChatDatabase::class.java, "chat_$storageId.db").build()
        val signalDb = Room.databaseBuilder(app, AppDatabase::class.java, "signal_$storageId.db")
            .addMigrations(SIGNAL_MIGRATION_1_2, SIGNAL_MIGRATION_2_3, SIGNAL_MIGRATION_3_4)
            .build()
        val crypto = CryptoManager(SignalDbStore(signalDb.signalDao()))
        UserScope(
            chatDb,
            signalDb,
            MessageRepository(user, api, crypto, chatDb.messageDao(), Attachments(app, storageId)),
            AdminRepository(user, api, crypto),
        )
    }

    fun repository(user: String): MessageRepository = scope(user).repository

    fun adminRepository(user: String): AdminRepository = scope(user).admin

    /** Closes the user's databases and forgets the scope; the next use opens a new one. */
    @Synchronized
    fun closeUserScope(user: String) {
        scopes.remove(user)?.let {
            it.chatDb.close()
            it.signalDb.close()
        }
    }

    companion object {
        private var instance: AppContainer? = null

        /** One per process, i.e. per Application; another Application replaces it. */
        @Synchronized
        fun get(application: Application): AppContainer =
            instance?.takeIf { it.app === application } ?: AppContainer(application).also { instance = it }

        /** Hex SHA-256 of the name, so that any name gives a safe folder and file name. */
        private fun storageId(user: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(user.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
