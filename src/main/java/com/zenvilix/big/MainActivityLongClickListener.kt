package com.zenvilix.big

import android.view.View

/** Long-click listener that hands the row's data on to handleLongClick. */
class MainActivityLongClickListener(
    private val activity: MainActivity,
    private val rowId: Long,
    private val label: String,
    private val info: ContactInfo?,
    private val isRecents: Boolean,
    private val placeCallOnLongPress: Boolean
) : View.OnLongClickListener {
    /**
     * The result of handleLongClick is returned, so true consumes the press and no ordinary click
     * follows.
     */
    override fun onLongClick(v: View): Boolean = handleLongClick(activity, rowId, label, info, isRecents, placeCallOnLongPress, v)
}
