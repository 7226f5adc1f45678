/*
 * Records crashes and recent app events in a file in app storage and uploads them later. install
 * wraps the existing default uncaught-exception handler. On a crash it appends a report with
 * thread, app version, device, stack trace and current breadcrumbs, then passes the exception on
 * to the previous handler. log and timed add to a bounded in-memory breadcrumb queue shared under
 * its own lock. uploadPending posts the file plus breadcrumbs and empties the file only after a
 * 2xx response.
 */
package com.zenvilix.big

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread

object CrashReporter {

    private const val CRASH_FILE = "zenvilix_dialer_crash.txt"
    /**
     * Once the file is over this size it is emptied before the next append, so a single file can
     * exceed it by one entry.
     */
    private const val MAX_BYTES = 200_000L
    private const val MAX_BREADCRUMBS = 200

    /**
     * SimpleDateFormat is not thread-safe. Every use here runs inside synchronized(breadcrumbs).
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    // Recent app-level events ("breadcrumbs"); they're appended to the crash report so
    // one fetch has the full context.
    private val breadcrumbs = ArrayDeque<String>()

    private fun crashFile(context: Context) = File(context.filesDir, CRASH_FILE)

    fun install(context: Context) {
        // The previous handler is captured before the replacement so the crash still reaches it
        // afterwards.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                val appVer = runCatching {
                    val pi = context.packageManager.getPackageInfo(context.packageName, 0)
                    "${pi.versionName} (${pi.longVersionCode})"
                }.getOrDefault("unknown")
                val entry = buildString {
                    append("\n===== CRASH ${synchronized(breadcrumbs) { fmt.format(Date()) }} =====\n")
                    append("thread : ${thread.name}\n")
                    append("app    : $appVer\n")
                    append("device : ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})\n")
                    append(sw.toString())
                    append(breadcrumbText())
                }
                val f = crashFile(context)
                // Emptied rather than trimmed: older reports are dropped whole once the limit is
                // passed.
                if (f.exists() && f.length() > MAX_BYTES) f.writeText("")
                f.appendText(entry)
            } catch (_: Throwable) { }
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * A missing file has length 0, so this reports false; any error also gives false.
     */
    fun hasPending(context: Context): Boolean = runCatching { crashFile(context).length() > 0 }.getOrDefault(false)

    fun readPending(context: Context): String = runCatching { crashFile(context).readText() }.getOrDefault("")

    /**
     * Record a breadcrumb for post-mortem debugging. [tag] groups by area (e.g. "audio",
     * "ice", "proximity"); [msg] is a short human-readable detail. Also mirrored to logcat.
     */
    fun log(tag: String, msg: String) {
        synchronized(breadcrumbs) {
            // Dropping the oldest entry first keeps the queue at no more than MAX_BREADCRUMBS
            // entries.
            if (breadcrumbs.size >= MAX_BREADCRUMBS) breadcrumbs.removeFirst()
            breadcrumbs.addLast("${fmt.format(Date())} [$tag] $msg")
        }
        Log.d("ZenviLix", "[$tag] $msg")
    }

    /**
     * Run [block] and log a "SLOW" breadcrumb when its duration (ms) reaches
     * [warnAboveMs], so a slow path surfaces in the crash report.
     */
    inline fun <T> timed(tag: String, warnAboveMs: Long = 500, block: () -> T): T {
        // Timing uses wall-clock millis and is logged in finally, so slow calls are recorded even
        // when block throws. Example: warnAboveMs 500 and took 620 logs "SLOW 620ms".
        val start = System.currentTimeMillis()
        try {
            return block()
        } finally {
            val took = System.currentTimeMillis() - start
            if (took >= warnAboveMs) log(tag, "SLOW ${took}ms")
        }
    }

    /**
     * Returns an empty string when there are no breadcrumbs, so uploadPending's blank check can
     * skip the upload.
     */
    fun breadcrumbText(): String = synchronized(breadcrumbs) {
        if (breadcrumbs.isEmpty()) ""
        else "\n----- BREADCRUMBS -----\n" + breadcrumbs.joinToString("\n") + "\n"
    }

    /** POST crash log + breadcrumbs to the log upload endpoint; clears the crash file on success. */
    fun uploadPending(context: Context) {
        // Breadcrumbs are included even with no crash file, so an upload happens whenever any
        // breadcrumb exists. The queue is not cleared after upload.
        val body = readPending(context) + breadcrumbText()
        if (body.isBlank()) return
        val prefs = context.getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null)
        // Without a stored token nothing is sent, and the crash file is kept for a later call.
        if (token.isNullOrBlank()) return

        thread {
            try {
                val url = URL("https://api.dialer-backend.example/log_upload")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "text/plain")
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                // The body is prefixed with a "[DIALER]" header line and sent as text.
                conn.outputStream.use { it.write(("[DIALER]\n" + body).toByteArray()) }
                val code = conn.responseCode
                conn.disconnect()
                if (code in 200..299) {
                    crashFile(context).writeText("")
                    Log.d("ZenviLix", "Crash report uploaded")
                }
            } catch (e: Exception) {
                // On failure the crash file is left unchanged, so the next call retries it.
                Log.d("ZenviLix", "Crash upload failed: ${e.message}")
            }
        }
    }
}
