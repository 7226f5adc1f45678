/*
 * Runs when the system finishes downloading an MMS. On success it reads the file named by the
 * "pdu_file" extra on a background thread, kept alive by goAsync. Only a parsed RetrieveConf is
 * passed to MmsDownloader.storePdu.
 */
package com.zenvilix.big

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.zenvilix.big.mmslib.pdu.PduParser
import com.zenvilix.big.mmslib.pdu.RetrieveConf
import java.io.File

/** Receives the result of a system MMS download: parses the downloaded PDU file, stores it, and deletes the file. */
class MmsDownloadedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pduPath = intent.getStringExtra("pdu_file")
        Log.i("ZenviLix", "MMS download callback: resultCode=$resultCode file=$pduPath")
        if (resultCode != Activity.RESULT_OK) {
            Log.w("ZenviLix", "System MMS download reported failure (resultCode=$resultCode)")
            return
        }
        val pduFile = pduPath?.let { File(it) } ?: return
        // goAsync keeps the broadcast open after onReceive returns, so finish must be reached on
        // every path of the thread.
        val pendingResult = goAsync()
        Thread {
            try {
                val bytes = pduFile.readBytes()
                if (bytes.isEmpty()) { Log.w("ZenviLix", "Downloaded MMS PDU was empty"); return@Thread }
                val pdu = PduParser(bytes, true).parse()
                if (pdu !is RetrieveConf) {
                    Log.w("ZenviLix", "Downloaded PDU wasn't a RetrieveConf (${pdu?.javaClass?.simpleName})"); return@Thread
                }
                MmsDownloader.storePdu(context, pdu)
            } catch (e: Exception) {
                Log.e("ZenviLix", "Storing downloaded MMS failed: ${e.message}", e)
            } finally {
                runCatching { pduFile.delete() }
                pendingResult.finish()
            }
        }.start()
    }
}
