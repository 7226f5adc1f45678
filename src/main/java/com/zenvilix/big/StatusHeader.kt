/*
 * Builds the status header row: a centered column with the clock, date and app version, plus a
 * drawn battery gauge on the end side. The private refresh function fills the clock, date and
 * gauge from the current time and the sticky battery broadcast. It runs once while the view is
 * built, and then a main-looper Handler runs it every 20 seconds. The attach listener starts that
 * repeating tick only while the row is on a window and stops it on detach.
 */
package com.zenvilix.big

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.BatteryManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Both helpers go through ScreenScale, so every size in this header follows that scaling rather
 * than raw density.
 */
private fun Context.dp(value: Int): Int = ScreenScale.px(this, value)
private fun Context.sp(value: Float): Float = ScreenScale.sp(this, value)

/** Status header row: large clock, date and app version centered, battery gauge at the end. */
fun statusHeader(ctx: Context): View {
    val ink = ContextCompat.getColor(ctx, R.color.big_ink)
    val soft = ContextCompat.getColor(ctx, R.color.big_ink_soft)

    // Clock — large, high-contrast.
    val clock = TextView(ctx).apply {
        setTextColor(ink)
        textSize = ctx.sp(34f)
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER
    }
    // Date — secondary soft ink, sits under the clock. It is updated in the same
    // 20s tick as the clock.
    val date = TextView(ctx).apply {
        setTextColor(soft)
        textSize = ctx.sp(14f)
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER
        setPadding(0, ctx.dp(2), 0, 0)
    }
    // Battery body: an outlined bar with a fill bar inside and the % centered in it.
    val bodyW = ctx.dp(46); val bodyH = ctx.dp(22)
    // The fill starts at zero width, and refresh sets its real width. Its params must stay
    // FrameLayout.LayoutParams, because refresh casts them to that type.
    val fill = View(ctx).apply { layoutParams = FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT) }
    val pctTxt = TextView(ctx).apply {
        setTextColor(ink); textSize = ctx.sp(11.5f); setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER; layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    val body = FrameLayout(ctx).apply {
        background = GradientDrawable().apply { cornerRadius = ctx.dp(4).toFloat(); setColor(Color.TRANSPARENT); setStroke(ctx.dp(2), ink) }
        // This clips the fill to the body's rounded outline, so the colored bar does not poke past
        // the corners.
        clipToOutline = true
        layoutParams = LinearLayout.LayoutParams(bodyW, bodyH)
        addView(fill); addView(pctTxt)
    }

    val battBox = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        addView(body)
        // This small rounded bar just after the body draws the battery's terminal nub.
        addView(View(ctx).apply {
            background = GradientDrawable().apply { cornerRadius = ctx.dp(1).toFloat(); setColor(ink) }
            layoutParams = LinearLayout.LayoutParams(ctx.dp(3), ctx.dp(9)).apply { marginStart = ctx.dp(1) }
        })
    }
    val currentVersionText = TextView(ctx).apply {
        // If the package lookup fails, the version line is left empty instead of failing the whole
        // header.
        text = runCatching {
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            "v${info.versionName}  \u00b7  build ${info.versionCode}"
        }.getOrNull() ?: ""
        setTextColor(soft)
        textSize = ctx.sp(12.5f)
        gravity = Gravity.CENTER
        setPadding(0, ctx.dp(2), 0, 0)
    }
    val clockCol = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(clock)
        addView(date)
        addView(currentVersionText)
    }

    // This first refresh fills in real values before the first tick, so the header never shows
    // blank text at the start.
    refresh(clock, date, ctx, pctTxt, fill, bodyW, ink)

    // Tick every 20s, but only while the header is attached to a window.
    val h = android.os.Handler(android.os.Looper.getMainLooper())
    val tick = object : Runnable {
        // Each run posts itself again, so the chain keeps going until removeCallbacks stops it.
        override fun run() { refresh(clock, date, ctx, pctTxt, fill, bodyW, ink); h.postDelayed(this, 20_000L) }
    }

    // Clock block centered between two equal-weight sides; the battery sits at the end.
    val root = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(ctx.dp(14), ctx.dp(6), ctx.dp(14), ctx.dp(2))
        // The spacer and battBox both take weight 1, so they share the free width equally and
        // clockCol stays centered in the row.
        addView(View(ctx), LinearLayout.LayoutParams(0, ctx.dp(1), 1f))
        addView(clockCol)
        addView(battBox, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        // Removing the tick before posting it means that attaching again never starts a second
        // chain running alongside the first.
        override fun onViewAttachedToWindow(v: View) { h.removeCallbacks(tick); h.post(tick) }
        override fun onViewDetachedFromWindow(v: View) { h.removeCallbacks(tick) }
    })
    return root
}

private fun refresh(clock: TextView, date: TextView, ctx: Context, pctTxt: TextView, fill: View, bodyW: Int, ink: Int) {
    try {
        val now = java.util.Date()
        clock.text = java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault()).format(now)
        // Full day-of-week and month name, e.g. "Tuesday, May 6".
        date.text = java.text.SimpleDateFormat("EEEE, MMMM d", java.util.Locale.getDefault()).format(now)
        // Passing a null receiver only reads the sticky battery intent and registers nothing. It
        // can return null, and then the level and scale both fall back to -1.
        val battery = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // For example, level 45 with scale 100 gives 45. A missing or zero scale gives -1, which
        // clears the text and leaves the gauge as it was.
        val pct = if (level >= 0 && scale > 0) level * 100 / scale else -1
        pctTxt.text = if (pct < 0) "" else "$pct%"
        if (pct >= 0) {
            val c = when { pct <= 20 -> ContextCompat.getColor(ctx, R.color.big_hangup_red)
                           pct <= 50 -> ContextCompat.getColor(ctx, R.color.big_amber)
                           else -> ContextCompat.getColor(ctx, R.color.big_call_green) }
            fill.setBackgroundColor(c)
            val pad = ctx.dp(4)  // inside the body's 2dp stroke + small inset
            // The math uses whole pixels. At 50% the bar is half of the body width minus the 4dp
            // pad. Any level above 0 is raised to at least 3dp so it stays visible, and 0% gives
            // an empty bar.
            val w = ((bodyW - pad) * pct / 100).coerceAtLeast(if (pct > 0) ctx.dp(3) else 0)
            fill.layoutParams = (fill.layoutParams as FrameLayout.LayoutParams).apply { width = w; gravity = Gravity.START or Gravity.CENTER_VERTICAL }
            fill.requestLayout()
            // Above 55% the fill reaches under the centered text, so the text turns white to stay
            // readable on the color.
            pctTxt.setTextColor(if (pct > 55) Color.WHITE else ink)
        }
    } catch (e: Exception) {}
}
