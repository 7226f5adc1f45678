/*
 * Turns the two notification button broadcasts into call-service calls: the answer action answers
 * the call and the decline action hangs it up.
 */
package com.zenvilix.big

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Notification action buttons -> the call service. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action, including a null one, matches no branch and the broadcast is ignored.
        when (intent.action) {
            ACTION_ANSWER -> HonuCallService.answer()
            ACTION_DECLINE -> HonuCallService.hangup()
        }
    }

    companion object {
        const val ACTION_ANSWER = "com.zenvilix.big.ACTION_ANSWER"
        const val ACTION_DECLINE = "com.zenvilix.big.ACTION_DECLINE"
    }
}
