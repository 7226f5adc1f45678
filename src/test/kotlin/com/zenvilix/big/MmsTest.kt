/*
 * Runs the MMS receive path under Robolectric: a WAP push carrying an m-notification-ind reaches
 * WapPushReceiver, which asks SmsManager to download the message. The test then plays the system's
 * side by writing an m-retrieve-conf into the file named by the download PendingIntent and firing
 * that intent, so MmsDownloadedReceiver parses and stores it. deliver() skips the push and hands a
 * prepared file straight to the receiver with a chosen result code. Stored rows are read from the
 * shadow resolver's insert log, and the PDU file's disappearance is taken as the sign that
 * handling has ended.
 */
package com.zenvilix.big

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An MMS push through MmsDownloader and the system's download to MmsDownloadedReceiver, which the system calls when a download ends. */
@RunWith(RobolectricTestRunner::class)
class MmsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The shadow records every insert and delete made through the application's resolver; the
     * assertions read those records instead of querying.
     */
    private val resolver get() = shadowOf(app.contentResolver)

    /** An m-retrieve-conf from +18085550177 with one text/plain part. */
    private val retrieveConf: ByteArray = run {
        val from = "+18085550177/TYPE=PLMN".toByteArray()
        val text = "Aloha!".toByteArray()
        // Built with the Int plus operator declared below, which appends one byte, so each lone `+
        // 0` adds a single zero terminator after a string.
        byteArrayOf(0x8C.toByte(), 0x84.toByte(), 0x98.toByte()) + "T1".toByteArray() + 0 +
            byteArrayOf(0x8D.toByte(), 0x92.toByte(), 0x8B.toByte()) + "id1".toByteArray() + 0 +
            byteArrayOf(0x85.toByte(), 4, 0x65, 0, 0, 0, 0x89.toByte(), (from.size + 2).toByte(), 0x80.toByte()) + from + 0 +
            byteArrayOf(0x84.toByte(), 0xA3.toByte(), 1, 4, text.size.toByte(), 3, 0x83.toByte(), 0x81.toByte(), 0xEA.toByte()) + text
    }

    /**
     * Always writes the same cacheDir/mms.pdu, so each call overwrites the file from the call
     * before. It returns the file so the caller can wait for the receiver to remove it.
     */
    private fun deliver(bytes: ByteArray, code: Int = Activity.RESULT_OK): File {
        val f = File(app.cacheDir, "mms.pdu").apply { writeBytes(bytes) }
        // An ordered broadcast is used because its initial result code reaches the receiver as
        // getResultCode(), which is how a download's success or failure is reported here.
        app.sendOrderedBroadcast(Intent(app, MmsDownloadedReceiver::class.java).putExtra("pdu_file", f.path),
            null, null, null, code, null, null)
        return f
    }

    /**
     * Only the low 8 bits of b are kept by toByte(), so 0x8C passed as an Int still becomes the
     * single byte 0x8C.
     */
    private operator fun ByteArray.plus(b: Int) = this + byteArrayOf(b.toByte())

    /** An m-notification-ind for a message at http://mmsc.example/m1, as a WAP push carries it. */
    private val notificationInd: ByteArray = run {
        val from = "+18085550177/TYPE=PLMN".toByteArray()
        byteArrayOf(0x8C.toByte(), 0x82.toByte(), 0x98.toByte()) + "T2".toByteArray() + 0 +
            byteArrayOf(0x8D.toByte(), 0x92.toByte(), 0x89.toByte(), (from.size + 2).toByte(), 0x80.toByte()) + from + 0 +
            byteArrayOf(0x8A.toByte(), 0x80.toByte(), 0x8E.toByte(), 1, 0x64, 0x88.toByte(), 3, 0x81.toByte(), 1, 0x78, 0x83.toByte()) +
            "http://mmsc.example/m1".toByteArray() + 0
    }

    @Test fun anMmsPushIsDownloadedByTheSystemAndStoredWithItsSenderAndParts() {
        // A default cursor with no URI answers every query, so any thread-id lookup the receiver
        // makes returns 12, which the stored row must then carry as thread_id.
        resolver.setCursor(rows("_id", data = listOf(arrayOf(12L))))
        val push = Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message").putExtra("data", notificationInd)
        // single() requires that the manifest routes this action and MIME type to exactly one
        // receiver, WapPushReceiver.
        assertEquals(WapPushReceiver::class.java.name, app.packageManager.queryBroadcastReceivers(push, 0).single().activityInfo.name)
        // The query above checks only the manifest declaration; the class is set here so that
        // Robolectric delivers the broadcast to that receiver.
        app.sendBroadcast(push.setClass(app, WapPushReceiver::class.java)); idle()
        // The system's part: the download lands in the shared file, then the PendingIntent reports success.
        val asked = shadowOf(SmsManager.getDefault()).lastDownloadedMultimediaMessageParams
        assertEquals("http://mmsc.example/m1", asked.locationUrl)
        val f = File(shadowOf(asked.downloadedIntent).savedIntent.getStringExtra("pdu_file")!!)
        // The content URI's last segment must name the same cache file that the receiver is told
        // to read, so that bytes the system writes through the URI are what gets parsed.
        assertEquals(f, File(app.cacheDir, asked.contentUri.lastPathSegment!!))
        f.writeBytes(retrieveConf)
        asked.downloadedIntent!!.send(app, Activity.RESULT_OK, null)
        // Receiver work finishes off the test thread, so the test waits for the receiver to delete
        // the file instead of asserting at once.
        idleUntil { !f.exists() }
        val inserts = resolver.insertStatements
        val msg = inserts.single { it.uri == Telephony.Mms.Inbox.CONTENT_URI }.contentValues
        // m_size is 6 because the single text part holds six bytes of text.
        assertEquals(listOf("132", "id1", "12", "6"), listOf("m_type", "m_id", "thread_id", "m_size").map { msg.getAsString(it) })
        val addr = inserts.single { it.uri.path!!.endsWith("/addr") }.contentValues
        assertEquals("+18085550177" to 137, addr.getAsString(Telephony.Mms.Addr.ADDRESS) to addr.getAsInteger(Telephony.Mms.Addr.TYPE))
        val part = inserts.single { it.uri.path!!.endsWith("/part") }.contentValues
        assertEquals("text/plain", part.getAsString(Telephony.Mms.Part.CONTENT_TYPE))
    }

    /**
     * A download reported as cancelled must leave its file in place, and neither an empty PDU nor
     * a four-byte fragment may produce any stored row.
     */
    @Test fun aFailedDownloadOrAPduThatIsNoMessageStoresNothing() {
        val failed = deliver(retrieveConf, Activity.RESULT_CANCELED); idle()
        // With nothing deleted there is no event to wait for, so a fixed pause gives any
        // background work time to reach the resolver before the check.
        Thread.sleep(200)
        assertTrue(failed.exists())
        for (bytes in listOf(ByteArray(0), byteArrayOf(0x8C.toByte(), 0x86.toByte(), 0x8D.toByte(), 0x92.toByte()))) {
            val f = deliver(bytes)
            // Each malformed file must still be removed, so the wait ends even though nothing is
            // stored.
            idleUntil { !f.exists() }
        }
        assertTrue(resolver.insertStatements.isEmpty())
    }
}
