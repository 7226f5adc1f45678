package com.zenvilix.big

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URL
import java.net.UnknownHostException
import org.json.JSONObject

/**
 * Small HTTP client.
 * Local-only mode refuses all calls except the admin unlock itself.
 */
object BigApi {

    private const val TAG = "BigApi"
    const val BASE = "https://api.zenvilix.com"
    private const val CONNECT_MS = 8000
    private const val READ_MS = 8000

    /** /admin_auth is the single exception the gate always allows. */
    private const val ALWAYS_ALLOWED = "/big/admin_auth"

    @JvmStatic
    @Volatile
    var localOnly: Boolean = false

    @JvmStatic
    @Volatile
    var deviceHash: String = ""

    /** Enables on-device request logging. */
    @JvmStatic
    @Volatile
    var appContext: Context? = null

    private fun blocked(path: String): Boolean {
        // The match is exact, so the admin path with a query string or trailing slash is refused.
        if (localOnly && path != ALWAYS_ALLOWED) {
            Log.i(TAG, "local-only: refused $path")
            return true
        }
        return false
    }

    fun get(path: String): JSONObject? {
        if (blocked(path)) return null
        val t0 = System.currentTimeMillis()
        var status: Int? = null
        var err: Throwable? = null
        try {
            val conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_MS
                readTimeout = READ_MS
            }
            // Reading the status here sends the request and keeps the code for the log. If it
            // throws, readJson hits the same error, returns null, and the result is logged as
            // "no-response".
            try { status = conn.responseCode } catch (_: Exception) {}
            return readJson(conn).also { logResult("GET", path, t0, status, null) }
        } catch (e: Exception) {
            err = e
            Log.w(TAG, "GET $path failed", e)
        }
        logResult("GET", path, t0, status, err)
        return null
    }

    fun post(path: String, body: JSONObject): JSONObject? {
        if (blocked(path)) return null
        // This writes into the caller's body object. An existing device_hash is kept, and nothing
        // is added while the hash is empty.
        if (deviceHash.isNotEmpty() && !body.has("device_hash")) {
            try { body.put("device_hash", deviceHash) } catch (_: Exception) {}
        }
        val t0 = System.currentTimeMillis()
        var status: Int? = null
        var err: Throwable? = null
        try {
            val conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_MS
                readTimeout = READ_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            try { status = conn.responseCode } catch (_: Exception) {}
            return readJson(conn).also { logResult("POST", path, t0, status, null) }
        } catch (e: Exception) {
            err = e
            Log.w(TAG, "POST $path failed", e)
        }
        logResult("POST", path, t0, status, err)
        return null
    }

    private fun logResult(method: String, path: String, t0: Long, status: Int?, err: Throwable?) {
        // With no context set, the logging step is skipped entirely.
        val ctx = appContext ?: return
        val ms = System.currentTimeMillis() - t0
        val outcome = when {
            err != null -> "FAIL ${err.javaClass.simpleName}: ${err.message}"
            status != null -> "HTTP $status"
            else -> "no-response"
        }
        val dnsNote = when (err) {
            is UnknownHostException -> "dns=UNRESOLVED"
            else -> familyHint()
        }
        BigLog.log(ctx, "net", "$method $path -> $outcome in ${ms}ms; $dnsNote")
    }

    /** Cheap DNS family check — how many resolved addresses are IPv6 vs IPv4. */
    private fun familyHint(): String {
        return try {
            // This runs a second blocking DNS lookup after every logged call, so it adds to the
            // call's own latency.
            val addrs = InetAddress.getAllByName(URL(BASE).host)
            val v6 = addrs.count { it is Inet6Address }
            "dns=${addrs.size}(${v6}v6/${addrs.size - v6}v4) via=${addrs.firstOrNull()?.hostAddress}"
        } catch (e: Exception) {
            "dns=fail:${e.javaClass.simpleName}"
        }
    }

    private fun readJson(conn: HttpURLConnection): JSONObject? {
        return try {
            val code = conn.responseCode
            // Non-2xx replies are parsed from the error stream, so callers can get a JSONObject
            // back for an error status and cannot tell success from the body alone.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: return null
            // A blank body returns null, the same result as a network failure.
            if (text.isBlank()) null else JSONObject(text)
        } catch (e: Exception) {
            Log.w(TAG, "response unreadable", e)
            null
        } finally {
            try { conn.disconnect() } catch (_: Exception) {}
        }
    }
}
