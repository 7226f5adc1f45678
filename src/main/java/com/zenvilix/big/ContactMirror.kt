/*
 * Creates device-local contacts for favorites whose phone number is not found in the Android
 * contacts database. sync first checks BigConfig's remote mode and both contact permissions, then
 * reads the favorites and hands them to a background thread. That thread reduces each number to
 * digits, looks it up with existsInContacts, and inserts any missing one with create. Each
 * favorite is handled in its own try, so one failure does not stop the rest. If at least one
 * contact was created, ContactsUpload.sync(c, true) is called afterwards.
 */
package com.zenvilix.big

import android.Manifest
import android.content.ContentProviderOperation
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import android.provider.ContactsContract

/**
 * Mirrors favorites that have NO contact-number match into the Android contacts DB, as
 * device-local raw contacts without an account.
 */
object ContactMirror {
    private const val TAG = "BigMirror"
    /**
     * Stored as SOURCE_ID on every raw contact that create inserts.
     */
    private const val SOURCE_ID = "honuBIGfon"

    fun sync(c: Context) {
        // The remote check comes before the permission checks, so nothing is read or written while
        // BigConfig reports remote.
        if (BigConfig.isRemote()) { Log.d(TAG, "skipping mirror: administering another handset"); return }
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) return
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.WRITE_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) return
        // Favorites are read on the caller's thread before the worker starts; an empty list starts
        // no thread.
        val favs = BigConfig.contacts(c)
        if (favs.isEmpty()) return
        // Lookups and batch inserts run on a new thread, so sync returns at once and gives no
        // result to the caller.
        Thread {
            var anyCreated = false
            for (f in favs) {
                try {
                    // Example: "+1 (555) 123-4567" gives "15551234567", and the last 10 digits are
                    // "5551234567"; fewer than 7 digits skips the favorite.
                    val digits = f.number.filter { it.isDigit() }.takeLast(10)
                    if (digits.length < 7) continue
                    // The lookup uses the trimmed digits, but create stores the original formatted
                    // number.
                    if (existsInContacts(c, digits)) continue
                    create(c, f.label, f.number)
                    anyCreated = true
                    Log.d(TAG, "created contact for a favorite that had none")
                } catch (e: Exception) {
                    Log.w(TAG, "mirror failed for one favorite", e)
                }
            }
            // New contacts just created → upload them right away.
            if (anyCreated) ContactsUpload.sync(c, true)
        }.start()
    }

    /**
     * Queries the PhoneLookup filter URI, which matches stored numbers against the given digits.
     * It returns true if any row comes back and false on a null cursor.
     */
    private fun existsInContacts(c: Context, digits: String): Boolean {
        return try {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(digits),
            )
            c.contentResolver.query(uri, arrayOf(ContactsContract.Contacts._ID), null, null, null)
                ?.use { it.count > 0 } ?: false
        } catch (e: Exception) {
            true // can't tell → don't create a duplicate
        }
    }

    /**
     * Builds three inserts and applies them in one batch. The raw contact must stay first, because
     * both data rows take its new id through back reference index 0.
     */
    private fun create(c: Context, name: String, number: String) {
        val ops = ArrayList<ContentProviderOperation>()
        // null account type + null account name = device-local raw contact with NO account.
        ops.add(ContentProviderOperation
            .newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
            .withValue(ContactsContract.RawContacts.SOURCE_ID, SOURCE_ID)
            .build())
        ops.add(ContentProviderOperation
            .newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
            .build())
        // Adds the phone row with the number as given, typed as mobile.
        ops.add(ContentProviderOperation
            .newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
            .build())
        // If applyBatch throws, the exception reaches sync's catch; that favorite is logged and
        // not counted as created.
        c.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
    }
}
