package com.zenvilix.big

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/**
 * Give a text field focus AND raise the IME in one step. The explicit SHOW_IMPLICIT request is
 * posted so it runs after the field has been laid out.
 */
fun EditText.focusAndShowKeyboard() {
    requestFocus()
    // Posting delays the request until after the current layout pass, once the field is in its
    // window.
    post {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
}

/**
 * Programmatically dismiss the keyboard for this field; focus is left unchanged. Counterpart to
 * [focusAndShowKeyboard].
 */
fun EditText.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // windowToken is null until the field is attached to a window.
    imm.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Focus [field] and open the keyboard when this dialog is shown. Sets SOFT_INPUT_STATE_VISIBLE
 * so the window will show the IME, then raises it explicitly on show.
 */
fun AlertDialog.focusField(field: EditText): AlertDialog {
    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    // This replaces any show listener already set on the dialog.
    setOnShowListener { field.focusAndShowKeyboard() }
    return this
}

/** Same as the dialog overload but for an Activity. */
fun Activity.focusFieldOnOpen(field: EditText) {
    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    field.focusAndShowKeyboard()
}

/** platform (android.app) variant — identical behavior. */
fun android.app.AlertDialog.focusField(field: EditText): android.app.AlertDialog {
    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    // This also replaces any show listener already set on this dialog.
    setOnShowListener { field.focusAndShowKeyboard() }
    return this
}
