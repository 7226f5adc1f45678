package com.zenvilix.big

import android.content.Context
import java.io.File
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
import org.robolectric.shadows.ShadowLog
import stubs.BlockerTokenProvider
import stubs.StubServer

/** The plumbing every job rests on: BigApi, BigLog, CrashReporter, TokenSync and SnapshotStore. */
@RunWith(RobolectricTestRunner::class)
class InfraTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before fun server() { StubServer.start(); StubServer.reset() }

    @Test fun apiAddsDeviceHashLogsRequestsAndLocalOnlyAllowsOnlyAdminAuth() {
        val body = JSONObject().put("phone", "8085550123").put("kind", "test")
        assertEquals(true, BigApi.post("/big/alert", body)?.optBoolean("success"))
        assertEquals(BigApi.deviceHash, StubServer.alerts.single().getString("device_hash"))
        assertTrue(BigApi.deviceHash.isNotEmpty())
        assertTrue(BigLog.read(app).contains("POST /big/alert -> HTTP 200"))
        // An error status still comes back as the server's JSON.
        assertEquals(false, BigApi.post("/big/config_push", JSONObject().put("config", JSONObject()))?.optBoolean("success"))

        BigApi.localOnly = true
        StubServer.requests.clear()
        assertNull(BigApi.post("/big/alert", JSONObject()))
        assertNull(BigApi.get("/big/version"))
        assertNull(BigApi.post("/big/admin_auth?x=1", JSONObject()))
        assertEquals(true, BigApi.post("/big/admin_auth", JSONObject().put("email", "a@b.c").put("pin", "1234"))?.optBoolean("success"))
        assertEquals(listOf("POST /big/admin_auth"), StubServer.requests.toList())
        BigApi.localOnly = false
    }

    @Test fun logRollsPast256KiBAndUploadsOnlyWithAPhone() {
        val f = File(app.filesDir, "zenvilix_big_events.log")
        f.writeText("x".repeat(300_000))
        BigLog.log(app, "t", "after")
        assertTrue(f.readText().startsWith("...(rolled)..."))
        assertTrue(f.length() in 131_072L..140_000L)

        BigLog.upload(app, "test")
        idleUntil { ShadowLog.getLogsForTag("BigLog").any { it.msg == "upload skipped: no phone yet" } }
        assertTrue(StubServer.logs.isEmpty())

        BigConfig.setPhone(app, "8085550123")
        BigLog.upload(app, "test", requestId = "rq7")
        idleUntil { StubServer.logs.isNotEmpty() }
        val sent = StubServer.logs.single()
        assertEquals("rq7", sent.getString("request_id"))
        assertEquals("8085550123", sent.getString("phone"))
        assertTrue(sent.getString("log").contains("uploading log (test rid=rq7)"))
    }

    @Test fun crashIsWrittenWithBreadcrumbsAndClearedOnlyAfterA2xxUpload() {
        CrashReporter.log("crumb", "before the crash")
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        val report = CrashReporter.readPending(app)
        assertTrue(report.contains("===== CRASH") && report.contains("boom"))
        assertTrue(report.contains("BREADCRUMBS") && report.contains("[crumb] before the crash"))

        val prefs = app.getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
        prefs.edit().putString("token", "stale").commit()
        CrashReporter.uploadPending(app)
        idleUntil { "POST /log_upload" in StubServer.requests }
        Thread.sleep(200)
        assertTrue(CrashReporter.hasPending(app))

        StubServer.blockerTokens += "good"
        prefs.edit().putString("token", "good").commit()
        CrashReporter.uploadPending(app)
        idleUntil { !CrashReporter.hasPending(app) }
        assertTrue(StubServer.crashReports.single().startsWith("[DIALER]\n") && StubServer.crashReports.single().contains("boom"))
    }

    @Test fun tokenSyncStoresTheBlockerLoginAndExplainsAMissingProvider() {
        assertTrue(TokenSync.trySyncVerbose(app).exceptionOrNull()!!.message!!.contains("blocker app not installed"))
        assertNull(TokenSync.trySync(app))

        Robolectric.setupContentProvider(BlockerTokenProvider::class.java, BlockerTokenProvider.AUTHORITY)
        BlockerTokenProvider.login = null
        assertTrue(TokenSync.trySyncVerbose(app).exceptionOrNull()!!.message!!.contains("returned no token"))
        BlockerTokenProvider.login = BlockerTokenProvider.Login("tok-1", "kai@example.com", "family")
        assertEquals("tok-1", TokenSync.trySync(app))
        val prefs = app.getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
        assertEquals(listOf("tok-1", "kai@example.com", "family"), listOf("token", "email", "tier").map { prefs.getString(it, null) })
        BlockerTokenProvider.login = null
    }

    @Test fun snapshotsRoundTripAndACorruptFileLoadsEmpty() {
        SnapshotStore.saveObjects(app, SnapshotStore.KEY_WHITELIST, listOf(JSONObject().put("n", 1)))
        assertEquals(1, SnapshotStore.loadObjects(app, SnapshotStore.KEY_WHITELIST).single().getInt("n"))
        SnapshotStore.savePairs(app, SnapshotStore.KEY_SMS_THREADS, listOf("a" to "b"))
        assertEquals(listOf("a" to "b"), SnapshotStore.loadPairs(app, SnapshotStore.KEY_SMS_THREADS))
        File(app.filesDir, "snapshot_contacts.json").writeText("{not json")
        assertTrue(SnapshotStore.loadObjects(app, SnapshotStore.KEY_CONTACTS).isEmpty())
        SnapshotStore.setSyncedAt(app, SnapshotStore.KEY_WHITELIST, 42L)
        SnapshotStore.clear(app, SnapshotStore.KEY_WHITELIST)
        assertEquals(0L, SnapshotStore.syncedAt(app, SnapshotStore.KEY_WHITELIST))
        assertTrue(SnapshotStore.loadObjects(app, SnapshotStore.KEY_WHITELIST).isEmpty())
        assertFalse(File(app.filesDir, "snapshot_whitelist.json").exists())
    }
}
