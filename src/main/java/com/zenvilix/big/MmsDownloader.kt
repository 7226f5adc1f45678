package com.zenvilix.big

import android.content.Context
import android.provider.Telephony
import android.telephony.SubscriptionManager
import com.google.android.mms.pdu_alt.PduPersister
import com.zenvilix.big.mmslib.pdu.RetrieveConf

object MmsDownloader {
    /** Writes a downloaded message, its sender and its parts into the system MMS inbox. */
    fun storePdu(c: Context, pdu: RetrieveConf) {
        val uri = PduPersister.getPduPersister(c).persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, true, true, null,
            SubscriptionManager.getDefaultSmsSubscriptionId())
        BigLog.log(c, "mms", "stored $uri")
    }
}
