package com.zenvilix.big

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.content.FileProvider
import com.google.android.mms.pdu_alt.PduPersister
import com.zenvilix.big.mmslib.pdu.RetrieveConf
import java.io.File

object MmsDownloader {
    /**
     * Asks the system to download the message at [location] into a new file in the cache, shared
     * through FileProvider; MmsDownloadedReceiver gets the result with that file's path.
     */
    fun download(c: Context, location: String) {
        val file = File.createTempFile("mms", ".pdu", c.cacheDir)
        val done = PendingIntent.getBroadcast(c, file.name.hashCode(),
            Intent(c, MmsDownloadedReceiver::class.java).putExtra("pdu_file", file.path), PendingIntent.FLAG_IMMUTABLE)
        @Suppress("DEPRECATION") val sms = SmsManager.getDefault()
        sms.downloadMultimediaMessage(c, location, FileProvider.getUriForFile(c, "${c.packageName}.mms", file), null, done)
        BigLog.log(c, "mms", "download asked")
    }

    /** Writes a downloaded message, its sender and its parts into the system MMS inbox. */
    fun storePdu(c: Context, pdu: RetrieveConf) {
        val uri = PduPersister.getPduPersister(c).persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, true, true, null,
            SubscriptionManager.getDefaultSmsSubscriptionId())
        BigLog.log(c, "mms", "stored $uri")
    }
}
