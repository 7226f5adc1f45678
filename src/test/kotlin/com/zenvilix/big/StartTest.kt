/*
 * Resolves the launcher activity from the package manager's launch intent, starts it under
 * Robolectric with that intent, and checks the splash text. It then advances the main looper by
 * 2.5 s and checks that the "who" prompt is on screen. The on-screen texts are printed and a PNG
 * screenshot is saved.
 */
package com.zenvilix.big

import android.app.Activity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

/** The start: the launcher intent, as Android sends it, opens the splash and then the "who" screen. Also the README's start command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartTest {
    @Test fun launcherShowsSplashThenWhoScreen() {
        // start() returns at once if a server is already running, so every test in the run shares
        // one server and its state.
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test if the manifest declares no launcher activity for this package.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        assertTrue(activity.texts().contains("honuBIGfon"))
        // This runs main-looper tasks posted with delays of up to 2500 ms, so the next check
        // passes only if the splash moves on within that span.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        val texts = activity.texts()
        println("---- on screen ----\n" + texts.joinToString("\n"))
        assertTrue("Who is this phone for?" in texts)
        // The target folder must already exist, because the file's output stream throws if its
        // parent directory is missing.
        activity.screenshot("target/start.png")
        println("screenshot: target/start.png")
    }
}
