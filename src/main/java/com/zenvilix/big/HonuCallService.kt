/*
 * Acts as the app's in-call service: each call the system adds becomes the tracked call, published
 * through companion state flows that UI code reads and acted on through companion helpers such as
 * answer and hangup. One shared Call.Callback mirrors state changes into those flows, keeps a
 * single notification slot showing ringing, dialing, active or held status, and arms or cancels
 * the ring timeout. onCallAdded resets the per-call log fields and writes a start entry, and
 * onCallRemoved writes the end entry, may post a missed-call notice and clears all of it. Only the
 * most recently added call drives this state.
 */
package com.zenvilix.big

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.VideoProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class HonuCallService : InCallService() {

    companion object {
        /**
         * Held in the companion so it outlives any one service instance; set in onCallAdded and
         * cleared on disconnect states and on removal, so the companion helpers do nothing when no
         * call is tracked.
         */
        private val _currentCall = MutableStateFlow<Call?>(null)
        val currentCall: StateFlow<Call?> = _currentCall

        /**
         * Starts at STATE_NEW; after a removal it stays at STATE_DISCONNECTED until the next
         * onCallAdded overwrites it.
         */
        private val _callState = MutableStateFlow(Call.STATE_NEW)
        val callState: StateFlow<Int> = _callState

        // Tracks the active call's audio route (earpiece/speaker/bluetooth),
        // fed from the onCallAudioStateChanged override.
        private val _audioState = MutableStateFlow<CallAudioState?>(null)
        val audioState: StateFlow<CallAudioState?> = _audioState

        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "zenvilix_call"
        const val CHANNEL_ID_RINGING = "zenvilix_ringing"

        fun answer() {
            // Always answers audio-only; with no current call this does nothing.
            currentCall.value?.answer(VideoProfile.STATE_AUDIO_ONLY)
        }

        // Ringing incoming calls are rejected; all other calls are disconnected.
        fun hangup() {
            val call = currentCall.value ?: return
            // The reject call passes false and null, so no text reply is sent to the caller.
            if (call.state == Call.STATE_RINGING) call.reject(false, null) else call.disconnect()
        }

        // The tone plays until stopDtmf is called.
        fun sendDtmf(digit: Char) {
            currentCall.value?.playDtmfTone(digit)
        }

        fun stopDtmf() {
            currentCall.value?.stopDtmfTone()
        }

        // Switch audio route via the running service instance, if there is one.
        fun requestAudioRoute(route: Int) {
            // Does nothing while no service instance exists; route is one of the CallAudioState
            // route constants.
            instance?.setAudioRoute(route)
        }

        /**
         * Set in onCreate and cleared in onDestroy only when it still points at the instance being
         * destroyed, so an older instance cannot wipe a newer one's reference.
         */
        private var instance: HonuCallService? = null
    }

    private val ringTimeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Only the most recently scheduled runnable is kept, which is the one cancelRingTimeout
     * removes.
     */
    private var ringTimeoutRunnable: Runnable? = null

    // Call log tracking, reset per call in onCallAdded.
    private var logCallId: String? = null
    /**
     * Zero means the call has not reached ACTIVE yet; elapsedRealtime keeps the duration
     * unaffected by wall-clock changes.
     */
    private var logConnectedAt = 0L
    private var logEverAnswered = false

    // Last state before disconnecting; used to detect missed calls in onCallRemoved.
    private var lastStateBeforeRemoval = 0

    // The call that the state above belongs to, from onCallAdded until its onCallRemoved. A call
    // it replaced no longer touches that state, through its callback or its removal.
    private var trackedCall: Call? = null

    private val callCallback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            // Callbacks from a call that a later onCallAdded replaced are ignored.
            if (call !== trackedCall) return
            // Cache the last state before disconnecting so onCallRemoved can tell what state
            // the call ended from.
            if (state != Call.STATE_DISCONNECTED && state != Call.STATE_DISCONNECTING) {
                lastStateBeforeRemoval = state
            }

            // Read before the overwrite so an entry into ACTIVE can be told apart from a repeated
            // ACTIVE report.
            val previousState = _callState.value
            _callState.value = state

            // Capture connect timestamp for duration; mark that the call was answered.
            if (state == Call.STATE_ACTIVE && logConnectedAt == 0L) {
                // Only the first ACTIVE sets the timestamp, so the duration runs from first
                // connect: active at 10000 ms, then held and resumed, then removed at 70000 ms
                // gives 60 s.
                logConnectedAt = SystemClock.elapsedRealtime()
                logEverAnswered = true
            }

            // Ring-timeout: while ringing, a timer rejects the call once the configured ring
            // duration expires. Cancelled on any other state so an answered call isn't killed.
            if (state == Call.STATE_RINGING) {
                scheduleRingTimeout(call)
            } else {
                cancelRingTimeout()
            }

            // Report in-call on first transition to ACTIVE
            if (state == Call.STATE_ACTIVE && previousState != Call.STATE_ACTIVE) {
                // Fires whenever ACTIVE follows a different state, so resuming from HOLDING
                // reports again.
                CallEventReporter.reportInCall(this@HonuCallService, true)
            }

            // Every branch uses NOTIFICATION_ID, so each notification replaces the previous one;
            // states not listed leave the current notification as it is.
            when (state) {
                Call.STATE_ACTIVE -> postNotification("Call in progress — tap to return")
                Call.STATE_HOLDING -> postNotification("Call on hold — tap to return")
                Call.STATE_RINGING -> postRingingNotification(call)
                Call.STATE_DIALING,
                Call.STATE_CONNECTING -> postNotification("Calling… tap to return")
                Call.STATE_DISCONNECTED,
                Call.STATE_DISCONNECTING -> {
                    // The companion helpers stop acting on an ending call here, while trackedCall
                    // stays set until onCallRemoved.
                    _currentCall.value = null
                    cancelNotification()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        super.onDestroy()
        if (instance === this) instance = null
    }

    override fun onCallAudioStateChanged(state: CallAudioState) {
        super.onCallAudioStateChanged(state)
        // Published for whatever call is active, without the trackedCall filter.
        _audioState.value = state
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        // Replacing the tracked call makes the earlier call's callbacks and removal leave the
        // shared log, timeout and notification state alone.
        trackedCall = call
        _currentCall.value = call
        _callState.value = call.state

        val rawHandle = call.details?.handle?.schemeSpecificPart.orEmpty()
        val ts = System.currentTimeMillis()
        // Timestamp plus up to the last four digits of the handle: handle "+1 (555) 010-1234" at
        // ts 1700000000000 gives "1700000000000-1234"; a handle with no digits gives just the
        // timestamp and a dash.
        logCallId = "$ts-${rawHandle.filter { it.isDigit() }.takeLast(4)}"
        logConnectedAt = 0L
        logEverAnswered = false
        // Seeded from the initial state so a call removed without any state callback still
        // classifies; a call added while ringing counts as missed if it ends unanswered.
        lastStateBeforeRemoval = call.state
        // Direction is inferred from the state at add time: RINGING means incoming, anything else
        // such as DIALING or CONNECTING means outgoing.
        val logDirection = if (call.state == Call.STATE_RINGING) "in" else "out"
        // The contact match compares the last ten digits, so "+1 555 010 1234" and "5550101234"
        // match.
        val displayName = call.details?.callerDisplayName?.takeIf { it.isNotBlank() }
            ?: BigConfig.contacts(this)
                .firstOrNull { it.number.filter { c -> c.isDigit() }.takeLast(10) == rawHandle.filter { c -> c.isDigit() }.takeLast(10) }
                ?.label
        logCallId?.let { BigLogger.logCallStart(this, it, logDirection, rawHandle, displayName) }

        // Registered after the initial state is handled here, since the callback only reports
        // later changes.
        call.registerCallback(callCallback)
        createNotificationChannel()

        if (call.state == Call.STATE_RINGING) {
            scheduleRingTimeout(call)
            postRingingNotification(call)
        } else {
            postNotification("Call in progress — tap to return")
        }

        // Bring in-call screen to front
        val intent = Intent(this, InCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Started from a service, so FLAG_ACTIVITY_NEW_TASK is needed; SINGLE_TOP reuses the
        // activity if it is already on top.
        startActivity(intent)
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        // A replaced call is only unregistered, leaving the tracked call's log and notification
        // untouched.
        if (call !== trackedCall) { call.unregisterCallback(callCallback); return }
        trackedCall = null

        // Unanswered incoming: call was ringing when removed (caller hung up, ring-timeout,
        // decline, carrier cut). Do this before resetting _callState so it survives the set.
        if (_callState.value == Call.STATE_RINGING || lastStateBeforeRemoval == Call.STATE_RINGING) {
            val number = call.details?.handle?.schemeSpecificPart.orEmpty()
            val callerName = call.details?.callerDisplayName?.takeIf { it.isNotBlank() }
            NotificationHelper.postMissedCall(this, number, callerName)
        }

        // Call log: write the end entry
        logCallId?.let { id ->
            val durationSec = if (logConnectedAt == 0L) 0
                else ((SystemClock.elapsedRealtime() - logConnectedAt) / 1000).toInt()
            // Answered takes precedence: a call that rang, was answered and then hung up logs
            // "answered", never "missed".
            val result = when {
                logEverAnswered -> "answered"
                lastStateBeforeRemoval == Call.STATE_RINGING -> "missed"
                else -> "ended"
            }
            BigLogger.logCallEnd(this, id, durationSec, logEverAnswered, result)
        }
        // Cleared so nothing further is logged against this call id.
        logCallId = null

        call.unregisterCallback(callCallback)
        cancelRingTimeout()
        _currentCall.value = null
        // Left at DISCONNECTED rather than NEW until the next call is added.
        _callState.value = Call.STATE_DISCONNECTED
        cancelNotification()
        // Reported on every removal of the tracked call, including one that never became active.
        CallEventReporter.reportInCall(this, false)
    }

    private fun scheduleRingTimeout(call: Call) {
        // Cancelling first keeps at most one timer pending.
        cancelRingTimeout()
        val prefs = getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
        // A missing or non-positive setting disables the timeout.
        val timeoutSec = prefs.getInt("ring_duration", 0)
        if (timeoutSec <= 0) return
        // DND-exempt numbers are never auto-rejected.
        val rawNumber = call.details?.handle?.schemeSpecificPart
            ?.replace(Regex("[^0-9]"), "")?.takeLast(10) ?: ""
        val exemptNumbers = prefs.getStringSet("dnd_exempt_numbers", emptySet()) ?: emptySet()
        if (rawNumber.isNotEmpty() && exemptNumbers.any { it.takeLast(10) == rawNumber }) return
        val runnable = Runnable {
            // Rechecked when the timer fires, since the call may have left RINGING after the timer
            // was posted.
            if (call.state == Call.STATE_RINGING) {
                CallEventReporter.reportRingTimeout(this, rawNumber)
                call.reject(false, null)
            }
        }
        ringTimeoutRunnable = runnable
        // Seconds to milliseconds as Long: 30 becomes 30000 ms.
        ringTimeoutHandler.postDelayed(runnable, timeoutSec * 1000L)
    }

    private fun cancelRingTimeout() {
        ringTimeoutRunnable?.let { ringTimeoutHandler.removeCallbacks(it) }
        ringTimeoutRunnable = null
    }

    private fun createNotificationChannel() {
        // Low importance keeps the ongoing-call notice quiet, while the ringing channel uses high
        // importance for a heads-up and full-screen alert.
        val callChannel = NotificationChannel(
            CHANNEL_ID,
            "Active Call",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Shows while a call is in progress"
            setShowBadge(false)
        }
        val ringingChannel = NotificationChannel(
            CHANNEL_ID_RINGING,
            "Incoming Calls",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Full-screen alert for an incoming call"
            setShowBadge(false)
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(callChannel)
        nm.createNotificationChannel(ringingChannel)
    }

    private fun postRingingNotification(call: Call) {
        // Falls back to the raw number when no caller name is available.
        val callerLabel = call.details?.handle?.schemeSpecificPart ?: "Unknown"
        val callerName = call.details?.callerDisplayName?.takeIf { it.isNotBlank() } ?: callerLabel

        val fullScreenIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, InCallActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // CallStyle requires API 31; older versions get a plain notification with Decline and
        // Answer actions.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val person = Person.Builder().setName(callerName).build()
            // Request codes 2 and 1 give the decline and answer broadcasts separate pending
            // intents.
            val declineIntent = PendingIntent.getBroadcast(
                this, 2,
                Intent(this, CallActionReceiver::class.java).apply { action = CallActionReceiver.ACTION_DECLINE },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val answerIntent = PendingIntent.getBroadcast(
                this, 1,
                Intent(this, CallActionReceiver::class.java).apply { action = CallActionReceiver.ACTION_ANSWER },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            Notification.Builder(this, CHANNEL_ID_RINGING)
                .setStyle(Notification.CallStyle.forIncomingCall(person, declineIntent, answerIntent))
                .setSmallIcon(R.mipmap.ic_launcher)
        } else {
            val declineIntent = PendingIntent.getBroadcast(
                this, 2,
                Intent(this, CallActionReceiver::class.java).apply { action = CallActionReceiver.ACTION_DECLINE },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val answerIntent = PendingIntent.getBroadcast(
                this, 1,
                Intent(this, CallActionReceiver::class.java).apply { action = CallActionReceiver.ACTION_ANSWER },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            Notification.Builder(this, CHANNEL_ID_RINGING)
                .setContentTitle(callerName)
                .setContentText("Incoming call")
                .setSmallIcon(R.mipmap.ic_launcher)
                .addAction(Notification.Action.Builder(null, "Decline", declineIntent).build())
                .addAction(Notification.Action.Builder(null, "Answer", answerIntent).build())
        }

        // The full-screen intent can launch InCallActivity directly while the device is locked or
        // idle, and ongoing keeps the notice from being swiped away.
        val notification = builder
            .setCategory(Notification.CATEGORY_CALL)
            .setFullScreenIntent(fullScreenIntent, true)
            .setContentIntent(fullScreenIntent)
            .setOngoing(true).setVisibility(Notification.VISIBILITY_PUBLIC)
            .build()

        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification)
    }

    /**
     * Posting under the shared ID turns the ringing notice into the in-call notice once the call
     * moves on.
     */
    private fun postNotification(text: String) {
        val tapIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, InCallActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                    // REORDER_TO_FRONT brings an existing InCallActivity forward instead of
                    // stacking a new one.
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("ZenviLix")
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(tapIntent)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .build()

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, notification)
    }

    private fun cancelNotification() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // One cancel removes whichever of the two notification kinds is showing.
        nm.cancel(NOTIFICATION_ID)
    }
}
