package com.zenvilix.big

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Rolling on-device event log for honuBIGfon: timestamped breadcrumbs in a
 * size-capped file, mirrored to logcat and the crash reporter, and uploadable
 * to the server on request.
 */
object BigLog {
    private const val FILE = "zenvilix_big_events.log"
    private const val MAX_BYTES = 256 * 1024L
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    private val lock = Any()
    private var lastUploadMs = 0L

    private fun file(c: Context) = File(c.filesDir, FILE)

    fun log(c: Context, tag: String, msg: String) {
        // Logcat and the crash reporter still get this line even when the file write fails.
        val line = "${synchronized(lock) { fmt.format(Date()) }} [$tag] $msg\n"
        try {
            synchronized(lock) {
                val f = file(c)
                // The file is rolled once it passes 256 KiB and cut to the last 128 KiB, so it
                // stays roughly between those sizes.
                if (f.exists() && f.length() > MAX_BYTES) roll(f)
                f.appendText(line)
            }
        } catch (_: Throwable) { }
        Log.d("BigLog", "[$tag] $msg")
        // Every line also goes to the crash reporter's breadcrumbs.
        try { CrashReporter.log(tag, msg) } catch (_: Throwable) { }
    }

    private fun roll(f: File) {
        try {
            val text = f.readBytes()
            // The cut is a byte offset. For example, a 300,000-byte file keeps its last 131,072
            // bytes, and the first kept line may be partial.
            val keep = text.copyOfRange((text.size - (MAX_BYTES / 2).toInt()).coerceAtLeast(0), text.size)
            val tmp = File(f.parentFile, "$FILE.tmp")
            tmp.writeBytes("...(rolled)...\n".toByteArray() + keep)
            // If the rename fails, the tail is written back without the "rolled" marker.
            if (!tmp.renameTo(f)) { f.writeBytes(keep); tmp.delete() }
        } catch (_: Throwable) { }
    }

    fun read(c: Context): String = try { file(c).readText() } catch (_: Throwable) { "" }

    /**
     * Best-effort, fire-and-forget upload to the server. Needs a paired phone
     * number; skips quietly otherwise.
     *
     * @param minGapMs when > 0, an upload inside this window after the last
     *   attempt is suppressed. 0 always uploads.
     * @param requestId when set, echoed top-level as `request_id`.
     */
    fun upload(
        c: Context,
        why: String = "auto",
        minGapMs: Long = 0L,
        requestId: String? = null,
    ) {
        val app = c.applicationContext
        thread {
            try {
                val now = System.currentTimeMillis()
                if (minGapMs > 0 && now - lastUploadMs < minGapMs) return@thread
                // The timestamp is stamped before the phone check, so a skipped upload still
                // starts the gap.
                lastUploadMs = now
                val phone = BigConfig.rawPhone(app)
                // Only a 10-character phone counts as paired.
                if (phone.length != 10) { Log.d("BigLog", "upload skipped: no phone yet"); return@thread }
                // This line is logged before read(), so it appears in the uploaded text.
                log(app, "biglog", "uploading log ($why${if (requestId != null) " rid=$requestId" else ""})")
                val body = JSONObject()
                    .put("phone", phone)
                    .put("log", header(app) + read(app))
                val payload = BigConfig.authorize(app, body)
                // request_id is added after authorize and sits on the payload it returns.
                if (!requestId.isNullOrBlank()) payload.put("request_id", requestId)
                val resp = BigApi.post("/big/log_upload", payload)
                Log.d("BigLog", "upload ${if (resp?.optBoolean("success") == true) "ok" else "failed"}")
            } catch (e: Exception) {
                Log.w("BigLog", "upload error", e)
            }
        }
    }

    private fun header(c: Context): String {
        val v = try {
            val pi = c.packageManager.getPackageInfo(c.packageName, 0)
            "${pi.versionName} (${pi.longVersionCode})"
        } catch (_: Exception) { "unknown" }
        // Device and app version info, prepended to the uploaded log.
        return "----- device ${Build.MANUFACTURER} ${Build.MODEL}" +
            ", Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})" +
            ", app $v -----\n"
    }
}
