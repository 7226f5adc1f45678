package com.zenvilix.big

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * The BIG-mode heartbeat: a small, quiet foreground service. Every 10 minutes
 * it pulls the config, reports health, re-checks permissions, probes for a
 * newer app version and keeps the capture hold alive. It also owns a wake
 * receiver that ends the admin session on screen-off and asks for an
 * outstanding update when the phone wakes.
 */
class BigKeepAliveService : Service() {
    /**
     * Runs on the main looper, so every heartbeat tick and every removeCallbacks call happen on
     * the main thread.
     */
    private val beat = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        ForegroundMonitor.start(this)
        // Wake receiver: the heartbeat only runs every 10 min, so this service
        // handles the "phone just woke up" moment. On screen-on / user-present
        // an outstanding update is asked for right away, unless a call is up.
        try {
            // If registration fails, the service still runs without wake handling, and onDestroy's
            // unregister then throws and is caught.
            ContextCompat.registerReceiver(this, wakeReceiver,
                IntentFilter().apply {
                    addAction(Intent.ACTION_USER_PRESENT)
                    addAction(Intent.ACTION_SCREEN_ON)
                    addAction(Intent.ACTION_SCREEN_OFF)
                },
                ContextCompat.RECEIVER_NOT_EXPORTED)
            Log.i(TAG, "wake receiver registered")
        } catch (e: Exception) {
            Log.w(TAG, "could not register the wake receiver", e)
        }
    }

    private val wakeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            context ?: return
            // Screen-off returns early, so ForegroundMonitor is only re-armed on screen-on and
            // user-present.
            if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                // Sleeping: end the admin session with the "sleep" reason.
                AdminSession.end(context, "sleep")
                return
            }

            // Re-arm the foreground watch on every wake.
            ForegroundMonitor.onWake()

            // The update screen must never fire while a call is up.
            if (HonuCallService.currentCall.value != null) return

            // Idle + an outstanding update: show the update screen right now.
            if (BigConfig.updateNeeded(context)) {
                try {
                    context.startActivity(Intent(context, UpdateRequiredActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    Log.i(TAG, "woke with an update outstanding -- asking now (${intent?.action})")
                } catch (e: Exception) {
                    Log.w(TAG, "could not show the update screen on wake", e)
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Enter the foreground on every start; give up if that is refused.
        try {
            val notification = Notification.Builder(this, CHANNEL)
                .setContentTitle("honuBIGfon")
                .setContentText("Phone is ready")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setShowWhen(false)
                .build()
            // From Android 14, startForeground must be given a service type that matches the
            // manifest declaration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            Log.w(TAG, "could not enter the foreground (started from background?)", e)
            stopSelf()
            // NOT_STICKY keeps the system from restarting the service straight back into the same
            // refusal.
            return START_NOT_STICKY
        }

        // Removing first means repeated start commands leave one beat chain, not several parallel
        // ones. The first tick runs at once.
        beat.removeCallbacks(heartbeat)
        beat.post(heartbeat)
        return START_STICKY
    }

    /**
     * Every 10 minutes: config pull, health report, permission check, update
     * probe and capture-hold refresh. A failure is logged and retried on the
     * next tick.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            try {
                BigConfig.pull(applicationContext)
                // Health report with the current battery level.
                val batt = batteryNow()
                BigConfig.reportHealth(applicationContext, batt)
                // Re-check the app's permissions.
                PermissionWatch.check(applicationContext)
                // Probe the store for a newer app version.
                AppUpdater.probeStoreVersion(applicationContext)
                // Keep the capture hold's timer fresh on every tick.
                CaptureService.ensureHoldAlive(applicationContext)
            } catch (e: Exception) {
                Log.w(TAG, "heartbeat failed (will try again)", e)
            }
            // Rescheduling sits outside the try, so a tick that throws still books the next one.
            beat.postDelayed(this, HEARTBEAT_MS)
        }
    }

    private fun batteryNow(): Int? = try {
        // A null receiver only returns the sticky battery broadcast, so nothing is left
        // registered.
        val i = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = i?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = i?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Integer percentage, e.g. level 45 of scale 50 gives 90. Null when either extra is
        // missing or invalid.
        if (level >= 0 && scale > 0) level * 100 / scale else null
    } catch (_: Exception) { null }

    override fun onDestroy() {
        beat.removeCallbacks(heartbeat)
        try {
            unregisterReceiver(wakeReceiver)
        } catch (_: Exception) {
            // not registered, or already removed -- either way, gone
        }
        super.onDestroy()
    }

    private fun createChannel() {
        try {
            val channel = NotificationChannel(CHANNEL, "Phone service",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "Keeps the phone responsive in the background"
                setShowBadge(false)
            }
            // The channel must exist before startForeground. Creating it again with the same id
            // does no harm.
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        } catch (e: Exception) {
            Log.w(TAG, "channel creation failed", e)
        }
    }

    companion object {
        private const val TAG = "BigKeepAlive"
        private const val CHANNEL = "zenvilix_big_keepalive"
        private const val NOTIFICATION_ID = 5100
        /**
         * 10 minutes = 600,000 ms.
         */
        private const val HEARTBEAT_MS = 10L * 60L * 1000L

        fun start(context: Context) {
            try {
                // The service must call startForeground soon after this; onStartCommand does it.
                // Background starts can be refused, and the refusal is caught here.
                context.startForegroundService(
                    Intent(context, BigKeepAliveService::class.java))
            } catch (e: Exception) {
                Log.w(TAG, "keepalive start refused", e)
            }
        }
    }
}
