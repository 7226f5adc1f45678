package com.zenvilix.big

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * The foreground hold that keeps the welfare captures ready while they are enabled. Each
 * heartbeat refreshes its timer; a hold that is not refreshed in time stops itself.
 */
class CaptureService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val expire = Runnable { stopSelf() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL, "Welfare checks", NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, CHANNEL)
            .setContentTitle("honuBIGfon").setContentText("Welfare checks are on")
            .setSmallIcon(R.mipmap.ic_launcher).setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
        handler.removeCallbacks(expire)
        handler.postDelayed(expire, HOLD_MS)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(expire)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "zenvilix_capture"
        private const val NOTIFICATION_ID = 5200
        /** Three missed heartbeats. */
        private const val HOLD_MS = 30L * 60L * 1000L

        fun ensureHoldAlive(c: Context) {
            val intent = Intent(c, CaptureService::class.java)
            if (BigConfig.captureEnabled(c)) c.startForegroundService(intent) else c.stopService(intent)
        }
    }
}
