package com.zenvilix.big

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The HOME screen: starts the keep-alive service and opens the big phone on its starting page. */
class BigHomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BigKeepAliveService.start(this)
        val page = if (BigConfig.homeScreen(this) == BigConfig.HomeScreen.FAVORITES) Page.FAVORITES else Page.KEYPAD
        startActivity(Intent(this, MainActivity::class.java).putExtra(MainActivity.EXTRA_PAGE, page.name)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }
}
