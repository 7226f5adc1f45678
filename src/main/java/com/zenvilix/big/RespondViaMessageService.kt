package com.zenvilix.big

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** "Respond via message" from the incoming-call screen: sends the text to the caller, files it in the Sent box, then stops. */
class RespondViaMessageService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val to = intent?.data?.schemeSpecificPart.orEmpty()
        val text = intent?.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        if (to.isNotBlank() && text.isNotBlank()) sendText(this, to, text)
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
