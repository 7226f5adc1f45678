/*
 * Screens incoming calls: a call without a usable ten-digit number is rejected at once, a call
 * arriving before a token is stored is allowed, and otherwise a background thread asks a remote
 * check endpoint for a status string and responds from it. Each path calls respondToCall exactly
 * once.
 */
package com.zenvilix.big

import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

class HonuScreeningService : CallScreeningService() {

    private val API_BASE = "https://api.callcheck.example"

    override fun onScreenCall(callDetails: Call.Details) {
        val prefs = applicationContext.getSharedPreferences("zenvilix", MODE_PRIVATE)
        val token = prefs.getString("token", null)

        val rawNumber = callDetails.handle?.schemeSpecificPart
        // "+15550101234" becomes "5550101234"; a number with fewer than ten characters becomes
        // null and is rejected below.
        val number = rawNumber
            ?.replace("+1", "")
            ?.takeLast(10)
            ?.takeIf { it.length == 10 }

        // Caller ID restricted or unavailable: block — not whitelisted
        if (number == null) {
            respondToCall(callDetails, CallResponse.Builder()
                .setDisallowCall(true)
                .setRejectCall(true)
                .build())
            Log.d("SCREEN", "No caller ID (raw='$rawNumber') - rejecting, not whitelisted")
            return
        }

        // No token yet - allow through until app syncs
        if (token == null) {
            Log.d("SCREEN", "No token synced - allowing $number")
            respondToCall(callDetails, CallResponse.Builder().build())
            return
        }

        // The lookup runs off the calling thread; the 3000 ms connect and read timeouts bound how
        // long the response can wait.
        thread {
            // Stays "error" when the request throws, which is not a blocking status, so the call
            // goes through.
            var status = "error"
            var conn: HttpURLConnection? = null
            try {
                val url = URL("$API_BASE/check?number=${URLEncoder.encode(number, "UTF-8")}")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                // HttpURLConnection throws on an error status code, which lands in the catch and
                // allows the call.
                status = conn.inputStream.bufferedReader().use { it.readText() }.trim()
                Log.d("SCREEN", "Check $number -> $status")
            } catch (e: Exception) {
                Log.d("SCREEN", "Check error: ${e.message} - allowing call")
            } finally {
                conn?.disconnect()
            }

            // Block on "B" or "Unknown"; every other status, including errors, is allowed.
            val shouldBlock = status == "B" || status == "Unknown"

            val builder = CallResponse.Builder()
            if (shouldBlock) {
                builder.setDisallowCall(true).setRejectCall(true)
                if (status == "B") {
                    // Only "B" also hides the call from the call log and notifications; "Unknown"
                    // is rejected but still recorded.
                    builder.setSkipCallLog(true).setSkipNotification(true)
                }
            } else {
                builder.setDisallowCall(false).setRejectCall(false)
            }

            val response = builder.build()
            Log.d("SCREEN", "$number status=$status block=$shouldBlock")
            respondToCall(callDetails, response)
        }
    }
}
