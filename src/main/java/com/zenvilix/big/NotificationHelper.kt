package com.zenvilix.big

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object NotificationHelper {
    private const val CHANNEL_MISSED = "zenvilix_missed"
    private const val MISSED_ID = 1002

    /** A missed-call notice (the name, else the number) that opens the Recents page. */
    fun postMissedCall(c: Context, number: String, name: String?) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL_MISSED, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(c, 3,
            Intent(c, MainActivity::class.java).putExtra(MainActivity.EXTRA_PAGE, Page.RECENTS.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        nm.notify(MISSED_ID, Notification.Builder(c, CHANNEL_MISSED)
            .setContentTitle("Missed call")
            .setContentText(name ?: number.ifEmpty { "Unknown number" })
            .setSmallIcon(R.mipmap.ic_launcher)
            .setCategory(Notification.CATEGORY_MISSED_CALL)
            .setContentIntent(open).setAutoCancel(true)
            .build())
    }
}
