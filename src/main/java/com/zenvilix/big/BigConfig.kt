package com.zenvilix.big

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * This handset's setup and settings, in its own SharedPreferences, and the calls that share them
 * with the server through [BigApi]. Network work runs on its own thread; callbacks come back on
 * the main thread.
 */
object BigConfig {
    enum class AppMode { USER, ADMIN }
    enum class AudioRoute { SPEAKER, EARPIECE }
    enum class HomeScreen { KEYPAD, FAVORITES }
    data class BigContact(val label: String, val number: String)

    private const val PREFS = "big_config"
    private val main = Handler(Looper.getMainLooper())

    /** True on a device that administers other handsets; set at start and when the mode changes. */
    @Volatile private var remote = false

    private fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun edit(c: Context, block: SharedPreferences.Editor.() -> Unit) = prefs(c).edit().apply(block).apply()
    private fun str(c: Context, key: String) = prefs(c).getString(key, "") ?: ""

    /** Startup: the local-only gate, this handset's hash and the app mode. */
    fun load(c: Context) {
        BigApi.localOnly = prefs(c).getBoolean("local_only", false)
        BigApi.deviceHash = str(c, "device_hash").ifEmpty {
            UUID.randomUUID().toString().replace("-", "").also { h -> edit(c) { putString("device_hash", h) } }
        }
        remote = appMode(c) == AppMode.ADMIN
    }

    fun isRemote(): Boolean = remote

    fun phone(c: Context): String = str(c, "phone")
    fun rawPhone(c: Context): String = phone(c).filter { it.isDigit() }
    fun setPhone(c: Context, v: String) = edit(c) { putString("phone", v) }

    fun email(c: Context): String = str(c, "email")
    fun setEmail(c: Context, v: String) = edit(c) { putString("email", v) }

    fun appMode(c: Context): AppMode = enumOr(str(c, "app_mode"), AppMode.USER)
    fun setAppMode(c: Context, m: AppMode) {
        edit(c) { putString("app_mode", m.name) }
        remote = m == AppMode.ADMIN
    }

    /** "self", "other", or "" before the question was answered. */
    fun setupFor(c: Context): String = str(c, "setup_for")
    fun setSetupFor(c: Context, v: String) = edit(c) { putString("setup_for", v) }

    fun setSetupDone(c: Context, done: Boolean) = edit(c) { putBoolean("setup_done", done) }

    // The PIN is kept only as a salted SHA-256.
    fun adminPasswordSet(c: Context): Boolean = str(c, "pin_hash").isNotEmpty()
    fun setAdminPassword(c: Context, pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.toHex()
        edit(c) { putString("pin_salt", salt); putString("pin_hash", sha256(salt + pin)) }
    }
    fun checkAdminPassword(c: Context, pin: String): Boolean =
        adminPasswordSet(c) && sha256(str(c, "pin_salt") + pin) == str(c, "pin_hash")

    fun setLocalOnly(c: Context, on: Boolean) {
        edit(c) { putBoolean("local_only", on) }
        BigApi.localOnly = on
    }

    fun uploadCalls(c: Context): Boolean = prefs(c).getBoolean("upload_calls", true)
    fun setUploadCalls(c: Context, on: Boolean) = edit(c) { putBoolean("upload_calls", on) }
    private fun uploadSms(c: Context): Boolean = prefs(c).getBoolean("upload_sms", true)
    fun setUploadSms(c: Context, on: Boolean) = edit(c) { putBoolean("upload_sms", on) }

    fun defaultRoute(c: Context): AudioRoute = enumOr(str(c, "default_route"), AudioRoute.EARPIECE)
    fun setDefaultRoute(c: Context, r: AudioRoute) = edit(c) { putString("default_route", r.name) }

    fun homeScreen(c: Context): HomeScreen = enumOr(str(c, "home_screen"), HomeScreen.KEYPAD)
    fun setHomeScreen(c: Context, s: HomeScreen) = edit(c) { putString("home_screen", s.name) }

    fun contacts(c: Context): List<BigContact> = runCatching {
        val a = JSONArray(str(c, "contacts").ifEmpty { "[]" })
        (0 until a.length()).map { a.getJSONObject(it).let { o -> BigContact(o.optString("label"), o.optString("number")) } }
    }.getOrDefault(emptyList())
    fun setContacts(c: Context, list: List<BigContact>) = edit(c) { putString("contacts", contactsJson(list).toString()) }
    private fun contactsJson(list: List<BigContact>) =
        JSONArray(list.map { JSONObject().put("label", it.label).put("number", it.number) })

