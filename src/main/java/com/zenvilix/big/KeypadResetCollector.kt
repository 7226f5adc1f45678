package com.zenvilix.big

import kotlinx.coroutines.flow.FlowCollector

/** Clears the dialed number and refreshes the keypad search when the flow emits 7. */
internal class KeypadResetCollector(private val activity: MainActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // An already empty number needs no reset, so the timer and search are left alone.
        if (value == 7 && activity.dialedNumber.isNotEmpty()) {
            activity.dialedNumber.setLength(0)
            // numberDisplay may not be set up yet
            val display = try { activity.numberDisplay } catch (e: UninitializedPropertyAccessException) { null }
            display?.text = ""
            activity.cancelClearTimer()
            activity.updateKeypadSearch()
        }
    }
}
