package com.zenvilix.big

/** Breaks ties of the base comparator by putting threads with unread inbox messages first. */
class ThenByUnreadComparator(private val base: Comparator<MainActivity.ThreadRowData>) : Comparator<MainActivity.ThreadRowData> {
    override fun compare(a: MainActivity.ThreadRowData, b: MainActivity.ThreadRowData): Int {
        val primary = base.compare(a, b)
        if (primary != 0) return primary
        val unreadA = a.msgs.any { it.unread }
        val unreadB = b.msgs.any { it.unread }
        // Swapped so true sorts before false: a thread with an unread inbox message comes first.
        return unreadB.compareTo(unreadA)
    }
}
