package com.zenvilix.big

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uploads the address book's names and numbers, nothing else. What was sent is kept with
 * [SnapshotStore]; without [force] an upload less than a day after the last one is skipped.
 */
object ContactsUpload {
    private const val MIN_GAP_MS = 24L * 60L * 60L * 1000L

    fun sync(c: Context, force: Boolean) {
        val app = c.applicationContext
        if (BigConfig.isRemote()) return
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return
        val now = System.currentTimeMillis()
        if (!force && now - SnapshotStore.syncedAt(app, SnapshotStore.KEY_CONTACTS) < MIN_GAP_MS) return
        thread {
            val rows = mutableListOf<JSONObject>()
            app.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null)?.use {
                if (it.moveToFirst()) do {
                    rows += JSONObject().put("name", it.getString(0) ?: "").put("number", it.getString(1) ?: "")
                } while (it.moveToNext())
            }
            val body = BigConfig.authorize(app, JSONObject().put("phone", BigConfig.rawPhone(app)).put("contacts", JSONArray(rows)))
            if (BigApi.post("/big/contacts", body)?.optBoolean("success") != true) return@thread
            SnapshotStore.saveObjects(app, SnapshotStore.KEY_CONTACTS, rows)
            SnapshotStore.setSyncedAt(app, SnapshotStore.KEY_CONTACTS, now)
            BigLog.log(app, "contacts", "uploaded ${rows.size}")
        }
    }
}
