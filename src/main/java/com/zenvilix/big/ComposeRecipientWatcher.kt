/*
 * Suggests contacts while a recipient is typed. After each edit it stores the trimmed text as the
 * recipient and clears old suggestions. If the text is non-empty and READ_CONTACTS is granted, it
 * adds up to five matching contacts as rows. Tapping a row makes that contact's number the
 * recipient and the field text.
 */
package com.zenvilix.big

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlin.jvm.internal.Ref

class ComposeRecipientWatcher internal constructor(
    private val resolvedTo: Ref.ObjectRef<String>,
    private val etTo: EditText,
    private val resultsContainer: LinearLayout,
    private val activity: MainActivity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // resolvedTo is a shared Ref, so whoever created this watcher reads the latest recipient
        // from it.
        resolvedTo.element = etTo.text.toString().trim()
        resultsContainer.removeAllViews()
        if (resolvedTo.element.isEmpty()) return
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) return
        for ((name, number) in activity.searchContactsByText(resolvedTo.element).take(5)) {
            val row = TextView(activity).apply {
                text = "$name  ($number)"
                textSize = activity.sp(13f)
                setTextColor(Color.WHITE)
                setPadding(activity.dp(3), activity.dp(5), activity.dp(3), activity.dp(5))
                isClickable = true; isFocusable = true
                setOnClickListener {
                    resolvedTo.element = number; etTo.setText(number); etTo.setSelection(etTo.text.length)
                    // etTo.setText re-enters afterTextChanged and refills suggestions for the
                    // number, so this clear must come after it.
                    resultsContainer.removeAllViews()
                }
            }
            resultsContainer.addView(row)
        }
    }
}
