package com.zenvilix.big

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Keep header/footer content clear of the system status bar (top) and the
 * navigation bar (bottom) by padding `root` (the screen's full-size container),
 * with a 12dp inset on both sides. Bar heights come from the system dimens,
 * falling back to 26dp when they are not available.
 */
fun fitSystemBars(root: View) {
    val ctx = root.context
    val top = ctx.systemDimen("status_bar_height", 26)
    val bottom = ctx.systemDimen("navigation_bar_height", 26)
    // 12dp in pixels, e.g. 36px at density 3.
    val side = (12 * ctx.resources.displayMetrics.density).toInt()
    root.setPadding(side, top, side, bottom)
}

/** Like [fitSystemBars], but while the keyboard is open the bottom padding follows the IME height. */
fun fitSystemBarsWithKeyboard(root: View) {
    val ctx = root.context
    val top = ctx.systemDimen("status_bar_height", 26)
    val navBottom = ctx.systemDimen("navigation_bar_height", 26)
    val side = (12 * ctx.resources.displayMetrics.density).toInt()
    ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        // When the keyboard is closed its inset is 0, so the padding goes back to the navigation
        // bar height.
        v.setPadding(side, top, side, if (ime > 0) ime else navBottom)
        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
    // Apply once up front too, so the padding is right before the first insets
    // dispatch; the listener just keeps it updated.
    root.setPadding(side, top, side, navBottom)
}

private fun Context.systemDimen(name: String, fallbackDp: Int): Int {
    // getIdentifier returns 0 when the platform has no such dimen, which triggers the dp fallback.
    val id = resources.getIdentifier(name, "dimen", "android")
    return if (id > 0) resources.getDimensionPixelSize(id)
    else (fallbackDp * resources.displayMetrics.density).toInt()
}

/**
 * Draws behind the status bar/navigation bar and hides them. Sticky bars reveal
 * transiently when the user swipes from an edge, then auto-hide again.
 */
fun goImmersive(activity: Activity) {
    // With no window there is nothing to change.
    val window: Window = activity.window ?: return
    // Content now draws under the bars, so screens need their own padding, such as fitSystemBars.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    val ctrl = WindowCompat.getInsetsController(window, window.decorView)
    ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    ctrl.hide(WindowInsetsCompat.Type.systemBars())
}
