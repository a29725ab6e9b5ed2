package lv.zenvavex.pikavesti

import android.content.Context

/**
 * The locally persisted session: the signed-in account identifier `me`.
 *
 * Plaintext: this preference file is app-private but NOT encrypted.
 */
object Session {

    /**
     * Renaming either constant orphans the stored value, so every install reads as signed out.
     */
    private const val PREFS = "pikaviesti_session"
    private const val KEY_ME = "me"

    /**
     * Committed synchronously; returns whether the write reached disk, so the
     * caller can refuse to proceed on a session that would not survive.
     */
    fun save(ctx: Context, me: String): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_ME, me).commit()

    /**
     * Returns null when nothing was saved or after clear. Callers here treat that as signed out.
     */
    fun me(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ME, null)

    /**
     * Committed rather than applied, so the caller learns whether the wipe
     * actually succeeded.
     */
    fun clear(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
}
