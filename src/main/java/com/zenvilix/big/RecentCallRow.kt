package com.zenvilix.big

/** One row of the call log, as far as the recents page cares about it. */
data class RecentCallRow(val num: String, val name: String?, val type: Int, val date: Long)
