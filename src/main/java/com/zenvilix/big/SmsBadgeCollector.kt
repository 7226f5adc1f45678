package com.zenvilix.big

import kotlinx.coroutines.flow.FlowCollector

/** Updates the SMS badge, and reloads the SMS page if it's showing, whenever the flow emits a positive value. */
internal class SmsBadgeCollector(private val activity: MainActivity) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Zero and negative values get no badge update and no reload.
        if (value <= 0L) return
        activity.updateSmsBadge()
        if (activity.currentPage == Page.SMS) activity.loadSmsMessages()
    }
}
