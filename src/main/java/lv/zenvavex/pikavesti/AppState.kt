package lv.zenvavex.pikavesti

/** Whether the process is currently in the foreground. */
object AppState {
    /**
     * Volatile, so a write on one thread is seen by readers on others.
     */
    @Volatile
    var foreground: Boolean = false
}
