package com.zenvilix.big

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Call-progress event reporter.
 *
 * Posts call events (ring timeouts, in-call state) to the server. Without a
 * stored token it only logs and sends nothing.
 */
object CallEventReporter {

    private const val API_BASE = "https://api.phoneservice.example"

    /** Bearer token from the app's preferences. Empty if none is stored. */
    private fun token(context: Context): String =
        context.getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
            .getString("token", "") ?: ""

    /**
     * Fire-and-forget POST. Runs on its own thread, swallows every error --
     * a call-progress report must never touch the call itself.
     */
    private fun post(context: Context, path: String, tag: String) {
        val token = token(context)
        // The token is read on the caller's thread. Without one, nothing goes out and only a
        // crash-reporter line is written.
        if (token.isEmpty()) {
            CrashReporter.log("CALLEVT", "$tag skipped: no token")
            return
        }
        thread {
            try {
                val conn = URL("$API_BASE/$path").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.doOutput = true
                // The body is empty, and all data travels in the query string. Opening the output
                // stream is what makes this a POST.
                conn.outputStream.use { it.write(ByteArray(0)) }
                // Reading the response code is what sends the request and waits for the answer.
                val code = conn.responseCode
                conn.disconnect()
                CrashReporter.log("CALLEVT", "$tag -> HTTP $code")
            } catch (e: Exception) {
                CrashReporter.log("CALLEVT", "$tag failed: ${e.message}")
            }
        }
    }

    /** We rang this number and nobody answered. */
    fun reportRingTimeout(context: Context, number: String) {
        // Keeping only digits means the number needs no URL encoding. For example, "+1 555-0100"
        // becomes "15550100".
        val digits = number.replace(Regex("[^0-9]"), "")
        if (digits.isEmpty()) return
        post(context, "call_event?type=ring_timeout&number=$digits", "ring_timeout $digits")
    }

    /** Reports whether a call is in progress. */
    fun reportInCall(context: Context, inCall: Boolean) {
        post(
            context,
            "call_event?type=phone_state&in_call=${if (inCall) 1 else 0}",
            "in_call=$inCall",
        )
    }
}
