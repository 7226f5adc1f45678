/*
 * Forwards each click to handleClick with the captured state. The counter is a Ref.IntRef, so any
 * change made through it is seen by every holder of that Ref.
 */
package com.zenvilix.big

import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import kotlin.jvm.internal.Ref

/** Click listener that hands its captured state on to handleClick. */
class MainActivityClickListener(
    private val counter: Ref.IntRef,
    private val activity: MainActivity,
    private val button: RadioButton,
    private val text: EditText,
    private val preferences: SharedPreferences
) : View.OnClickListener {
    override fun onClick(v: View) = handleClick(counter, activity, button, text, preferences, v)
}
