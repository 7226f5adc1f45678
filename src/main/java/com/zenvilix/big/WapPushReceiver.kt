package com.zenvilix.big

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.mms.pdu_alt.NotificationInd
import com.zenvilix.big.mmslib.pdu.PduParser

/** As the default SMS app: an MMS notification (a WAP push) has the system download the message through MmsDownloader. */
class WapPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val ind = PduParser(intent.getByteArrayExtra("data") ?: return, true).parse() as? NotificationInd ?: return
        MmsDownloader.download(context, String(ind.contentLocation))
    }
}
