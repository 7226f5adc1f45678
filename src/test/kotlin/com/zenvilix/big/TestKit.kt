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
import androidx.appcompat.app.AlertDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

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

/** The dialog shown last, and typing into its EditText with [hint]. */
fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
fun android.app.Dialog.type(hint: String, value: String) {
    window!!.decorView.tree().filterIsInstance<EditText>().first { it.hint?.toString() == hint }.setText(value)
}

fun Activity.screenshot(path: String) {
    val v = window.decorView
    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
    v.draw(Canvas(bmp))
    File(path).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/**
 * Stands in for Telecom around one call: builds the Call that HonuCallService is handed, and
 * records what the app asks of it (answer, reject, tones...), moving the call on as Telecom would.
 */
class Telecom(number: String, state: Int, name: String? = null) {
    val asked = mutableListOf<String>()
    val call: android.telecom.Call

    init {
        val adapter = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(com.android.internal.telecom.IInCallAdapter::class.java)) { proxy, m, args ->
            when (m.name) {
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.get(0)
                "toString" -> "Telecom"
                else -> {
                    asked += m.name + (args?.drop(1)?.takeIf { it.isNotEmpty() }?.joinToString(",", ":") ?: "")
                    when (m.name) {
                        "answerCall" -> state(android.telecom.Call.STATE_ACTIVE)
                        "rejectCall", "disconnectCall" -> state(android.telecom.Call.STATE_DISCONNECTED)
                    }
                    null
                }
            }
        } as com.android.internal.telecom.IInCallAdapter
        call = org.robolectric.util.ReflectionHelpers.callConstructor(android.telecom.Call::class.java,
            from(android.telecom.Phone::class.java, null), from(String::class.java, "call-1"),
            from(android.telecom.InCallAdapter::class.java, android.telecom.InCallAdapter(adapter)),
            from(String::class.java, "com.zenvilix.big"), from(Int::class.javaPrimitiveType, 34))
        shadowOf(call).setDetails(android.telecom.Call.Details.createFromParcelableCall(
            android.telecom.ParcelableCall.ParcelableCallBuilder().setId("call-1").setState(state)
                .setHandle(android.net.Uri.fromParts("tel", number, null)).setCallerDisplayName(name)
                .setCannedSmsResponses(emptyList()).setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
                .createParcelableCall()))
        shadowOf(call).setState(state)
    }

    fun state(s: Int) { shadowOf(call).setState(s); shadowOf(call).triggerStateChanged(s) }
}

/** What a content provider would answer, for Robolectric's content-resolver shadow. */
fun rows(vararg columns: String, data: List<Array<Any?>>) =
    org.robolectric.fakes.RoboCursor().apply { setColumnNames(columns.toList()); setResults(data.toTypedArray()) }
