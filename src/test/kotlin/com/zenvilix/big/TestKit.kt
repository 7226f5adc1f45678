package com.zenvilix.big

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Test helpers: waiting for background work, and finding views by what they show. */

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [cond] holds, while background threads do their part. */
fun idleUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

fun View.tree(): List<View> = if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).tree() } else listOf(this)

fun View.texts(): List<String> = tree().filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }
fun Activity.texts(): List<String> = window.decorView.texts()

fun View.find(text: String): TextView = tree().filterIsInstance<TextView>()
    .firstOrNull { it.isShown && it.text.toString().removeSuffix("✓").trim().equals(text, ignoreCase = true) } ?: error("no view shows \"$text\" in ${texts()}")
fun Activity.find(text: String): TextView = window.decorView.find(text)

fun Activity.tap(text: String) { find(text).performClick(); idle() }

/** Types into the EditText with [hint]; [nth] picks among fields with the same hint. */
fun Activity.type(hint: String, value: String, nth: Int = 0) {
    window.decorView.tree().filterIsInstance<EditText>().filter { it.isShown && it.hint?.toString() == hint }[nth].setText(value)
}

fun Activity.screenshot(path: String) {
    val v = window.decorView
    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
    v.draw(Canvas(bmp))
    File(path).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
