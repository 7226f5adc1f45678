// Stand-in server: answers, on 127.0.0.1:443 over HTTPS, the four servers the app calls
// (api.zenvilix.com, api.phoneservice.example, api.callcheck.example, api.dialer-backend.example),
// from what it holds and what it is sent. stubs/hosts points those names here.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    class Account(val pinHash: String, val token: String)

    val accounts = ConcurrentHashMap<String, Account>()      // by email
    val owners = ConcurrentHashMap<String, String>()         // phone -> email
    val configs = ConcurrentHashMap<String, JSONObject>()    // phone -> pushed config
    val health = ConcurrentHashMap<String, JSONObject>()     // phone -> last report
    val labels = ConcurrentHashMap<String, String>()         // phone -> label
    val contacts = ConcurrentHashMap<String, JSONArray>()    // phone -> uploaded contacts
    val logRequests = ConcurrentHashMap<String, String>()    // phone -> log request id, as a portal asks
    val alerts = CopyOnWriteArrayList<JSONObject>()
    val logs = CopyOnWriteArrayList<JSONObject>()
    val callLog = CopyOnWriteArrayList<JSONObject>()
    val callEvents = CopyOnWriteArrayList<String>()          // query strings of /call_event
    val crashReports = CopyOnWriteArrayList<String>()
    val requests = CopyOnWriteArrayList<String>()            // "METHOD path" of every request
    val blockerTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()   // tokens the blocker service issued
    val numberStatus = ConcurrentHashMap<String, String>()   // number -> /check status
    @Volatile var newestVersion = 0L

    private var server: HttpsServer? = null

    @Synchronized fun start() {
        if (server != null) return
        val ks = KeyStore.getInstance("PKCS12").apply { File("target/stub-key.p12").inputStream().use { load(it, PASS) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            createContext("/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, "text/plain", "${it.message}") } }
            start()
        }
    }

    fun reset() {
        listOf(accounts, owners, configs, health, labels, contacts, logRequests, numberStatus).forEach { it.clear() }
        listOf(alerts, logs, callLog, callEvents, crashReports, requests).forEach { it.clear() }
        blockerTokens.clear(); newestVersion = 0L
    }

    private val PASS = "changeit".toCharArray()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        requests += "${ex.requestMethod} $path"
        if (path.startsWith("/big/")) return json(ex, big(path.removePrefix("/big/"), if (body.isBlank()) JSONObject() else JSONObject(body)))
        // The other three servers take the blocker service's bearer token.
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (bearer !in blockerTokens) return reply(ex, 401, "text/plain", "unknown token")
        when (path) {
            "/call_event" -> { callEvents += ex.requestURI.rawQuery; reply(ex, 200, "text/plain", "ok") }
            "/check" -> reply(ex, 200, "text/plain", numberStatus[query(ex)["number"]] ?: "Unknown")
            "/log_upload" -> { crashReports += body; reply(ex, 200, "text/plain", "ok") }
            else -> reply(ex, 404, "text/plain", "no such path")
        }
    }

    private fun query(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun ok() = JSONObject().put("success", true)
    private fun fail(msg: String) = JSONObject().put("success", false).put("message", msg)

    private fun email(b: JSONObject) = b.optString("email").trim().lowercase()

    private fun signedIn(b: JSONObject): Boolean {
        val a = accounts[email(b)] ?: return false
        return b.optString("token") == a.token
    }

    private fun big(route: String, b: JSONObject): JSONObject {
        val phone = b.optString("phone")
        return when (route) {
            "admin_auth" -> {
                val email = email(b)
                if (email.isEmpty()) return fail("An email address is needed.")
                val hash = sha256(email + ":" + b.optString("pin"))
                val acct = accounts.getOrPut(email) { Account(hash, UUID.randomUUID().toString()) }
                if (acct.pinHash != hash) return fail("That administrator PIN does not match the one set for $email.")
                if (phone.isNotEmpty()) owners[phone] = email
                ok().put("token", acct.token)
            }
            "config_push" -> {
                if (!signedIn(b)) return fail("This phone is not signed in to an administrator account.")
                configs[phone] = b.getJSONObject("config"); owners[phone] = email(b); ok()
            }
            "device_label" -> {
                if (!signedIn(b)) return fail("This phone is not signed in to an administrator account.")
                labels[phone] = b.optString("label"); ok()
            }
            "config_pull" -> ok().apply {
                configs[phone]?.let { put("config", it) }
                logRequests.remove(phone)?.let { put("log_request", it) }
            }
            "health" -> { health[phone] = b; ok() }
            "alert" -> { alerts += b; ok() }
            "log_upload" -> { logs += b; ok() }
            "call_log" -> { callLog += b; ok() }
            "contacts" -> { contacts[phone] = b.optJSONArray("contacts") ?: JSONArray(); ok() }
            "version" -> ok().put("version_code", newestVersion)
            "phones" -> {
                val email = email(b)
                if (email.isEmpty()) return fail("No administrator email on this phone.")
                ok().put("phones", JSONArray(owners.filterValues { it == email }.keys.sorted().map { p ->
                    val h = health[p]
                    JSONObject().put("phone", p).put("label", labels[p] ?: "")
                        .put("battery", h?.opt("battery") ?: JSONObject.NULL).put("permissions", h?.optString("permissions") ?: "")
                }))
            }
            else -> fail("No such path.")
        }
    }

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun json(ex: HttpExchange, o: JSONObject) =
        reply(ex, if (o.optBoolean("success")) 200 else 403, "application/json", o.toString())

    private fun reply(ex: HttpExchange, code: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