    fun captureEnabled(c: Context): Boolean = prefs(c).getBoolean("capture_enabled", false)

    fun updateNeeded(c: Context): Boolean = prefs(c).getBoolean("update_needed", false)
    fun setUpdateNeeded(c: Context, needed: Boolean) = edit(c) { putBoolean("update_needed", needed) }

    private inline fun <reified T : Enum<T>> enumOr(name: String, default: T): T =
        runCatching { enumValueOf<T>(name) }.getOrDefault(default)

    // ---- Server ---------------------------------------------------------------

    /** Adds this handset's credentials (the administrator's email and, once verified, the token) to [body]. */
    fun authorize(c: Context, body: JSONObject): JSONObject {
        body.put("email", email(c))
        str(c, "token").takeIf { it.isNotEmpty() }?.let { body.put("token", it) }
        return body
    }

    /** Checks the administrator's email and PIN with the server; [done] gets (ok, message, token). */
    fun authorizeAdmin(c: Context, email: String, pin: String, done: (Boolean, String, String?) -> Unit) {
        val app = c.applicationContext
        val body = JSONObject().put("email", email).put("pin", pin).put("phone", rawPhone(app))
        thread {
            val r = BigApi.post("/big/admin_auth", body)
            val token = r?.optString("token")?.takeIf { r.optBoolean("success") && it.isNotEmpty() }
            if (token != null) edit(app) { putString("token", token) }
            val msg = when {
                token != null -> "Verified."
                r == null -> "The server could not be reached."
                else -> r.optString("message").ifEmpty { "The server did not accept this email and PIN." }
            }
            main.post { done(token != null, msg, token) }
        }
    }

    /** The friendly name an administrator sees for the phone [phone]. */
    fun setDeviceLabel(c: Context, phone: String, label: String, done: (Boolean) -> Unit) {
        val app = c.applicationContext
        val body = authorize(app, JSONObject().put("phone", phone).put("label", label))
        thread {
            val ok = BigApi.post("/big/device_label", body)?.optBoolean("success") == true
            main.post { done(ok) }
        }
    }

    /** The settings that are shared with the server and the administrator. */
    private fun shareable(c: Context): JSONObject = JSONObject()
        .put("contacts", contactsJson(contacts(c)))
        .put("default_route", defaultRoute(c).name)
        .put("home_screen", homeScreen(c).name)
        .put("upload_calls", uploadCalls(c))
        .put("upload_sms", uploadSms(c))
        .put("capture_enabled", captureEnabled(c))

    private fun applyShared(c: Context, o: JSONObject) = edit(c) {
        o.optJSONArray("contacts")?.let { putString("contacts", it.toString()) }
        for (k in listOf("default_route", "home_screen")) if (o.has(k)) putString(k, o.optString(k))
        for (k in listOf("upload_calls", "upload_sms", "capture_enabled")) if (o.has(k)) putBoolean(k, o.optBoolean(k))
    }

    fun push(c: Context) {
        val app = c.applicationContext
        val body = authorize(app, JSONObject().put("phone", rawPhone(app)).put("config", shareable(app)))
        thread {
            val r = BigApi.post("/big/config_push", body)
            BigLog.log(app, "config", if (r?.optBoolean("success") == true) "pushed" else "push refused: ${r?.optString("message")}")
        }
    }

    /** Applies the server's copy of the settings, mirrors the favourites, and answers a log request. */
    fun pull(c: Context) {
        val app = c.applicationContext
        if (rawPhone(app).isEmpty()) return
        val body = authorize(app, JSONObject().put("phone", rawPhone(app)))
        thread {
            val r = BigApi.post("/big/config_pull", body) ?: return@thread
            r.optJSONObject("config")?.let { applyShared(app, it) }
            ContactMirror.sync(app)
            r.optString("log_request").takeIf { it.isNotEmpty() }?.let { BigLog.upload(app, "requested", requestId = it) }
        }
    }

    fun reportHealth(c: Context, battery: Int?) {
        val app = c.applicationContext
        if (rawPhone(app).isEmpty()) return
        val body = authorize(app, JSONObject().put("phone", rawPhone(app))
            .put("battery", battery ?: JSONObject.NULL)
            .put("permissions", PermissionStatus.snapshot(app)))
        thread { BigApi.post("/big/health", body) }
    }

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).toHex()
    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
}
