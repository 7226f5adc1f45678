/*
 * Orders SMS messages newest first by comparing o2's date against o1's.
 */
package com.zenvilix.big

class SmsDateDescendingComparator : Comparator<MainActivity.SmsMsg> { override fun compare(o1: MainActivity.SmsMsg, o2: MainActivity.SmsMsg) = o2.date.compareTo(o1.date) }
