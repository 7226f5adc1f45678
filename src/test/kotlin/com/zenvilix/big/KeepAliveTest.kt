package com.zenvilix.big

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.os.PowerManager
import android.os.Process
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telecom.Call
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowUsageStatsManager
import stubs.StubServer

/** The keep-alive service, its heartbeat and wake receiver, the permission watch and status, the contact mirror and Administration. */
@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val phone = "8085550123"
    private val contacts = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

    @Before fun setUp() {
        StubServer.start(); StubServer.reset()
        BigConfig.setPhone(app, phone); BigConfig.setEmail(app, "kai@example.com")
    }

    private fun config(vararg pairs: Pair<String, Any>) { StubServer.configs[phone] = JSONObject(pairs.toMap()) }

    private fun startService() = Robolectric.buildService(BigKeepAliveService::class.java).create().startCommand(0, 1).get()

    @Test fun aHeartbeatPullsReportsProbesAndKeepsTheCaptureHold() {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 64).putExtra(BatteryManager.EXTRA_SCALE, 100))
        config("home_screen" to "FAVORITES", "capture_enabled" to true,
            "contacts" to JSONArray().put(JSONObject().put("label", "Mom").put("number", "8085550100")))
        StubServer.logRequests[phone] = "rq1"
        StubServer.newestVersion = 2
        val service = startService()
        assertEquals("Phone is ready", shadowOf(service).lastForegroundNotification.extras.getString("android.text"))
        idleUntil { BigConfig.updateNeeded(app) && StubServer.health[phone] != null && StubServer.logs.isNotEmpty() && BigConfig.captureEnabled(app) }
        assertEquals(BigConfig.HomeScreen.FAVORITES, BigConfig.homeScreen(app))
        assertEquals(listOf(BigConfig.BigContact("Mom", "8085550100")), BigConfig.contacts(app))
        assertEquals("rq1", StubServer.logs.single().getString("request_id"))
        val health = StubServer.health.getValue(phone)
        assertEquals(64, health.getInt("battery"))
        assertTrue(JSONObject(health.getString("permissions")).has("contacts"))

        // Captures on, and a server copy that leaves them so: the next tick keeps the hold.
        config()
        shadowOf(app).clearStartedServices()
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES)
        assertEquals(CaptureService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Once a tick's pull has turned captures off, the next tick stops the hold (earlier ticks' stops set aside).
        config("capture_enabled" to false)
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES)
        idleUntil { !BigConfig.captureEnabled(app) }
        while (shadowOf(app).nextStoppedService != null) {}
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES)
        assertEquals(CaptureService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Four ticks: their reports land here, not in the next test.
        idleUntil { listOf("POST /big/config_pull", "POST /big/health", "GET /big/version").all { r -> StubServer.requests.count { it == r } == 4 } }
    }

    @Test fun theCaptureHoldStopsItselfWhenNotRefreshed() {
        val hold = Robolectric.buildService(CaptureService::class.java).create().startCommand(0, 1).get()
        assertEquals("Welfare checks are on", shadowOf(hold).lastForegroundNotification.extras.getString("android.text"))
        ShadowLooper.idleMainLooper(29, TimeUnit.MINUTES)
        hold.onStartCommand(null, 0, 2)
        ShadowLooper.idleMainLooper(29, TimeUnit.MINUTES)
        assertFalse(shadowOf(hold).isStoppedBySelf)
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES)
        assertTrue(shadowOf(hold).isStoppedBySelf)
    }

    @Test fun wakingEndsTheAdminSessionOnSleepAndAsksForAnUpdateUnlessACallIsUp() {
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        StubServer.newestVersion = 2
        startService()
        // The first tick's probe finds version 2 out; its pull and health report land here too.
        idleUntil { BigConfig.updateNeeded(app) && StubServer.health[phone] != null && "POST /big/config_pull" in StubServer.requests }
        AdminSession.begin(app)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); idle()
        assertFalse(AdminSession.isOpen())
        assertTrue(BigLog.read(app).contains("session ended (sleep)"))

        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.game")
            .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build())
        Thread.sleep(5)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON)); idle()
        assertEquals(UpdateRequiredActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(BigLog.read(app).contains("[foreground] com.example.game"))

        val calls = Robolectric.buildService(HonuCallService::class.java).create().get()
        val t = Telecom("8085550177", Call.STATE_ACTIVE)
        calls.onCallAdded(t.call)
        shadowOf(app).nextStartedActivity
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT)); idle()
        assertNull(shadowOf(app).nextStartedActivity)
        calls.onCallRemoved(t.call)
        // The call's history lands here, not in the next test.
        idleUntil { StubServer.callLog.size == 2 }
    }

    @Test fun aLostPermissionIsReportedOnce() {
        shadowOf(app).grantPermissions(*contacts)
        PermissionWatch.check(app)
        shadowOf(app).denyPermissions(*contacts)
        PermissionWatch.check(app)
        idleUntil { StubServer.alerts.isNotEmpty() }
        PermissionWatch.check(app)
        Thread.sleep(300)
        val alert = StubServer.alerts.single()
        assertEquals("Contacts was lost.", alert.getString("detail"))
        assertEquals("permission_revoked", alert.getString("kind"))
        assertEquals("contacts", alert.getJSONArray("keys").getString(0))
    }

    @Test fun permissionSnapshotListsCapturesOnlyWhileOnAndReadsBackInOrder() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, *contacts)
        assertFalse(JSONObject(PermissionStatus.snapshot(app)).has("camera"))
        app.getSharedPreferences("big_config", 0).edit().putBoolean("capture_enabled", true).commit()
        val snap = JSONObject(PermissionStatus.snapshot(app))
        assertTrue(snap.getBoolean("camera") && snap.getBoolean("contacts") && !snap.getBoolean("mic"))

        val items = PermissionStatus.fromSnapshot(app, """{"mic":true,"contacts":false,"home":true,"nonsense":true}""")
        assertEquals(listOf("home" to true, "contacts" to false, "mic" to true), items.map { it.key to it.granted })
        assertEquals("Contacts", items[1].label)
        assertTrue(PermissionStatus.fromSnapshot(app, "not json").isEmpty())
    }

    @Test fun administrationAsksForThePinListsThePhonesAndLocksAfterTheSession() {
        BigConfig.setAppMode(app, BigConfig.AppMode.ADMIN)
        BigConfig.setAdminPassword(app, "2468")
        StubServer.owners[phone] = "kai@example.com"; StubServer.labels[phone] = "Dad's phone"
        StubServer.health[phone] = JSONObject().put("battery", 37).put("permissions", """{"home":true,"contacts":false}""")
        val c = Robolectric.buildActivity(AdminModeActivity::class.java).setup()
        val a = c.get()
        a.type("4-digit PIN", "1111"); a.tap("Unlock")
        assertTrue("That PIN is not right." in a.texts())
        a.type("4-digit PIN", "2468"); a.tap("Unlock")
        idleUntil { "Dad's phone" in a.texts() }
        assertTrue(a.texts().containsAll(listOf("$phone · Battery 37%", "✓ Home screen",
            "✗ Contacts: Favourites cannot be matched to names, and new ones are not saved to the address book.")))

        c.pause().resume()
        assertTrue("Dad's phone" in a.texts())
        AdminSession.end(app, "sleep")
        c.pause().resume()
        assertTrue("UNLOCK" in a.texts() && "Dad's phone" !in a.texts())
    }

    @Test fun onAPhoneTheConfigurationPinOpensItsSettingsAndAnAddedFavoriteReachesHomeAndServer() {
        BigConfig.setAdminPassword(app, "1928")
        var signedIn = false
        BigConfig.authorizeAdmin(app, "kai@example.com", "8642") { ok, _, _ -> signedIn = ok }
        idleUntil { signedIn }
        StubServer.owners["8085550199"] = "kai@example.com"; StubServer.labels["8085550199"] = "Grandma's phone"
        val m = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra(MainActivity.EXTRA_PAGE, "FAVORITES")).setup()
        m.get().tap("Configuration")
        val c = Robolectric.buildActivity(AdminModeActivity::class.java, shadowOf(m.get()).nextStartedActivity).setup()
        m.pause().stop()
        val a = c.get()
        assertTrue("CONFIGURATION" in a.texts())
        a.type("4-digit PIN", "1928"); a.tap("Unlock")
        assertTrue(a.texts().containsAll(listOf("THIS PHONE'S SETTINGS", "No favorites yet.")))
        a.type("Name", "Mom"); a.type("Phone number", "(808) 555-0100"); a.tap("Add favorite")
        idleUntil { StubServer.configs[phone]?.getJSONArray("contacts")?.length() == 1 }
        assertEquals("Mom", StubServer.configs.getValue(phone).getJSONArray("contacts").getJSONObject(0).getString("label"))
        assertTrue("Mom  8085550100" in a.texts() && "Grandma's phone" !in a.texts())
        m.restart().start().resume()
        assertTrue("Mom" in m.get().texts())
    }

    @Test fun theMirrorAddsFavoritesWithoutAContactAndUploadsNamesAndNumbers() {
        shadowOf(app).grantPermissions(*contacts)
        val resolver = shadowOf(app.contentResolver)
        resolver.setCursor(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, "8085550177"),
            rows(ContactsContract.Contacts._ID, data = listOf(arrayOf(7L))))
        resolver.setCursor(Phone.CONTENT_URI, rows(Phone.DISPLAY_NAME, Phone.NUMBER, data = listOf(arrayOf("Lani Kea", "808-555-0177"))))
        config("contacts" to JSONArray()
            .put(JSONObject().put("label", "Lani").put("number", "(808) 555-0177"))
            .put(JSONObject().put("label", "Mom").put("number", "+1 808 555 0100")))
        BigConfig.pull(app)
        idleUntil { StubServer.contacts[phone] != null }
        val ops = resolver.getContentProviderOperations(ContactsContract.AUTHORITY)
        assertEquals(3, ops.size)
        assertEquals("Mom", ops[1].resolveValueBackReferences(arrayOf(android.content.ContentProviderResult(Uri.parse("content://x/1"))), 1)
            !!.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))
        val sent = StubServer.contacts.getValue(phone).getJSONObject(0)
        assertEquals(listOf("name", "number"), sent.keys().asSequence().sorted().toList())
        assertEquals("Lani Kea", sent.getString("name"))
    }
}
