package com.zenvilix.big

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Impairment alert: a permission that was granted and is now gone.
 *
 * Each check diffs the base permission items against the last snapshot and
 * reports only what was lost, so the alert fires once per revocation and not
 * on every check. The snapshot is kept in plain prefs.
 */
object PermissionWatch {

    private const val PREF = "big_perm_watch"
    private const val K_LAST = "last_snapshot"

    fun check(c: Context) {
        // Only the device itself watches its permissions, not a remote mirror.
        if (BigConfig.isRemote()) return
        val app = c.applicationContext
        val prefs = app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val now = PermissionStatus.all(app)
        val nowJson = JSONObject().apply { now.forEach { runCatching { put(it.key, it.granted) } } }
        // A stored snapshot that cannot be parsed is treated like a first run.
        val prev = prefs.getString(K_LAST, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        // The baseline is replaced before the diff, so each loss is reported once and a failed
        // upload is not retried.
        prefs.edit().putString(K_LAST, nowJson.toString()).apply()
        if (prev == null) return // first run: baseline only, nothing can be "lost"

        // A key absent from the previous snapshot counts as not granted then, so a newly added
        // item never raises an alert.
        val lost = now.filter { prev.optBoolean(it.key, false) && !it.granted }
        if (lost.isEmpty()) return
        // Two losses give "Contacts, Exact alarms were lost."
        val detail = lost.joinToString(", ") { it.label } +
            if (lost.size == 1) " was lost." else " were lost."
        // The upload runs off the calling thread, and failures are only logged.
        Thread {
            try {
                val o = JSONObject()
                    .put("phone", BigConfig.rawPhone(app))
                    .put("kind", "permission_revoked")
                    .put("detail", detail)
                    .put("keys", JSONArray(lost.map { it.key }))
                BigConfig.authorize(app, o)
                val code = BigApi.post("/big/alert", o)
                BigLog.log(app, "alert", "reported ($detail) upload ${if (code != null) "ok" else "failed"}")
            } catch (e: Exception) {
                BigLog.log(app, "alert", "report failed: ${e.message}")
            }
        }.start()
    }
}
