package com.zenvilix.big

import android.telecom.Call
import kotlinx.coroutines.flow.FlowCollector

/** Clears the dialed number and refreshes the keypad search when the call state turns DISCONNECTED. */
internal class KeypadResetCollector(private val activity: MainActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // An already empty number needs no reset, so the timer and search are left alone.
        if (value == Call.STATE_DISCONNECTED && activity.dialedNumber.isNotEmpty()) {
            activity.dialedNumber.setLength(0)
            // numberDisplay may not be set up yet
            val display = try { activity.numberDisplay } catch (e: UninitializedPropertyAccessException) { null }
            display?.text = ""
            activity.cancelClearTimer()
            activity.updateKeypadSearch()
        }
    }
}
