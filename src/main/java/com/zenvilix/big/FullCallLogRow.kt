package com.zenvilix.big

/** One call log row: number, cached name, call type and date. */
data class FullCallLogRow(val num: String, val name: String?, val type: Int, val date: Long)
