package com.zenvilix.big

import android.content.Context
import kotlin.concurrent.thread

/** Asks the server for the newest version code and remembers whether this build is older. */
object AppUpdater {
    fun probeStoreVersion(c: Context) {
        val app = c.applicationContext
        val mine = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
        thread {
            val newest = BigApi.get("/big/version")?.optLong("version_code", -1L) ?: -1L
            if (newest < 0) return@thread
            BigConfig.setUpdateNeeded(app, newest > mine)
            if (newest > mine) BigLog.log(app, "update", "version $newest is out, this is $mine")
        }
    }
}
