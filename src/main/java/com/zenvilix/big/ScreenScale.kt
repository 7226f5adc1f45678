package com.zenvilix.big

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

/**
 * Sizes scaled to the screen's width: a layout drawn for a 360dp-wide phone grows on wider
 * screens and shrinks a little on narrow ones, so the big buttons keep their proportions.
 */
object ScreenScale {
    private const val DESIGN_WIDTH_DP = 360f

    private fun factor(c: Context): Float {
        val m = c.resources.displayMetrics
        return (m.widthPixels / m.density / DESIGN_WIDTH_DP).coerceIn(0.8f, 1.6f)
    }

    /** [dp] in pixels, scaled to the screen's width. */
    fun px(c: Context, dp: Int): Int = (dp * c.resources.displayMetrics.density * factor(c)).roundToInt()

    /** A text size in sp, scaled to the screen's width. */
    fun sp(c: Context, sp: Float): Float = sp * factor(c)
}

/** The logo and the app's name on paper; the logo fades in over the first third of [ms]. */
fun splashView(c: Context, ms: Long): View = LinearLayout(c).apply {
    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
    setBackgroundColor(ContextCompat.getColor(c, R.color.big_paper))
    val logo = ImageView(c).apply { setImageResource(R.mipmap.ic_launcher_round); alpha = 0f }
    addView(logo, LinearLayout.LayoutParams(ScreenScale.px(c, 120), ScreenScale.px(c, 120)))
    addView(TextView(c).apply {
        text = "honuBIGfon"; setTextColor(ContextCompat.getColor(c, R.color.big_ink))
        textSize = ScreenScale.sp(c, 30f); setTypeface(typeface, Typeface.BOLD)
        setPadding(0, ScreenScale.px(c, 18), 0, 0)
    })
    logo.animate().alpha(1f).setDuration(ms / 3).start()
}

/**
 * The largest round key for a [cols] x [rows] grid, each key with [gap] on every side, that fits
 * the screen's width and the height [budget]; never smaller than [min].
 */
fun roundKeySize(c: Context, cols: Int, rows: Int, min: Int, gap: Int, budget: Int): Int {
    val byWidth = c.resources.displayMetrics.widthPixels / cols - 2 * gap
    val byHeight = budget / rows - 2 * gap
    return minOf(byWidth, byHeight).coerceAtLeast(min)
}
