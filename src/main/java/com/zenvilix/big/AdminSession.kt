package com.zenvilix.big

import android.content.Context

/** The Administration screen's unlocked session: begun by a right PIN, ended by sleep and the like. */
object AdminSession {
    @Volatile private var open = false

    fun begin(c: Context) {
        open = true
        BigLog.log(c, "admin", "session begun")
    }

    fun isOpen(): Boolean = open

    fun end(c: Context, reason: String) {
        if (!open) return
        open = false
        BigLog.log(c, "admin", "session ended ($reason)")
    }
}
