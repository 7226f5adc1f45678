package com.zenvilix.big

import android.content.Context
import android.util.Log
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device JSON snapshots of this user's own cloud data (contacts, whitelist,
 * SMS threads), one file per key, with a per-key sync timestamp kept in the
 * `zenvilix_snapshots` SharedPreferences.
 */
object SnapshotStore {

    const val KEY_CONTACTS = "contacts"
    const val KEY_SMS_THREADS = "sms_threads"
    const val KEY_WHITELIST = "whitelist"

    /**
     * The file name comes from the key, e.g. "contacts" gives filesDir/snapshot_contacts.json, so
     * keys must be valid in a file name.
     */
    private fun file(context: Context, key: String): File =
        File(context.filesDir, "snapshot_$key.json")

    // ── Freshness (per key, ms epoch) ──
    fun syncedAt(context: Context, key: String): Long =
        context.getSharedPreferences("zenvilix_snapshots", Context.MODE_PRIVATE).getLong("${key}_synced_at", 0L)

    fun setSyncedAt(context: Context, key: String, millis: Long) {
        context.getSharedPreferences("zenvilix_snapshots", Context.MODE_PRIVATE).edit().putLong("${key}_synced_at", millis).apply()
    }

    // ── Array-of-objects snapshots (contacts, whitelist, sms threads) ─────────
    fun saveObjects(context: Context, key: String, rows: List<JSONObject>) {
        try {
            val arr = JSONArray()
            for (r in rows) arr.put(r)
            // This replaces the whole file each time. An empty list writes "[]", not nothing.
            file(context, key).writeText(arr.toString())
        } catch (e: Exception) {
            Log.d("ZenviLix", "Snapshot save failed for $key: ${e.message}")
        }
    }

    fun loadObjects(context: Context, key: String): List<JSONObject> {
        return try {
            val f = file(context, key)
            // A key that was never saved reads as empty, the same as an empty snapshot.
            if (!f.exists()) return emptyList()
            // A file that is not a JSON array makes the whole load empty, while single entries
            // that are not objects are only skipped.
            val arr = JSONArray(f.readText())
            (0 until arr.length()).mapNotNull { runCatching { arr.getJSONObject(it) }.getOrNull() }
        } catch (e: Exception) {
            Log.d("ZenviLix", "Snapshot load failed for $key: ${e.message}")
            emptyList()
        }
    }

    // ── Pair-list snapshots (stored as {a,b}) ──
    fun savePairs(context: Context, key: String, rows: List<Pair<String, String>>) {
        saveObjects(context, key, rows.map { (a, b) -> JSONObject().put("a", a).put("b", b) })
    }

    /**
     * Rows that lack "a" or "b" give empty strings, not nulls.
     */
    fun loadPairs(context: Context, key: String): List<Pair<String, String>> =
        loadObjects(context, key).map { it.optString("a") to it.optString("b") }

    /** Deletes the snapshot file for [key] and resets its sync time. */
    fun clear(context: Context, key: String) {
        runCatching { file(context, key).delete() }
        // 0 is also what syncedAt returns for a key that was never synced, so a cleared key looks
        // unsynced.
        setSyncedAt(context, key, 0L)
    }
}
