// Stand-in for the blocker app's token provider (content://com.zenvilix.app.tokenprovider/token):
// a cursor with the token, email and tier of the account it is logged in with, if any.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class BlockerTokenProvider : ContentProvider() {
    data class Login(val token: String, val email: String, val tier: String)

    companion object {
        const val AUTHORITY = "com.zenvilix.app.tokenprovider"
        @Volatile var login: Login? = null
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf("token", "email", "tier")).apply { login?.let { addRow(arrayOf(it.token, it.email, it.tier)) } }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
