package com.zenvilix.big

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/** Says that this build is out of date and opens its store page. */
class UpdateRequiredActivity : AppCompatActivity() {
    private fun dp(v: Int) = ScreenScale.px(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setBackgroundColor(ContextCompat.getColor(context, R.color.big_paper)); setPadding(dp(30), dp(30), dp(30), dp(30))
            addView(TextView(context).apply {
                text = "An update is needed"; setTextColor(ContextCompat.getColor(context, R.color.big_ink))
                textSize = ScreenScale.sp(context, 25f); setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
            })
            addView(TextView(context).apply {
                text = "A newer version of honuBIGfon is out. Please update it so calls and messages keep working."
                setTextColor(ContextCompat.getColor(context, R.color.big_ink_soft)); textSize = ScreenScale.sp(context, 15f)
                gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(24))
            })
            addView(Button(context).apply {
                text = "OPEN THE STORE"; setTextColor(Color.WHITE); textSize = ScreenScale.sp(context, 16f); setTypeface(typeface, Typeface.BOLD)
                background = GradientDrawable().apply { cornerRadius = dp(20).toFloat(); setColor(ContextCompat.getColor(context, R.color.big_teal)) }
                setOnClickListener { openStore() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        })
    }

    private fun openStore() {
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        try { startActivity(market) } catch (e: Exception) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }
}
