package com.zenvilix.big

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process

/**
 * Logs the apps brought to the foreground, from UsageStatsManager, while the screen is on. The
 * watch stops when the screen goes off and is re-armed by [onWake].
 */
object ForegroundMonitor {
    private const val POLL_MS = 15_000L
    private val handler = Handler(Looper.getMainLooper())
    private var app: Context? = null
    private var since = 0L
    private var lastPackage: String? = null

    private val poll = object : Runnable {
        override fun run() {
            val c = app ?: return
            if (!hasUsageAccess(c)) return
            val now = System.currentTimeMillis()
            val events = (c.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager).queryEvents(since, now)
            since = now
            val e = UsageEvents.Event()
            while (events.hasNextEvent()) {
                events.getNextEvent(e)
                if (e.eventType != UsageEvents.Event.ACTIVITY_RESUMED || e.packageName == lastPackage) continue
                lastPackage = e.packageName
                if (e.packageName != c.packageName) BigLog.log(c, "foreground", e.packageName)
            }
            if ((c.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive) handler.postDelayed(this, POLL_MS)
        }
    }

    fun start(c: Context) {
        app = c.applicationContext
        since = System.currentTimeMillis()
        onWake()
    }

    fun onWake() {
        handler.removeCallbacks(poll)
        handler.post(poll)
    }

    fun hasUsageAccess(c: Context): Boolean {
        val ops = c.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        return ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), c.packageName) ==
            AppOpsManager.MODE_ALLOWED
    }
}
