package com.zenvilix.big

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.CallScreeningService
import android.telecom.ParcelableCall
import android.view.MotionEvent
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

/** Calls as Telecom runs them: HonuCallService, its notifications and receiver, InCallActivity, and call screening. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        StubServer.start(); StubServer.reset()
        StubServer.blockerTokens += "tok"
        app.getSharedPreferences("zenvilix", Context.MODE_PRIVATE).edit().putString("token", "tok").commit()
        BigConfig.setPhone(app, "8085550123")
    }

    /** A call handed to HonuCallService as Telecom would, and the in-call screen it starts. */
    private fun ring(t: Telecom): Pair<HonuCallService, InCallActivity> {
        val service = Robolectric.buildService(HonuCallService::class.java).create().get()
        service.onCallAdded(t.call)
        val screen = Robolectric.buildActivity(InCallActivity::class.java, shadowOf(service).nextStartedActivity).setup().get()
        return service to screen
    }

    private fun InCallActivity.touch(text: String) {
        val v = find(text)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1f, 1f, 0))
    }

    @Test fun anIncomingCallRingsIsAnsweredFromTheNotificationAndHungUpOnTheScreen() {
        BigConfig.setDefaultRoute(app, BigConfig.AudioRoute.SPEAKER)
        val t = Telecom("8085550177", Call.STATE_RINGING, "Lani")
        val (service, screen) = ring(t)
        assertTrue(screen.texts().containsAll(listOf("Lani", "Incoming call", "Answer", "Decline")))
        val ringing = notifications.getNotification(HonuCallService.NOTIFICATION_ID)
        assertEquals(Notification.CATEGORY_CALL, ringing.category)
        ringing.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!.send(); idle()

        assertEquals("answerCall", t.asked.first().substringBefore(":"))
        assertTrue("Connected" in screen.texts())
        assertEquals(CallAudioState.ROUTE_SPEAKER, service.callAudioState.route)
        assertEquals("Call in progress — tap to return",
            notifications.getNotification(HonuCallService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT))
        idleUntil { StubServer.callEvents.contains("type=phone_state&in_call=1") }

        service.onCallAudioStateChanged(CallAudioState(false, CallAudioState.ROUTE_SPEAKER, 15)); idle()
        screen.tap("Speaker")
        assertEquals(CallAudioState.ROUTE_WIRED_OR_EARPIECE, service.callAudioState.route)
        screen.tap("Keypad"); screen.touch("5")
        assertEquals(listOf("playDtmfTone:5", "stopDtmfTone"), t.asked.filter { "Dtmf" in it })

        screen.tap("Hang up")
        assertEquals("disconnectCall", t.asked.last())
        service.onCallRemoved(t.call); idle()
        assertTrue(screen.isFinishing)
        assertTrue(notifications.allNotifications.isEmpty())
        idleUntil { StubServer.callEvents.contains("type=phone_state&in_call=0") && StubServer.callLog.size == 2 }
        val (start, end) = StubServer.callLog.sortedBy { it.getString("event") != "start" }
        assertEquals(listOf("in", "8085550177", "Lani"), listOf("direction", "number", "name").map { start.getString(it) })
        assertEquals("answered", end.getString("result"))
        assertTrue(BigLog.read(app).contains("[call] end"))
    }

    @Test fun aCallDeclinedWhileRingingPostsAMissedCallThatOpensRecents() {
        val t = Telecom("8085550177", Call.STATE_RINGING)
        val (service, screen) = ring(t)
        screen.tap("Decline")
        assertEquals("rejectCall", t.asked.single().substringBefore(":"))
        service.onCallRemoved(t.call); idle()
        val missed = notifications.allNotifications.single()
        assertEquals("Missed call", missed.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("8085550177", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val opens = shadowOf(missed.contentIntent!!).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component?.className)
        assertEquals(Page.RECENTS.name, opens.getStringExtra(MainActivity.EXTRA_PAGE))
        idleUntil { StubServer.callLog.size == 2 && StubServer.callEvents.size == 1 }
        assertEquals("missed", StubServer.callLog.single { it.getString("event") == "end" }.getString("result"))
    }

    @Test fun theRingTimeoutSparesExemptNumbersAndIsOffWhenUnset() {
        val prefs = app.getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
        val unset = Telecom("8085550177", Call.STATE_RINGING)
        ring(unset).first.let { ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES); it.onCallRemoved(unset.call) }
        assertTrue(unset.asked.isEmpty())

        prefs.edit().putInt("ring_duration", 10).putStringSet("dnd_exempt_numbers", setOf("8085550100")).commit()
        val exempt = Telecom("+1 808-555-0100", Call.STATE_RINGING)
        ring(exempt).first.let { ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES); it.onCallRemoved(exempt.call) }
        assertTrue(exempt.asked.isEmpty())
        // Both calls' history and events land here, not in the next test.
        idleUntil { StubServer.callLog.size == 4 && StubServer.callEvents.size == 2 }
    }

    @Test fun hangingUpTheActiveCallWhileASecondRingsLeavesTheRingingCallAlone() {
        app.getSharedPreferences("zenvilix", Context.MODE_PRIVATE).edit().putInt("ring_duration", 10).commit()
        val active = Telecom("8085550111", Call.STATE_ACTIVE)
        val (service, screen) = ring(active)
        val waiting = Telecom("8085550177", Call.STATE_RINGING)
        service.onCallAdded(waiting.call)
        active.state(Call.STATE_DISCONNECTED); service.onCallRemoved(active.call); idle()
        assertFalse(screen.isFinishing)
        assertEquals(listOf(HonuCallService.CHANNEL_ID_RINGING), notifications.allNotifications.map { it.channelId })
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
        assertEquals("rejectCall", waiting.asked.single().substringBefore(":"))
        service.onCallRemoved(waiting.call); idle()
        assertEquals("8085550177", notifications.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        idleUntil { StubServer.callLog.size == 3 && StubServer.callEvents.size == 2 }
        assertTrue(StubServer.callLog.single { it.getString("event") == "end" }.getString("call_id").endsWith("-0177"))
    }

    private fun screen(number: String?): CallScreeningService.CallResponse {
        val service = Robolectric.buildService(HonuScreeningService::class.java).create().get()
        service.onScreenCall(Call.Details.createFromParcelableCall(ParcelableCall.ParcelableCallBuilder().setId("s")
            .setHandle(number?.let { Uri.fromParts("tel", it, null) }).setCannedSmsResponses(emptyList())
            .setChildCallIds(emptyList()).setConferenceableCallIds(emptyList()).createParcelableCall()))
        idleUntil { shadowOf(service).lastRespondToCallInput.isPresent }
        return shadowOf(service).lastRespondToCallInput.get().callResponse
    }

    @Test fun screeningRejectsNoCallerIdAndBlockedOrUnknownNumbersAndAllowsTheRest() {
        val prefs = app.getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
        assertTrue(screen(null).rejectCall)
        prefs.edit().remove("token").commit()
        assertFalse(screen("+18085550101").disallowCall)

        prefs.edit().putString("token", "tok").commit()
        StubServer.numberStatus["8085550101"] = "B"
        StubServer.numberStatus["8085550102"] = "W"
        val blocked = screen("+18085550101")
        assertTrue(blocked.rejectCall && blocked.skipCallLog && blocked.skipNotification)
        val unknown = screen("8085550103")
        assertTrue(unknown.rejectCall && !unknown.skipCallLog)
        assertFalse(screen("8085550102").disallowCall)
        prefs.edit().putString("token", "revoked").commit()
        assertFalse(screen("8085550101").disallowCall)
    }
}
