/*
 * Reads a login token from another app's content provider at a fixed URI. It caches the token,
 * email and tier in the "zenvilix" SharedPreferences. trySync turns any failure into null.
 * trySyncVerbose returns a Result whose failure carries the reason. Both use querySync.
 */
package com.zenvilix.big

import android.content.Context
import android.net.Uri

object TokenSync {
    private val CONTENT_URI: Uri = Uri.parse("content://com.zenvilix.app.tokenprovider/token")

    /** Fire-and-forget: any failure, runtime exceptions included, yields null instead of throwing. */
    fun trySync(context: Context): String? =
        runCatching { querySync(context) }.getOrNull()

    /** Manual retry with the concrete failure surfaced for the status line. */
    fun trySyncVerbose(context: Context): Result<String> =
        runCatching {
            // A null from querySync means there was no row or the token was blank. This call turns
            // that null into a failure with a readable message, and runCatching also captures any
            // exception from the query.
            querySync(context)
                ?: throw IllegalStateException(
                    "Blocker app returned no token -- is it installed and logged in?",
                )
        }

    private fun querySync(context: Context): String? {
        // Query with null projection
        val cursor = context.contentResolver.query(CONTENT_URI, null, null, null, null)
            ?: throw IllegalStateException(
                "TokenProvider query returned null -- blocker app not installed, or provider/permission mismatch",
            )
        return cursor.use {
            if (!it.moveToFirst()) return@use null
            // A missing token column throws and ends up in the callers' runCatching. A blank token
            // returns null and leaves the stored prefs unchanged.
            val token = it.getString(it.getColumnIndexOrThrow("token")).takeUnless { t -> t.isNullOrBlank() }
                ?: return@use null
            // The email and tier columns are optional. If one is missing or null, an empty string
            // is stored instead.
            val email = runCatching { it.getString(it.getColumnIndexOrThrow("email")) }.getOrNull() ?: ""
            val tier = runCatching { it.getString(it.getColumnIndexOrThrow("tier")) }.getOrNull() ?: ""
            // Store the credentials in the "zenvilix" prefs.
            context.getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
                .edit()
                .putString("token", token)
                .putString("email", email)
                .putString("tier", tier)
                .apply()
            // The prefs write goes through apply, so it may finish after the token is already
            // returned.
            token
        }
    }
}
